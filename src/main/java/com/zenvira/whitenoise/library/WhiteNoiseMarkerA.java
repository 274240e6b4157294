/*
 * Declares an empty abstract class that holds no fields or methods.
 */
package com.zenvira.whitenoise.library;

public abstract class WhiteNoiseMarkerA {

}
