/*
 * Runs speech recognition through the com.baidu.speech EventManager. The engine is created lazily
 * from Audio's Application with fixed options. start asks for the record-audio permission until it
 * is granted, then sends asr.start. Final results go to the callback from the latest start. cancel
 * and stop act only while the engine exists. After destroy, a later start recreates the engine and
 * registers the listener again.
 */
package cc.dormerex.lib_audio.asr;

import android.Manifest;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.R;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AsrBaidu implements AsrInterface {
    private final PermissonUtils permissonUtils;
    /**
     * Set on the first grant so later starts skip the permission request; it is never reset.
     */
    private boolean isGranted = false;
    private EventManager asr;
    private AsrCallback mAsrCallback;
    private Map<String, Object> asrOptions;

    /**
     * Only asr.partial events whose params contain a final_result key reach the callback, which
     * gets the whole params string. Intermediate partials and all other events are ignored.
     */
    private final EventListener onEventListener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (name.equals("asr.partial")) {
                if (params != null && !params.isEmpty() && params.contains("\"final_result\"")) {
                    mAsrCallback.callback(params);
                }
            }
        }
    };

    public AsrBaidu(PermissonUtils permissonUtils) {
        this.permissonUtils = permissonUtils;
        initAsr();
    }

    private void initAsr() {
        // Without Audio.init the engine stays null, and cancel and stop do nothing. A later start
        // retries creation.
        if (Audio.getApplication() != null) {
            if (asr == null) {
                asr = EventManagerFactory.create(Audio.getApplication(), "asr");
                asr.registerListener(this.onEventListener);
                // A LinkedHashMap keeps insertion order when _start serializes the options to
                // JSON.
                asrOptions = new LinkedHashMap<>();
                asrOptions.put("sound_start", R.raw.bdspeech_recognition_start);
                asrOptions.put("sound_end", R.raw.bdspeech_speech_end);
                asrOptions.put("sound_success", R.raw.bdspeech_recognition_success);
                asrOptions.put("sound_error", R.raw.bdspeech_recognition_error);
                asrOptions.put("sound_cancel", R.raw.bdspeech_recognition_cancel);
                asrOptions.put("pid", 1537);
                asrOptions.put("accept-audio-volume", false);
                asrOptions.put("accept-audio-data", false);
                asrOptions.put("disable-punctuation", true);
            }
        }
    }

    @Override
    public void start(AsrCallback asrCallback) {
        if (isGranted) {
            _start(asrCallback);
        } else {
            // Recognition starts only from onSuccess. On the onError path nothing is started and
            // the callback is never called.
            permissonUtils.setPermissionMessage("录音").requestPermission(Manifest.permission.RECORD_AUDIO, new PermissonUtils.OnPermissionResult() {
                @Override
                public void onSuccess() {
                    isGranted = true;
                    _start(asrCallback);
                }

                @Override
                public boolean onError() {
                    return false;
                }
            });
        }
    }

    @Override
    public void cancel() {
        if (checkAvailable())
            asr.send("asr.cancel", null, null, 0, 0);
    }

    @Override
    public void stop() {
        if (checkAvailable())
            asr.send("asr.stop", null, null, 0, 0);
    }

    private void _start(AsrCallback asrCallback) {
        if (initAndCheckAvailable()) {
            String json = new JSONObject(asrOptions).toString();
            asr.send("asr.start", json, null, 0, 0);
            // Stored after the start message is sent, replacing any earlier callback, so results
            // go to the most recent caller.
            mAsrCallback = asrCallback;
        }
    }

    @Override
    public void destroy() {
        if (asr != null) {
            // Unregistering before dropping the reference stops events from reaching this listener
            // after destroy.
            asr.unregisterListener(this.onEventListener);
            asr = null;
        }
    }

    private boolean initAndCheckAvailable() {
        // Retrying init lets start recover after destroy, or when Audio.init ran after this object
        // was built.
        initAsr();
        return checkAvailable();
    }

    private boolean checkAvailable() {
        return asr != null;
    }
}
