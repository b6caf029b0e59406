/*
 * Speaks text through the Baidu online SpeechSynthesizer singleton, behind the SpeechInstance
 * interface. initSpeech sets up the synthesizer lazily. It runs from the constructor and again
 * before each utterance, and works only once Audio has an application; the credentials come from
 * Audio's config. speak asks the PermissionLauncher for network and audio permissions until one
 * request succeeds, then hands off to _speak. _speak stops current playback, builds a parameter
 * Bundle and routes the finish or error events to the options' callback. destroy clears the
 * synthesizer, so a later speak re-creates it.
 */
package cc.dormerex.lib_audio.speak;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

public class SpeechBaidu implements SpeechInstance {
    public static final String TAG = "SpeechBaidu";

    /**
     * Passed to SpeakOptions.setDefault on every getSpeakOptions call; all three use 5.
     */
    private final float DEFAULT_RATE = 5f;
    private final float DEFAULT_PITCH = 5f;
    private final float DEFAULT_VOLUME = 5f;

    /**
     * Set only by a successful permission result and never cleared, so after one grant later calls
     * skip the request.
     */
    private boolean isGranted = false;

    private final PermissionLauncher permissionLauncher;

    private SpeechSynthesizer synthesizer;

    public SpeechBaidu(PermissionLauncher permissionLauncher) {
        this.permissionLauncher = permissionLauncher;
        initSpeech();
    }

    @Override
    public SpeakOptions getSpeakOptions(Float rate, Float pitch, Float volume, String callbackID, final SpeakResultCallback speakResultCallback) {
        // Defaults are re-registered on each call before the options are built. speak(text) passes
        // null for every argument, including the callback and callbackID.
        SpeakOptions.setDefault(DEFAULT_RATE, DEFAULT_PITCH, DEFAULT_VOLUME);
        return new SpeakOptions(rate, pitch, volume, callbackID, speakResultCallback);
    }

    @Override
    public void speak(String text) {
        speak(text, getSpeakOptions(null, null, null, null, null));
    }

    @Override
    public void speak(String text, final SpeakOptions options) {
        // Without a grant, the callback below holds the text and options. If the request fails,
        // nothing is spoken and neither done nor error is reported; the next speak asks again.
        if (isGranted) {
            _speak(text, options);
        } else {
            //如果没有权限，先申请权限
            permissionLauncher
                    .setPermissionTips("网络", "百度语音合成")
                    .requestPermission(new String[]{
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                    Manifest.permission.ACCESS_WIFI_STATE
                            },
                            new PermissionLauncher.OnPermissionResult() {
                                @Override
                                public void onSuccess() {
                                    isGranted = true;
                                    _speak(text, options);
                                }

                                @Override
                                public boolean onFail() {
                                    return false;
                                }
                            });
        }
    }

    private void initSpeech() {
        // These guards make repeat calls do nothing once a synthesizer exists. Non-zero codes from
        // the three setup calls are only logged, so the synthesizer stays assigned and
        // checkAvailable reports true even after a failed setup.
        if (Audio.getApplication() != null && synthesizer == null) {
            synthesizer = SpeechSynthesizer.getInstance();
            synthesizer.setContext(Audio.getApplication());
            // 设置appId
            int result = synthesizer.setAppId(Audio.getConfig().speechBaidu.id);
            checkResult(result, "setAppID");
            // 设置appKey
            result = synthesizer.setApiKey(Audio.getConfig().speechBaidu.key, Audio.getConfig().speechBaidu.secret);
            checkResult(result, "setAppKey");
            //设置为在线模式
            result = synthesizer.initTts(TtsMode.ONLINE);
            checkResult(result, "setTtsMode");
        }
    }

    @Override
    public boolean checkAvailable() {
        return synthesizer != null;
    }

    private boolean initAndCheckAvailable() {
        initSpeech();
        return checkAvailable();
    }

    /**
     * 执行并发音
     *
     * @param text
     */
    private void _speak(String text, final SpeakOptions options) {
        // With no application available this returns without calling either callback.
        if (initAndCheckAvailable()) {
            // Stopping first makes a new request cut off whatever is playing rather than wait
            // behind it.
            synthesizer.stop();
            Bundle params = new Bundle();
            //设置音量
            params.putSerializable(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(options.volume));
            //设置播放速度
            params.putSerializable(SpeechSynthesizer.PARAM_SPEED, String.valueOf(options.rate));
            //设置音调
            params.putSerializable(SpeechSynthesizer.PARAM_PITCH, String.valueOf(options.pitch));
            //设置监听事件
            synthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
                @Override
                public void onSynthesizeStart(String s) {

                }

                @Override
                public void onSynthesizeDataArrived(String s, byte[] bytes, int i, int i1) {

                }

                @Override
                public void onSynthesizeFinish(String s) {

                }

                @Override
                public void onSpeechStart(String s) {

                }

                @Override
                public void onSpeechProgressChanged(String s, int i) {

                }

                @Override
                public void onSpeechFinish(String s) {
                    if (options.speakResultCallback != null) {
                        options.speakResultCallback.onDone();
                    }
                }

                @Override
                public void onError(String s, SpeechError speechError) {
                    if (options.speakResultCallback != null) {
                        options.speakResultCallback.onError();
                    }
                }
            });
            //开始合成并播放
            synthesizer.speak(text, options.callbackID, params);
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
            // The listener is cleared before release. Nulling the field makes checkAvailable false
            // until a later _speak runs initSpeech again.
            synthesizer.setSpeechSynthesizerListener(null);
            synthesizer.release();
            synthesizer = null;
        }
    }

    private void checkResult(int result, String method) {
        // Zero counts as success; any other code is logged at info level with the step name and
        // never thrown.
        if (result != 0) {
            Log.i(TAG, "error code :" + result + " method:" + method);
        }
    }
}
