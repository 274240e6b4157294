/*
 * Keeps one WhiteNoisePresentation on a Cast remote display and remembers the latest scene.
 * onCreatePresentation replaces any existing presentation and applies mCurrentScene again, so a
 * scene set before the display appeared still shows. onDismissPresentation tears the presentation
 * down.
 */
package com.zenvira.whitenoise.library;

import android.annotation.TargetApi;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;

@TargetApi(17)
public class CastRemoteService extends CastRemoteDisplayLocalService {
	
	public static final String TAG = "CastRemoteService";
	private SoundScene mCurrentScene;
	private WhiteNoisePresentation mPresentation;
	
	@SuppressWarnings("deprecation")
	private void dismissPresentation() {
		if (mPresentation != null) {
			mPresentation.dismiss();
			mPresentation = null;
		}
	}

	@Override
	public void onCreatePresentation(Display display) {
		try {
			dismissPresentation();
			mPresentation = new WhiteNoisePresentation(this, display, 0);
			mPresentation.show();
			updateSceneIfNeeded(mCurrentScene);
			
		} catch (WindowManager.InvalidDisplayException ex) {
			Log.e(TAG, "Unable to show presentation, display was removed.", ex);
			dismissPresentation();
		}
	}

	@Override
	public void onDismissPresentation() {
		dismissPresentation();
	}
	
	@SuppressWarnings("rawtypes")
	public void updateSceneIfNeeded(SoundScene newScene) {
		
		mCurrentScene = newScene;
		
		if (mPresentation != null) {
			SoundScene displayScene = mPresentation.getDisplayedScene();
			// The scene is always stored, but it is pushed only when no scene is shown or the
			// shown one differs by equals().
			if (displayScene == null || !displayScene.equals(newScene)) {
				mPresentation.setDisplayedSoundScene(mCurrentScene);
			}
		}
	}
	
}
