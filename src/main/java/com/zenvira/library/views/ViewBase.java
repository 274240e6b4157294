/*
 * Declares an empty abstract base type for views, with no members.
 */
package com.zenvira.library.views;

public abstract class ViewBase {
}
