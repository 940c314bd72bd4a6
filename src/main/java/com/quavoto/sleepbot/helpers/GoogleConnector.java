/*
 * Declares an empty public class GoogleConnector with no fields or methods.
 */
package com.quavoto.sleepbot.helpers;

public class GoogleConnector {
}
