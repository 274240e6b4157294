/*
 * Keeps the theme mode, app resources, package name and a custom typeface in static fields set by
 * init. Colour and dimension resources are found by names built at run time. Colour getters append
 * "dark" or "light" to a base name, so each such colour needs both variants. init must run first;
 * before it, colour lookups give 0, size lookups give 21 and the typeface is null.
 */
package baby;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.zenvira.library.Log;

public abstract class ThemeHelper {
    public static final int THEME_DARK = 0;
    public static final int THEME_LIGHT = 1;

    /**
     * getThemeStyle and getThemeName treat any value other than THEME_DARK as light, while
     * isLightTheme is true only for exactly THEME_LIGHT.
     */
    private static int themeMode = THEME_DARK;
    private static String packageName;
    private static Resources resources;
    private static Typeface fontTypeface;

    public static void init(Context context, int theme) {
        themeMode = theme;
        resources = context.getResources();
        packageName = context.getPackageName();
        // The font is loaded from the app assets once, during init.
        fontTypeface = Typeface.createFromAsset(resources.getAssets(), "fonts/Noteworthy-Light.ttf");
    }

    public static Typeface getFontTypeface() {
        return fontTypeface;
    }

    public static boolean isDarkTheme() {
        return getThemeMode() == THEME_DARK;
    }

    public static boolean isLightTheme() {
        return getThemeMode() == THEME_LIGHT;
    }

    public static int getThemeStyle() {
        if (themeMode != THEME_DARK) {
            return R.style.CoLD_baby_light;
        }

        return R.style.CoLD_baby;
    }

    private static int getColorByName(String id) {
        try {
            // getIdentifier returns 0 when no colour of that name exists, which leads to the 0
            // result below.
            int resId = resources.getIdentifier(id, "color", packageName);
            if (resId != 0) {
                return resources.getColor(resId);
            }
        } catch (Exception e) {
            Log.e("ThemeUtils", "Failed to lookup color resource: " + e.getMessage());
        }

        return 0;
    }

    private static int getDimenByName(String name) {
        try {
            // 21 is the pixel size returned when the dimension is missing or the lookup throws.
            int color = 21;
            int resId = resources.getIdentifier(name, "dimen", packageName);

            if (resId != 0) {
                // getDimensionPixelSize converts the dimension to whole pixels for the current
                // display.
                color = resources.getDimensionPixelSize(resId);
            }
            return color;
        } catch (Exception e) {
            Log.e("ThemeUtils", "Failed to retrieve font size: " + e.getMessage());
            return 21;
        }
    }

    /**
     * Supplies the suffix for theme-dependent colour names; in light mode, for example,
     * getFontColor looks up theme_font_color_light.
     */
    private static String getThemeName() {
        String mode = "dark";

        if (themeMode != THEME_DARK) {
            mode = "light";
        }

        return mode;
    }

    /**
     * colorName is used exactly as given, with no dark or light suffix.
     */
    public static int getThemeColor(String colorName) {
        return getColorByName(colorName);
    }

    /**
     * res is a colour resource id, and both 0 and a failed lookup give 0.
     */
    public static int getCustomColor(int res) {
        if (res != 0) {
            try {
                return resources.getColor(res);
            } catch (Exception e) {
                Log.e("ThemeUtils", "Failed to lookup custom color: " + e.getMessage());
                return 0;
            }
        }

        return 0;
    }

    public static int getThemeMode() {
        return themeMode;
    }

    public static int getExtraLargeFontSize() {
        return getDimenByName("theme_font_size_extra_large");
    }

    public static int getFontColor() {
        return getColorByName("theme_font_color_" + getThemeName());
    }

    public static int getFontSubColor() {
        return getColorByName("theme_font_subcolor_" + getThemeName());
    }

    public static int getHandwritingFontSize() {
        return getDimenByName("theme_font_size_handwriting_normal");
    }

    public static int getHeaderFontSize() {
        return getDimenByName("theme_font_size_header");
    }

    public static int getBackgroundColor() {
        return getColorByName("theme_background_color_" + getThemeName());
    }

    public static int getIconColor() {
        return getColorByName("theme_icon_color_" + getThemeName());
    }

    public static int getLargeFontSize() {
        return getDimenByName("theme_font_size_large");
    }

    public static int getLinkColor() {
        return getColorByName("theme_link_color_" + getThemeName());
    }

    public static int getNormalFontSize() {
        return getDimenByName("theme_font_size_normal");
    }

    public static int getSeparatorColor() {
        return getColorByName("theme_separator_color_" + getThemeName());
    }

    public static int getSmallFontSize() {
        return getDimenByName("theme_font_size_small");
    }
}
