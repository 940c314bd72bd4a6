package com.quavoto.sleepbot.helpers.utils;

/**
 * Base64 as the older backup and security code calls it; helpers.Base64 hands it on to
 * android.util.Base64.
 */
public class Base64 extends com.quavoto.sleepbot.helpers.Base64 {
}
