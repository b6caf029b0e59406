// Stand-in for com.clj.fastble.callback.BleMtuChangedCallback (FastBle, not served by any registry).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
