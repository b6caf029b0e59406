/*
 * Bridges web calls to an Audio instance made for the bridge activity on load. speak and speakStop
 * drive the Speech helper. speechRecognition starts recognition, then resolves with the recognized
 * text or rejects on empty text. speechCancel and speechStop control a running recognition. The
 * Audio instance is destroyed along with the plugin.
 */
package cc.dormerex.lib_audio;

import cc.dormerex.lib_audio.speech.Speech;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Audio")
public class AudioCapPlugin extends Plugin {
    private Audio audio;

    @Override
    public void load() {
        super.load();
        audio = new Audio(getBridge().getActivity());
    }

    @PluginMethod
    public void speak(PluginCall call) {
        try {
            String value = call.getString("value");
            // type picks a Speech.SpeechType by ordinal and defaults to the ordinal of TTS; for
            // example, 0 maps to values()[0].
            Integer type = call.getInt("type", Speech.SpeechType.TTS.ordinal());
            if (type == null) return;
            Speech.SpeechType speechType = Speech.SpeechType.values()[type];
            audio.speech.speak(value, speechType);
            call.resolve();
        } catch (NullPointerException e) {
            e.printStackTrace();
            call.reject("请传入正确的值");
        }
    }

    @PluginMethod
    public void speakStop(PluginCall call) {
        audio.speech.stop();
        call.resolve();
    }

    @PluginMethod
    public void speechRecognition(PluginCall call) {
        // The call stays open until the recognizer's callback fires. For final results, AsrBaidu
        // passes the raw params JSON string as text.
        audio.asr.start((String text) -> {
            if ("".equals(text)) {
                call.reject("识别失败");
            } else {
                JSObject res = new JSObject();
                res.put("value", text);
                call.resolve(res);
            }
        });
    }

    @PluginMethod
    public void speechCancel(PluginCall call) {
        audio.asr.cancel();
        call.resolve();
    }

    @PluginMethod
    public void speechStop(PluginCall call) {
        audio.asr.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // audio is null if load never ran.
        if (audio != null) audio.destroy();
    }
}
