/*
 * Builds and converts ARGB colour ints: hex and rgb() text, a fixed palette of sound and binaural
 * colours, and a lookup from a numeric noise value to a localized colour name. The text
 * conversions drop alpha and hexToColor forces it to 255, so alpha never survives a round trip
 * through text.
 */
package com.zenvira.library.utils;

import android.content.res.Resources;
import android.graphics.Color;

import com.zenvira.library.R;

import java.util.Locale;
import java.util.Scanner;

public class ColorUtils {


    public static String colorToHex(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Only red, green and blue are printed, as two lowercase hex digits each, so argb(255, 0,
        // 128, 255) gives "#0080ff"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "#%02x%02x%02x", r, g, b);
    }

    public static String colorToRGB(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return String.format(Locale.US, "rgb(%d, %d, %d)", r, g, b);
    }

    public static int getBlueBinauralColor() {
        return getColor(0, 63, 121);
    }

    public static int getBlueSoundColor() {
        return getColor(0, 128, 255);
    }

    public static int getBrownSoundColor() {
        return getColor(255, 80, 7);
    }

    /**
     * This three-argument form is fully opaque, and every palette getter in this class goes
     * through it.
     */
    public static int getColor(int r, int g, int b) {
        return Color.argb(255, r, g, b);
    }

    public static int getColor(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }

    public static int[] getColorValues(int color) {

        // Order is red, green, blue; alpha is not included.
        int[] values = new int[3];

        values[0] = Color.red(color);
        values[1] = Color.green(color);
        values[2] = Color.blue(color);

        return values;
    }

    public static int getGreenBinauralColor() {
        return getColor(14, 98, 0);
    }

    public static int getGreenSoundColor() {
        return ColorUtils.getColor(0, 255, 0);
    }

    // Returns the descriptive string for the given current noise color.
    public static String getNoiseColorString(Resources r, float currentNoise) {

        if(r == null) return "";

        // Multiplying by ten and casting truncates toward zero to one decimal, so 2.99 becomes 2.9
        // and -5.97 becomes -5.9 (Brown to Pink), which lets the exact equality checks below hit
        // whole values such as -3.0.
        int roundNoise = (int) (currentNoise * 10);
        currentNoise = (float) roundNoise / 10.0f;

        String currentColorName = "";
        // Steps of three from -6 to 6 name a pure colour and values strictly between two steps
        // name the blend; anything below -6 or above 6 matches no branch and returns the empty
        // string.
        if (currentNoise == -6.0f) { // Brown
            currentColorName = r.getString(R.string.generator_brown);
        } else if (currentNoise > -6.0f && currentNoise < -3.0f) { // Brown to Pink
            currentColorName = r.getString(R.string.generator_brown_pink);
        } else if (currentNoise == -3.0f) { // Pink
            currentColorName = r.getString(R.string.generator_pink);
        } else if (currentNoise > -3.0f && currentNoise < 0.0f) { // Pink to White
            currentColorName = r.getString(R.string.generator_pink_white);
        } else if (currentNoise == 0.0f) { // White
            currentColorName = r.getString(R.string.generator_white);
        } else if (currentNoise > 0.0f && currentNoise < 3.0f) { // White to Blue
            currentColorName = r.getString(R.string.generator_white_blue);
        } else if (currentNoise == 3.0f) { // Blue
            currentColorName = r.getString(R.string.generator_blue);
        } else if (currentNoise > 3.0f && currentNoise < 6.0f) { // Blue to Violet
            currentColorName = r.getString(R.string.generator_blue_violet);
        } else if (currentNoise == 6.0f) {
            currentColorName = r.getString(R.string.generator_violet); // Violet
        }
        return currentColorName;
    }

    public static int getOrangeBinauralColor() {
        return getColor(143, 70, 19);
    }

    public static int getOrangeSoundColor() {
        return getColor(255, 128, 0);
    }

    public static int getPinkSoundColor() {
        return getColor(255, 110, 207);
    }

    public static int getRedBinauralColor() {
        return getColor(158, 0, 0);
    }

    public static int getRedSoundColor() {
        return getColor(255, 0, 0);
    }

    public static int getVioletBinauralColor() {
        return getColor(110, 0, 110);
    }

    public static int getVioletSoundColor() {
        return getColor(128, 0, 255);
    }

    public static int getWhiteSoundColor() { return getColor(255, 255, 255);}

    public static int getYellowBinauralColor() {
        return getColor(144, 110, 0);
    }

    public static int getYellowSoundColor() { return getColor(255, 255, 0); }

    public static int hexToColor(String hex) {

        if(hex == null || hex.length() == 0) return Color.BLACK;

        Scanner s = new Scanner(hex);

        // The leading "#" is optional; nextInt would fail on it if it were left in place.
        if (hex.startsWith("#")) {
            s.skip("#");
        }

        // nextInt(16) reads the rest as one hexadecimal number, and masking keeps only the low 24
        // bits, so "#ff8000" gives r 255, g 128, b 0; text that is not hex makes Scanner throw.
        int rgb = s.nextInt(16);
        int r = (rgb & 0xFF0000) >> 16;
        int g = (rgb & 0xFF00) >> 8;
        int b = (rgb & 0xFF);

        return Color.argb(255, r, g, b);
    }

    /**
     * Opaque colour values computed once when the class loads; the fields are not final, so an
     * assignment changes them for all later readers.
     */
    public static int DARK_RED = Color.argb(255, 175, 0, 0);
    public static int LIGHT_BLUE = Color.argb(255, 128, 196, 255);
    public static int BLUE_GREY = Color.argb(255, 96, 125, 139);
    public static int DRK_BLUE_GREY = Color.argb(255, 69, 90, 100);
    public static int LIGHT_TEAL = Color.argb(255, 100, 255, 218);
    public static int TEAL = Color.argb(255, 0, 150, 136);
    public static int YELLOW = Color.argb(255, 255, 255, 192);
}
