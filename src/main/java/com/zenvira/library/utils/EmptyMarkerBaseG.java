/*
 * An empty abstract class that has no members and cannot be instantiated.
 */
package com.zenvira.library.utils;

public abstract class EmptyMarkerBaseG {}
