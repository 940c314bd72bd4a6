/*
 * Stand-in for the request listener base of the old Facebook SDK's sample code: callers supply
 * onComplete.
 */
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
