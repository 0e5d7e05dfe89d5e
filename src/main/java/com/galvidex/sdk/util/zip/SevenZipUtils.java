/*
 * Declares an empty class in the zip package, with no members.
 */
package com.galvidex.sdk.util.zip;

public class SevenZipUtils {
}
