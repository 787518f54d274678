// Stand-in for the Localytics/Topaz SDK (not served).
package com.localytics.android;

import java.util.Map;

public interface SessionHeaderCreator {
    Map<String, String> createHeader();
}
