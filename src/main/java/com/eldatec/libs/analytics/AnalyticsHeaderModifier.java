package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Edits the header sent with the analytics requests.
 */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> header);
}
