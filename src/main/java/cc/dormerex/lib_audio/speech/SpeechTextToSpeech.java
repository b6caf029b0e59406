/*
 * Speaks Chinese text through Android's TextToSpeech engine. The constructor calls
 * initTextToSpeech but never subscribes, and Observable.create is lazy, so no engine exists until
 * the first speak. That first speak subscribes, creating the engine on an io thread, and on the
 * main thread either speaks the text or shows a toast once the init callback reports. Later speaks
 * go straight to the engine only when it exists and isInitSuccess is set.
 */
package cc.dormerex.lib_audio.speech;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;

/**
 * 使用 TextToSpeech
 */
public class SpeechTextToSpeech implements SpeechInterface {
    private final PermissonUtils permissonUtils;
    public static final String TAG = "SpeechTextToSpeech";
    private TextToSpeech textToSpeech;
    /**
     * Set only from the init callback and not reset by destroy. checkAvailable also requires a
     * live engine, so a destroyed instance still reads as unavailable.
     */
    private boolean isInitSuccess = false;

    public SpeechTextToSpeech(PermissonUtils permissonUtils) {
        this.permissonUtils = permissonUtils;
        initTextToSpeech();
    }

    @Override
    public void speak(String text) {

        if (checkAvailable()) {
            // Cuts off any current utterance before the new one is queued.
            stop();
            speakByTextToSpeech(text);
        } else {

            // The engine exists but is not ready, either because initialisation is still pending
            // or because the language was refused. The toast is shown and the text is dropped, so
            // a second speak issued quickly after the first lands here.
            if (textToSpeech == null) {
                // subscribeOn moves the Observable body, which creates the engine, onto an io
                // thread. observeOn delivers the result on the main thread so that the toast and
                // speak run there.
                initTextToSpeech()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {
                            if (s) {
                                speakByTextToSpeech(text);
                            } else {
                                Toast.makeText(permissonUtils.getActivity(), "暂不支持语音播报",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }, Throwable::printStackTrace);
            } else {
                Toast.makeText(permissonUtils.getActivity(), "暂不支持语音播报",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void stop() {
        if (checkAvailable()) {
            textToSpeech.stop();
        }
    }

    @Override
    public void destroy() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    @Override
    public boolean checkAvailable() {
        return textToSpeech != null && isInitSuccess;
    }

    private void speakByTextToSpeech(String text) {
        // QUEUE_FLUSH drops anything queued; no parameters or utterance id are passed.
        if (textToSpeech != null)
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private Observable<Boolean> initTextToSpeech() {
        return Observable.create(emitter -> {

            // Emits false at once when no application is registered or an engine already exists,
            // so the subscriber in speak never waits for a callback that will not come.
            if (Audio.getApplication() != null && textToSpeech == null) {
                textToSpeech = new TextToSpeech(Audio.getApplication(), status -> {
                    if (status == TextToSpeech.SUCCESS) {
                        if (textToSpeech != null) {
                            int result = textToSpeech.setLanguage(Locale.CHINESE);
                            // Any language result other than missing data or not supported counts
                            // as success, for example LANG_COUNTRY_AVAILABLE.
                            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                                //初始化成功
                                isInitSuccess = true;
                                // A pitch of 1.0 and a rate of 1 are the engine's normal voice and
                                // speed.
                                textToSpeech.setPitch(1.0f);
                                textToSpeech.setSpeechRate(1);
                                emitter.onNext(true);
                                emitter.onComplete();
                                return;
                            }
                        }
                    }
                    //初始化失败
                    emitter.onNext(false);
                    emitter.onComplete();
                    return;
                });
            } else {
                //初始化失败
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
    }
}
