package com.eldatec.libs.analytics;

/**
 * User info that can be read back from analytics.
 */
public enum AnalyticsInfo {
    SESSION_COUNT,
    FIRST_INSTALL_APP_VERSION,
    IS_FRESH_INSTALL
}
