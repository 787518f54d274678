// Stand-in for the Localytics/Topaz SDK (not served).
package com.localytics.android;

public class Constants {
    public static boolean IS_LOGGABLE = true;
}
