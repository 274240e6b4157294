/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.zenvira.library.helpers;

public abstract class HelperBaseAlpha
{
}
