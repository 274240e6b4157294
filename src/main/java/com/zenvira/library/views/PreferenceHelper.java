/*
 * Static helpers for preference text. One formats a minute count as hours and minutes, one passes
 * a prefix and value to ThemeUtils to build a Spannable, and one rebuilds a summary as a title's
 * first line followed by a value.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.zenvira.library.utils.ThemeUtils;

import java.util.Locale;

public class PreferenceHelper {

    public interface PreferenceValueFormatter {
        String formatValue(Object value);
    }

    public static PreferenceValueFormatter getSleepTimerFormatter() {
        // Example: 135 gives "2 Hours 15 Minutes" and 60 gives "1 Hour"; zero or negative gives an
        // empty string, and non-Integer values go through String.valueOf.
        return o -> {

            if (o instanceof Integer) {
                int minutes = (int) o;
                int hours = minutes / 60;
                minutes = minutes % 60;

                String result = "";

                if (hours >= 1) {
                    String hourText = hours == 1 ? "Hour" : "Hours";
                    result = String.format(Locale.US, "%d %s", hours, hourText);
                }

                if (minutes >= 1) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += String.format(Locale.US, "%d Minutes", minutes);
                }

                return result;
            }

            return String.valueOf(o);
        };
    }

    public static Spannable applyValueAccent(Context context, CharSequence prefix, CharSequence value) {
        // A null prefix or value yields an empty Spannable without calling ThemeUtils.
        if (prefix == null || value == null) {
            return new SpannableString("");
        }
        return ThemeUtils.getSpannableWithSubStringTextColor(prefix.toString(), value.toString(), -1);
    }

    public static CharSequence setSummaryValue(CharSequence title, CharSequence value) {
        String resultTitle = title == null ? "" : title.toString();

        // Keeps only the first paragraph or line, so calling this again on its own output replaces
        // the old value. Example: "Timer\n\n30 Minutes" with "1 Hour" becomes "Timer\n\n1 Hour".
        if (resultTitle.contains("\n\n")) {
            String[] split = resultTitle.split("\n\n");
            resultTitle = split.length > 0 ? split[0] : "";
        } else if (resultTitle.contains("\n")) {
            String[] split = resultTitle.split("\n");
            resultTitle = split.length > 0 ? split[0] : "";
        }

        // A null or empty value returns just the trimmed title.
        if (value != null && value.length() != 0) {
            if (resultTitle.length() > 0) {
                resultTitle = String.format("%s\n\n%s", resultTitle, value);
            } else {
                // With an empty title the value still begins on a second line.
                resultTitle = String.format("\n%s", value);
            }
        }

        return resultTitle;
    }
}
