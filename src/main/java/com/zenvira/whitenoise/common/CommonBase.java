/*
 * Declares an empty abstract base type that adds no fields or behavior.
 */
package com.zenvira.whitenoise.common;

abstract public class CommonBase {
	
}
