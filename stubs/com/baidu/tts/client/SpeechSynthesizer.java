// Stand-in for com.baidu.tts.client.SpeechSynthesizer (Baidu speech synthesis SDK, not served by
// any registry): speaks Chinese through Android's TextToSpeech. The app id and keys belong to
// Baidu's cloud service, which TextToSpeech does not need. A text given before the engine has
// started is spoken once it has. Results are 0 or TextToSpeech's error code.
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechSynthesizer {
    private static SpeechSynthesizer instance;
    private Context context;
    private TextToSpeech textToSpeech;
    private boolean ready;
    private String pending;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int initTts(TtsMode mode) {
        ready = false;
        textToSpeech = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
                textToSpeech.setLanguage(Locale.CHINESE);
                ready = true;
                if (pending != null) {
                    speak(pending);
                }
            }
        });
        return 0;
    }

    public int speak(String text) {
        if (textToSpeech == null) {
            return TextToSpeech.ERROR;
        }
        if (!ready) {
            pending = text;
            return 0;
        }
        pending = null;
        return textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    public int stop() {
        pending = null;
        return ready ? textToSpeech.stop() : 0;
    }

    /**
     * The engine reports no events to the app.
     */
    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
    }

    public void release() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = null;
        ready = false;
        pending = null;
    }
}
