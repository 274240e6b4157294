/*
 * Splash screen that takes all of its behaviour from WhiteNoiseSplashActivity and adds no members
 * of its own.
 */
package com.zenvira.whitenoise.baby;

import com.zenvira.whitenoise.library.WhiteNoiseSplashActivity;

public class BabySplashActivity extends WhiteNoiseSplashActivity {
}
