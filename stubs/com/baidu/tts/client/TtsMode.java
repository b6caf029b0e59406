// Stand-in for com.baidu.tts.client.TtsMode (Baidu speech synthesis SDK, not served by any
// registry): the one mode the app asks for.
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
