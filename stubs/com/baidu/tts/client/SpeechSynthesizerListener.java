// Stand-in for com.baidu.tts.client.SpeechSynthesizerListener (Baidu speech synthesis SDK, not
// served by any registry). The app only clears the listener, so it carries no callbacks.
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
}
