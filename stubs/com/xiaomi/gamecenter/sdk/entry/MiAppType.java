// Stand-in for the Xiaomi game center SDK (not served).
package com.xiaomi.gamecenter.sdk.entry;

public enum MiAppType {
    offline
}
