/*
 * Declares an empty public class with no fields or methods.
 */
package com.veltadex.moocmate.core.util;

public class UmengAcount {
}
