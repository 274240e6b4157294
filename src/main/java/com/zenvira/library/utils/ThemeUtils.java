/*
 * Colour helpers for text. getColorAccent returns a fixed colour, and setSubStringTextColor gives
 * the first occurrence of a substring a foreground colour span. getSpannableWithSubStringTextColor
 * wraps a plain string and passes it to setSubStringTextColor.
 */
package com.zenvira.library.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zenvira.library.Log;

public class ThemeUtils {
    public static final String TAG = "ThemeUtils";

    /**
     * Returns 0 for a null context and ColorUtils.LIGHT_BLUE for any other context.
     */
    public static int getColorAccent(Context context) {
        if (context == null) {
            return 0;
        } else {
            return ColorUtils.LIGHT_BLUE;
        }
    }

    public static Spannable getSpannableWithSubStringTextColor(String str, String substr, int color) {
        SpannableString spannable = new SpannableString(str);
        return setSubStringTextColor(spannable, substr, color);
    }

    /**
     * Only the first match is coloured. For example, "abcabc" with "bc" gets a span from 1 to 3. A
     * null spannable, or a null or empty substr, gives null. With no match, the same spannable
     * comes back unchanged.
     */
    public static Spannable setSubStringTextColor(Spannable spannable, String substr, int color) {
        if (spannable != null && substr != null && substr.length() != 0) {
            try {
                int start = spannable.toString().indexOf(substr);
                if (substr.length() > 0 && start >= 0) {
                    int len = substr.length();
                    spannable.setSpan(new ForegroundColorSpan(color), start, start + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to set substring text color: " + e.getMessage());
            }
            return spannable;
        } else {
            return null;
        }
    }
}
