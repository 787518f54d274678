/*
 * Default payload source: it returns null instead of a map. Subclasses override onPayloadRequested
 * to supply one.
 */
package com.eldatec.libs.billing;

import java.util.Map;

public class PayloadBuilder
{
    public static final PayloadBuilder EMPTY = new PayloadBuilder();

    public Map<String, String> onPayloadRequested()
    {
        return null;
    }
}
