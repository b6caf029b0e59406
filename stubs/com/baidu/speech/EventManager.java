// Stand-in for com.baidu.speech.EventManager (Baidu speech recognition SDK, not served by any
// registry): hands "asr.start", "asr.stop" and "asr.cancel" on to Android's SpeechRecognizer on
// the main thread. A final result reaches the listeners as an "asr.partial" event whose params
// JSON holds "result_type":"final_result" and the recognised texts under "results_recognition".
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EventManager {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private SpeechRecognizer recognizer;

    EventManager(Context context) {
        this.context = context;
    }

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * The recognizer is released with the last listener.
     */
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
        mainHandler.post(() -> {
            if (listeners.isEmpty() && recognizer != null) {
                recognizer.destroy();
                recognizer = null;
            }
        });
    }

    /**
     * The params and data arguments are ignored here, whereas the Baidu SDK reads its recognition
     * settings from the params JSON of asr.start.
     */
    public void send(String name, String params, byte[] data, int offset, int length) {
        mainHandler.post(() -> {
            if ("asr.start".equals(name)) {
                if (recognizer == null) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                    recognizer.setRecognitionListener(new ResultListener());
                }
                recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
            } else if ("asr.stop".equals(name) && recognizer != null) {
                recognizer.stopListening();
            } else if ("asr.cancel".equals(name) && recognizer != null) {
                recognizer.cancel();
            }
        });
    }

    private class ResultListener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String params = "{\"result_type\":\"final_result\",\"results_recognition\":" + new JSONArray(texts) + "}";
            for (EventListener listener : listeners) {
                listener.onEvent("asr.partial", params, null, 0, 0);
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        /**
         * Errors reach no listener in this stub; the Baidu SDK reports them to its listeners.
         */
        @Override
        public void onError(int error) {
        }

        /**
         * No partial results are passed on here, unlike the Baidu SDK.
         */
        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
