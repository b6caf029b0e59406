/*
 * Speaks text with the Baidu online synthesizer, configured from Audio's config once an
 * application is registered. Each speak asks for network and audio-settings permissions until one
 * request succeeds, then retries initialisation before speaking, so a synthesizer missing at
 * construction can be created later. destroy releases the synthesizer and clears the field, so the
 * next speak sets it up again.
 */
package cc.dormerex.lib_audio.speech;

import android.Manifest;
import android.util.Log;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

/**
 * 百度语音播报
 */
public class SpeechBaidu implements SpeechInterface {
    public static final String TAG = "SpeechBaidu";
    private final PermissonUtils permissonUtils;
    private SpeechSynthesizer synthesizer;
    /**
     * Set only by a successful permission request and never cleared, so later speaks on this
     * instance skip the request.
     */
    private boolean isGranted = false;

    public SpeechBaidu(PermissonUtils permissonUtils) {
        this.permissonUtils = permissonUtils;
        initSpeech();
    }

    @Override
    public void speak(final String text) {
        if (isGranted) {
            _speak(text);
        } else {
            // Asked again on every speak until a request succeeds; on denial the text is dropped.
            String[] needPermissions = {
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.ACCESS_WIFI_STATE
            };

            permissonUtils.requestPermission(needPermissions, new PermissonUtils.OnPermissionResult() {

                @Override
                public void onSuccess() {
                    isGranted = true;
                    _speak(text);
                }

                @Override
                public boolean onError() {
                    return false;
                }
            });
        }
    }

    private void initSpeech() {
        // Runs only when an application is registered and no synthesizer exists, so calls made
        // after setup do nothing.
        if (Audio.getApplication() != null && synthesizer == null) {
            synthesizer = SpeechSynthesizer.getInstance();
            synthesizer.setContext(Audio.getApplication());
            // A non-zero result at any step is only logged and setup carries on, so the
            // synthesizer field stays set and checkAvailable reports true even if a step failed.
            int result;
            result = synthesizer.setAppId(Audio.getConfig().speechBaidu.id);
            checkResult(result, "setAppID");
            result = synthesizer.setApiKey(Audio.getConfig().speechBaidu.key, Audio.getConfig().speechBaidu.secret);
            checkResult(result, "setAppKey");
            //仅在线模式
            result = synthesizer.initTts(TtsMode.ONLINE);
            checkResult(result, "setTtsMode");
        }
    }


    @Override
    public boolean checkAvailable() {
        return synthesizer != null;
    }

    /**
     * Unlike checkAvailable, this retries initialisation first.
     */
    private boolean checkSpeechAvailable() {
        initSpeech();
        return synthesizer != null;
    }


    private void _speak(String text) {
        if (checkSpeechAvailable()) {
            // Halts whatever is playing so the new text starts at once.
            synthesizer.stop();
            int result = synthesizer.speak(text);
            checkResult(result, "speak");
        }
    }

    @Override
    public void stop() {
        if (checkAvailable()) {
            int result = synthesizer.stop();
            checkResult(result, "stop");
        }
    }

    @Override
    public void destroy() {
        if (checkAvailable()) {
            synthesizer.stop();
            // The listener is cleared before release, and the field is nulled so that initSpeech
            // will configure the singleton again.
            synthesizer.setSpeechSynthesizerListener(null);
            synthesizer.release();
            synthesizer = null;
        }
    }

    /**
     * Errors are logged at info level and never thrown, so callers get no signal of failure.
     */
    private void checkResult(int result, String method) {
        if (result != 0) {
            Log.i(TAG, "error code :" + result + " method:" + method);
        }
    }
}
