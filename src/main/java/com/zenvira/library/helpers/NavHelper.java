/*
 * Wraps Jetpack Navigation lookups and navigation calls so that any exception is caught, logged
 * under TAG with its message, and turned into a null, false or no-op result instead of
 * propagating. Lookups come first: findNavController or findNavHostFragment resolve a controller
 * or host from an activity or a view, and that controller is then passed to navigateTo,
 * navigateUp, popBack, popBackTo or setGraph. A failed lookup yields null, so callers must
 * null-check it; passing null on makes the navigation method throw inside its own try and only
 * log.
 */
package com.zenvira.library.helpers;

import androidx.navigation.Navigation;

import androidx.navigation.fragment.NavHostFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

import com.zenvira.library.Log;

public class NavHelper {
	public static final String TAG = "NavHelper";

    /**
     * Looks inside the host's child fragment manager, so it finds the fragment the host is
     * currently showing rather than a top-level one; null when the host is missing or the id has
     * no fragment.
     */
    public static Fragment findChildFragmentWithId(Activity activity, int hostId, int fragmentId) {
        try {
            NavHostFragment host = findNavHostFragment(activity, hostId);
            if (host != null) {
                return host.getChildFragmentManager().findFragmentById(fragmentId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to find child fragment: " + ex.getMessage());
        }

        return null;
    }

	public static NavController findNavController(Activity activity, int viewId) {
		try {
			return Navigation.findNavController(activity, viewId);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to find nav controller: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Only an AppCompatActivity's support fragment manager is searched; a plain Activity, or a
	 * fragment under viewId that is not a NavHostFragment, yields null.
	 */
	public static NavHostFragment findNavHostFragment(Activity activity, int viewId) {
		try {
			if (activity instanceof AppCompatActivity) {
				AppCompatActivity act = (AppCompatActivity)activity;
				Fragment frag = act.getSupportFragmentManager().findFragmentById(viewId);
				if (frag instanceof NavHostFragment) {
					return (NavHostFragment)frag;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to find nav host fragment: " + ex.getMessage());
		}
		return null;
	}

	public static void navigateTo(NavController controller, int resId, Bundle args, NavOptions options) {
		try {
			controller.navigate(resId, args, options);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to navigate: " + ex.getMessage());
		}
	}

	/**
	 * Returns the controller's own result, or false when the call throws, so false covers both
	 * "nothing to go up to" and failure.
	 */
	public static boolean navigateUp(NavController controller) {
		try {
			return controller.navigateUp();
		} catch (Exception ex) {
			Log.e(TAG, "Failed to navigate up: " + ex.getMessage());
		}
		return false;
	}

	public static void popBack(NavController controller) {
		try {
			controller.popBackStack();
		} catch (Exception ex) {
			Log.e(TAG, "Failed to pop back stack: " + ex.getMessage());
		}
	}

	public static void popBackTo(NavController controller, int destinationId) {
		try {
			// true makes the pop inclusive, so destinationId itself is removed along with
			// everything above it.
			controller.popBackStack(destinationId, true);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to pop back stack: " + ex.getMessage());
		}
	}

	public static void setGraph(NavController controller, int graphResId) {
		setGraph(controller, graphResId, null);
	}

	public static void setGraph(NavController controller, int graphResId, Bundle args) {
		try {
			controller.setGraph(graphResId, args);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to set graph: " + ex.getMessage());
		}
	}

	/**
	 * Resolves the controller from the given view and its ancestors rather than from an activity's
	 * view id.
	 */
	public static NavController findNavController(View activity) {
		try {
			return Navigation.findNavController(activity);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to find nav controller: " + ex.getMessage());
		}
		return null;
	}
}
