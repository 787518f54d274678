// Stand-in for the Localytics/Topaz SDK (not served).
package com.localytics.android;

public enum SupportedPlatforms {
    GOOGLE
}
