/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package com.zenvira.whitenoise.common.media;

public abstract class MediaMarkerDelta {}
