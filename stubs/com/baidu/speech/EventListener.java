// Stand-in for com.baidu.speech.EventListener (Baidu speech recognition SDK, not served by any
// registry): receives the events of an EventManager.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
