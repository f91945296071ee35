/*
 * Declares an empty public class with no fields or methods.
 */
package com.obdetra.libmoneywiz.Utils;

public class UIDevice_IdentifierAddition {
}
