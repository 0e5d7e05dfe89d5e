/*
 * Declares an HTTP helper class that has no members.
 */
package com.galvidex.sdk.util.http;

public class HttpClientUtil {
}
