/*
 * Default provider whose hook returns null; EMPTY is a shared instance of it.
 */
package com.eldatec.libs.billing;

public class CustomPlayerIdProvider
{
    public static final CustomPlayerIdProvider EMPTY = new CustomPlayerIdProvider();

    public String onCustomPlayerIdRequested()
    {
        return null;
    }
}
