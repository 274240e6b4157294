/*
 * Empty abstract base class with no members or behavior of its own.
 */
package com.zenvira.whitenoise.library.helpers;

public abstract class HelperBase
{
}
