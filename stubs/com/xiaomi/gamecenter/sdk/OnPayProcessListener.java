// Stand-in for the Xiaomi game center SDK (not served).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
