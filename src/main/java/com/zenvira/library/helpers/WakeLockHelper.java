package com.zenvira.library.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;

/**
 * Contains helper methods for acquiring and releasing wake locks. Also has methods for acquiring
 * and releasing keyguard locks.
 */
public class WakeLockHelper
{
    public static final String TAG = "WakeLockHelper";

    /**
     * A single shared slot for both full and partial locks. Whichever acquire call runs first
     * while nothing is held wins, and the other call returns without changing the level.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private static KeyguardManager.KeyguardLock mKeyLock = null;
    private static final String AUDIO_LOCK_TAG = "AudioMix";
    /**
     * 10 * 60 * 1000 ms is 600,000 ms, ten minutes. No acquire call in this class passes it, so
     * every lock here is held until releaseLocks().
     */
    private static long DEFAULT_TIMEOUT = 10 * 60 * 1000;

    /**
     * Acquires a full wake lock. Unlock it with releaseLocks() at a later time.
     *
     * @param ctx - valid context to get services from.
     */
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    public static void acquireFullLock(Context ctx)
    {
        try
        {
            // Don't mess around with it if we are already holding a wake lock.
            if(mWakeLock != null && mWakeLock.isHeld())
                return;

            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if(pm != null)
            {
                // Keep the screen on, wake the device if needed and keep it on briefly after release.
                int level = PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;
                // The full and partial methods use the same tag, so both show up under one name in
                // the system's wake lock reports.
                mWakeLock = pm.newWakeLock(level, AUDIO_LOCK_TAG);
                mWakeLock.acquire();
                Log.d(TAG, "Acquired full wake lock: " + mWakeLock.isHeld());
            }
        }
        catch(Exception e)
        {
            // The field is cleared so the next acquire call tries again instead of finding a stale
            // lock object.
            mWakeLock = null;
            Log.e(TAG, "Unable to acquire wake lock: " + e.getMessage());
        }
    }

    /**
     * Call to acquire a keyguard lock to unlock the screen. Only done when the DISABLE_KEYGUARD
     * permission is granted.
     *
     * @param ctx - The context.
     */
    @SuppressLint("MissingPermission")
    public static void acquireKeyguardLock(Context ctx)
    {
        try
        {
            // Without the permission this does nothing and mKeyLock keeps its old value.
            if(PermissionUtils.hasPermission(ctx, Manifest.permission.DISABLE_KEYGUARD))
            {
                KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
                // Each call creates a new keyguard lock and overwrites mKeyLock. A second call
                // without a release drops the reference to the first lock.
                mKeyLock = km.newKeyguardLock(TAG);
                mKeyLock.disableKeyguard();
                Log.d(TAG, "Acquired keyguard lock.");
            }
        }
        catch(Exception e)
        {
            mKeyLock = null;
            Log.w(TAG, "Unable to disable keyguard: " + e.getMessage());
        }
    }

    /**
     * Acquires a partial wake lock.
     *
     * @param ctx - valid context to get services from.
     */
    @SuppressLint({"WakelockTimeout", "InvalidWakeLockTag"})
    public static void acquirePartialLock(Context ctx)
    {
        try
        {
            // Don't mess around with it if we are already holding a wake lock.
            if(mWakeLock != null && mWakeLock.isHeld())
                return;

            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if(pm != null)
            {
                int level = PowerManager.PARTIAL_WAKE_LOCK;
                mWakeLock = pm.newWakeLock(level, AUDIO_LOCK_TAG);
                mWakeLock.acquire();
                Log.d(TAG, "Acquired partial wake lock: " + mWakeLock.isHeld());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Unable to acquire wake lock: " + e.getMessage());
            mWakeLock = null;
        }
    }

    /**
     * Releases the keyguard lock.
     *
     * @param ctx - The context.
     */
    @SuppressLint("MissingPermission")
    public static void releaseKeyguard(Context ctx)
    {
        try
        {
            if(PermissionUtils.hasPermission(ctx, Manifest.permission.DISABLE_KEYGUARD))
            {
                if(mKeyLock != null)
                {
                    mKeyLock.reenableKeyguard();
                    mKeyLock = null;
                    Log.d(TAG, "Released keyguard lock.");
                }
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Unable to re-enable keyguard: " + e.getMessage());
        }
        finally
        {
            // The reference is dropped even when re-enabling throws or the permission check fails,
            // so a later acquire always starts from null.
            mKeyLock = null;
        }
    }

     /**
     * Releases all wake locks.
     *
     * @param ctx - The context.
     */
    public static void releaseLocks(Context ctx)
    {
        try
        {
            // A lock that is no longer held is left in the field. The acquire methods treat it as
            // absent and replace it.
            if(mWakeLock != null && mWakeLock.isHeld())
            {
                mWakeLock.release();
                mWakeLock = null;
                Log.d(TAG, "Released wake lock.");
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Unable to release wake lock: " + e.getMessage());
        }
    }
}
