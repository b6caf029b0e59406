/*
 * Speaks text through one of three engines chosen by SpeechType, caching one engine per type in a
 * map so that later calls reuse it. The number engine is built in the constructor, while the TTS
 * and Baidu engines are built only when speak first asks for them. stop and destroy reach every
 * engine created so far, and checkAvailable reports on cached engines only.
 */
package cc.dormerex.lib_audio.speech;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音播报
 */
public class Speech {

    /**
     * Entries are only ever added, never removed, so after destroy a later speak reuses the same
     * engine object, which rebuilds its own resources.
     */
    private final HashMap<SpeechType, SpeechInterface> speechMethods;
    private final PermissonUtils permissonUtils;

    public Speech(AppCompatActivity activity) {
        speechMethods = new HashMap<>();
        this.permissonUtils = new PermissonUtils(activity);

        SpeechInterface speechNumber = new SpeechNumber(permissonUtils);
        speechMethods.put(SpeechType.NUMBER, speechNumber);
    }


    /**
     * 播报
     *
     * @param text 播报内容
     */
    public void speak(String text) {
        // Defaults to the Android TTS engine.
        speak(text, SpeechType.TTS);
    }

    public void speak(String text, SpeechType type) {
        SpeechInterface speech = speechMethods.get(type);

        // Lazily builds the engine on the first request for its type. For example, the first
        // speak("hi") creates SpeechTextToSpeech, and the second finds it in the map.
        if (speech == null) {
            switch (type) {
                case TTS:
                    speech = new SpeechTextToSpeech(permissonUtils);
                    speechMethods.put(SpeechType.TTS, speech);
                    break;
                case BAIDU:
                    speech = new SpeechBaidu(permissonUtils);
                    speechMethods.put(SpeechType.BAIDU, speech);
                    break;
                case NUMBER:
                    speech = new SpeechNumber(permissonUtils);
                    speechMethods.put(SpeechType.NUMBER, speech);
                    break;
            }
        }

        if (speech != null) {
            speech.speak(text);
        }

    }

    /**
     * 停止播报
     */
    public void stop() {
        // Engines whose type has never been requested are not in the map, so they are skipped.
        for (Map.Entry<SpeechType, SpeechInterface> speechInterfaceEntry : speechMethods.entrySet()) {
            speechInterfaceEntry.getValue().stop();
        }
    }

    /**
     * 资源销毁
     */
    public void destroy() {
        for (Map.Entry<SpeechType, SpeechInterface> speechInterfaceEntry : speechMethods.entrySet()) {
            speechInterfaceEntry.getValue().destroy();
        }
    }

    /**
     * 方法是否可用
     *
     * @param type 规定的类型
     */
    public boolean checkAvailable(SpeechType type) {
        // A type never passed to speak has no entry and reports false, even if that engine could
        // work. For example, checkAvailable(TTS) before any TTS speak returns false.
        SpeechInterface speech = speechMethods.get(type);

        if (speech == null) {
            return false;
        } else {
            return speech.checkAvailable();
        }
    }


    public enum SpeechType {
        TTS, NUMBER, BAIDU
    }
}
