/*
 * Stand-in for the old Facebook SDK's FacebookError: an error answer from Facebook.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
