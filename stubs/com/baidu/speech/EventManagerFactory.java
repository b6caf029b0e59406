// Stand-in for com.baidu.speech.EventManagerFactory (Baidu speech recognition SDK, not served by
// any registry): makes the speech recognition ("asr") EventManager.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        return new EventManager(context);
    }
}
