// Stand-in for com.clj.fastble.exception.BleException (FastBle, not served by any registry).
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
