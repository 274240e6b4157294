/*
 * Finds web links in message text and either turns them into styled, tappable bracketed labels,
 * replaces them with "...", or swaps in given text; it also has small helpers for URL checks and
 * SeekBar tinting. parseAndFormatURLs drives the flow. getUrlPattern finds each link, getUrlType
 * picks the label word from the first path segment, and setClickable attaches click, underline and
 * colour spans, with taps reported through URLClickedListener.
 */
package com.zenvira.library.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.SeekBar;

import com.zenvira.library.Log;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    public static final String TAG = "CommonUtils";

    /**
     * Receives the original URL and the label, such as "[ Sound ]", that replaced it in the text.
     */
    public interface URLClickedListener {
        void onURLClicked(String url, String title);
    }

    public static Pattern getUrlPattern() {
        return Pattern.compile("\\b(https://|http://|www).?[^\\s]+", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    }

    public static String getUrlType(String url) {

        String urlType = "Website";

        if(url != null && url.length() > 0) {
            Uri uri = Uri.parse(url);
            // The type comes from the first path segment, not the host: a URL whose path is
            // /tag/rain has segments ["tag", "rain"] and yields "Tag", while no segment or an
            // unknown one keeps "Website".
            List<String> paths = uri.getPathSegments();

            String host = "";
            if(paths.size() > 0) {
                host = paths.get(0);
            }

            if (host != null && host.length() > 0) {

                if(host.equalsIgnoreCase("sound")) {
                    urlType = "Sound";
                } else if(host.equalsIgnoreCase("tag")) {
                    urlType = "Tag";
                } else if(host.equalsIgnoreCase("search")) {
                    urlType = "Search";
                } else if(host.equalsIgnoreCase("download")) {
                    urlType = "Download";
                } else if(host.equalsIgnoreCase("user")) {
                    urlType = "User";
                }
            }
        }

        return urlType;
    }

    public static boolean isUrl(String url) {
        if(url == null || url.length() == 0) return false;
        // matches() needs the whole string to be a web URL, so text that merely contains one
        // returns false.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static SpannableStringBuilder parseAndFormatURLs(
            SpannableStringBuilder fullText,
            final boolean allowExternalLinks,
            int settingsTitleColor,
            final URLClickedListener clickListener) {

        // The check is for lowercase "http", so text whose only links start with "www" comes back
        // unchanged.
        if (fullText.toString().contains("http")) {

            Pattern urlPattern = getUrlPattern();

            Matcher matcher = urlPattern.matcher(fullText);
            while (matcher.find()) {

                int matchStart = matcher.start(1);
                int matchEnd = matcher.end();
                String url = fullText.subSequence(matchStart, matchEnd).toString();

                // Links containing one fixed domain are always turned into labels; others only
                // when allowExternalLinks is true.
                if(allowExternalLinks || url.contains("whitenoisemarket.com")) {

                    final String type = getUrlType(url);
                    final String label = String.format(Locale.US, "[ %s ]", type);

                    // Make clickable span replacing URL.
                    fullText = fullText.replace(matchStart, matchEnd, label);
                    // Passing matchStart makes setClickable search from where the label was just
                    // inserted, so an identical earlier label is not styled twice.
                    fullText = setClickable(fullText, label, matchStart, settingsTitleColor, new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "Tapped link with Type: " + type + " Url: " + url);
                            clickListener.onURLClicked(url, label);
                        }

                        // Left empty so ClickableSpan's default link colour and underline are not
                        // applied; the spans added by setClickable give the look instead.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Do not change the text color or use underline
                        }
                    });
                } else {

                    // External links are not allowed, so just replace url with ...
                    fullText = fullText.replace(matchStart, matchEnd, "...");
                }
                // The text length changed, so a fresh matcher scans again from the start; labels
                // and "..." hold no URL prefix, so replaced links are not found again and the loop
                // ends once none remain.
                matcher = urlPattern.matcher(fullText);
                matcher.reset();
            }
        }
        return fullText;
    }

    public static String replaceURLs(String text, String replacement) {

        if (text.contains("http")) {

            Pattern urlPattern = getUrlPattern();

            Matcher matcher = urlPattern.matcher(text);
            while (matcher.find()) {

                int matchStart = matcher.start(1);
                int matchEnd = matcher.end();
                String url = text.substring(matchStart, matchEnd);
                // String.replace swaps every copy of this URL at once, not only the matched one,
                // before the rescan from the start.
                text = text.replace(url, replacement);

                matcher = urlPattern.matcher(text);
                matcher.reset();
            }
        }
        return text;
    }

    public static SpannableStringBuilder setClickable(
            SpannableStringBuilder fullText,
            String target,
            int startIndex,
            int color,
            ClickableSpan clickableSpan) {

        String fullTextStr = fullText.toString();
        // indexOf returns -1 when the target is absent, and the start check then leaves the text
        // unstyled.
        int start = fullTextStr.indexOf(target, startIndex);
        int end = start + target.length();
        if (start >= 0 && end > 0) {
            fullText.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Underline only the text inside "[ ]" brackets.
            int underlineStart = start;
            int underlineEnd = end;
            if(target.startsWith("[") && target.endsWith("]")) {
                // For "[ Sound ]" spanning start to start+9, the underline covers start+2 to
                // start+7, just the word, while click and colour spans cover the whole label.
                underlineStart = start + 2;
                underlineEnd = end - 2;
            }

            fullText.setSpan(new UnderlineSpan(), underlineStart, underlineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fullText.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return fullText;
    }

    public static void setSeekBarTintColor(SeekBar seekBar, int tintColor) {

        if(seekBar == null) return;

        Drawable thumbDrawable = seekBar.getThumb();
        Drawable progressDrawable = seekBar.getProgressDrawable();

        // Both drawables are needed; if either is missing the bar is left untinted.
        if(thumbDrawable == null || progressDrawable == null) return;

        thumbDrawable = Utils.mutableCopy(thumbDrawable);
        progressDrawable = Utils.mutableCopy(progressDrawable);

        // SRC_IN keeps each drawable's own alpha shape and fills it with the tint colour.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        thumbDrawable.setColorFilter(filter);
        progressDrawable.setColorFilter(filter);

        seekBar.setThumb(thumbDrawable);
        seekBar.setProgressDrawable(progressDrawable);
    }
}
