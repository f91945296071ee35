/*
 * Declares an empty class with no fields or methods.
 */
package com.obdetra.libmoneywiz.Utils;

public class NSStringEncodingDetector {
}
