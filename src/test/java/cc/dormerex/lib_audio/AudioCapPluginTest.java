/*
 * Tests the Audio plugin and the page's "android" JavaScript object inside a running MainActivity,
 * with speech, sound and recognition shadowed by Robolectric. Each test starts a fresh activity
 * with audio and network permissions granted, and closes it afterwards. call returns the plugin's
 * reply, while post returns only the callback id, which awaitResponse reads later. The work runs
 * on other threads, so the tests poll with await. Two custom shadows count sound plays and record
 * the recognizer's stop and cancel calls.
 */
package cc.dormerex.lib_audio;

import static cc.dormerex.senguopfbill.BridgeDriver.await;
import static cc.dormerex.senguopfbill.BridgeDriver.awaitResponse;
import static cc.dormerex.senguopfbill.BridgeDriver.call;
import static cc.dormerex.senguopfbill.BridgeDriver.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.SoundPool;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import cc.dormerex.senguopfbill.AppStarted;
import cc.dormerex.senguopfbill.MainActivity;
import cc.dormerex.senguopfbill.WebAppInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The two shadow classes at the bottom of this file replace Robolectric's stock ones for SoundPool
 * and the recognizer in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioCapPluginTest.PlayedSoundPool.class, AudioCapPluginTest.StoppedRecognizer.class})
public class AudioCapPluginTest {
    @Rule
    public final AppStarted appStarted = new AppStarted();
    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void startApp() {
        // The counters are static and shared across tests, so they are reset before the activity
        // can play anything.
        PlayedSoundPool.last = null;
        PlayedSoundPool.plays = 0;
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permissions are in place from the very
        // first plugin call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    @After
    public void stopApp() {
        // Closing the controller destroys the activity, so no engine or recognizer carries over to
        // the next test.
        controller.close();
    }

    @Test
    public void speaksThroughTextToSpeechAndBaiduThenStops() throws Exception {
        // Chinese must be marked available before the engine starts;
        // speechWithoutChineseShowsTheFailureToast shows what happens without it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // Type 0 builds an Android TextToSpeech instance and speaks through it.
        assertTrue(call(webView, "Audio", "speak", "{\"value\":\"你好\",\"type\":0}").getBoolean("success"));
        // The engine is built on another thread, so its appearance is polled for.
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech system = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never fires the init callback by itself, and nothing is spoken until it has
        // run.
        initialised(system);
        await(() -> "你好".equals(shadowOf(system).getLastSpokenText()));

        // post does not wait for the reply; the second engine is awaited instead.
        post(webView, "Audio", "speak", "{\"value\":\"九元\",\"type\":2}");
        // A different last instance means the type 2 call built an engine of its own.
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != system);
        TextToSpeech baidu = ShadowTextToSpeech.getLastTextToSpeechInstance();
        initialised(baidu);
        await(() -> "九元".equals(shadowOf(baidu).getLastSpokenText()));

        assertTrue(call(webView, "Audio", "speakStop", "{}").getBoolean("success"));
        // speakStop must stop both engines, not just the last one built.
        await(() -> shadowOf(system).isStopped() && shadowOf(baidu).isStopped());
    }

    @Test
    public void speechWithoutChineseShowsTheFailureToast() {
        // No language is made available here, so once the engine is initialised the plugin shows a
        // toast instead of speaking.
        post(webView, "Audio", "speak", "{\"value\":\"你好\",\"type\":0}");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        initialised(ShadowTextToSpeech.getLastTextToSpeechInstance());
        await(() -> "暂不支持语音播报".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reports the engine ready, as Android does some time after its constructor returned: first
     * waits until no other thread runs the speech code, so the thread that built it has stored it.
     */
    static void initialised(TextToSpeech textToSpeech) {
        // Polls every thread's stack until no thread but this one has a frame in the app's speech
        // package or in Baidu's TTS package; this thread is skipped because it is the one running
        // await.
        await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("cc.dormerex.lib_audio.speech.")
                        || frame.getClassName().startsWith("com.baidu.tts."))));
        // SUCCESS is delivered to the listener the shadow kept from the engine's constructor,
        // which lets the waiting speech go ahead.
        shadowOf(textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void javaScriptSpeaksNativeAndSynthesizes() {
        // The object that MainActivity registered on the bridge's WebView under the name
        // "android".
        WebAppInterface js = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // speakNative follows the same path as a type 0 speak call: a system engine is built and
        // speaks the text.
        js.speakNative("你好");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech system = ShadowTextToSpeech.getLastTextToSpeechInstance();
        initialised(system);
        await(() -> "你好".equals(shadowOf(system).getLastSpokenText()));

        // synthesize builds a second engine, just as a type 2 speak call does.
        js.synthesize("九元");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != system);
        TextToSpeech baidu = ShadowTextToSpeech.getLastTextToSpeechInstance();
        initialised(baidu);
        await(() -> "九元".equals(shadowOf(baidu).getLastSpokenText()));
    }

    @Test
    public void numberSpeechPlaysTheClipOfADigitOrWord() {
        post(webView, "Audio", "speak", "{\"value\":\"abc\",\"type\":1}");
        post(webView, "Audio", "speak", "{\"value\":\"7\",\"type\":1}");
        post(webView, "Audio", "speak", "{\"value\":\"del\",\"type\":1}");
        // Awaiting the clip for "del" relies on the three posts being handled in order, so "7" has
        // played by then.
        await(() -> PlayedSoundPool.played(R.raw.del));
        assertTrue(PlayedSoundPool.played(R.raw.num7));
        // Exactly two plays: "7" plays num7 and "del" plays del, while "abc" matches no clip.
        assertEquals("abc plays nothing", 2, PlayedSoundPool.plays);
    }

    @Test
    public void speechRecognitionResolvesTheFinalResultThenStopsAndCancels() throws Exception {
        // The callback id is kept so the reply, which only comes after the recognizer reports, can
        // be awaited below.
        String callbackId = post(webView, "Audio", "speechRecognition", "{}");
        await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        // Runs any work the plugin queued on the main thread before results are fed in.
        ShadowLooper.idleMainLooper();
        Bundle results = new Bundle();
        // One recognised phrase under the platform's RESULTS_RECOGNITION key, the form a
        // recognizer delivers.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("打印小票")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        String value = awaitResponse(webView, callbackId).getJSONObject("data").getString("value");
        // The value is itself JSON text, so the test only checks that it names final_result and
        // holds the phrase.
        assertTrue(value, value.contains("\"final_result\"") && value.contains("打印小票"));

        // Cleared so that recognizer calls made earlier in the test are not counted.
        StoppedRecognizer.calls.clear();
        assertTrue(call(webView, "Audio", "speechStop", "{}").getBoolean("success"));
        assertTrue(call(webView, "Audio", "speechCancel", "{}").getBoolean("success"));
        // The order shows that speechStop reached stopListening and speechCancel reached cancel.
        assertEquals(Arrays.asList("stopListening", "cancel"), StoppedRecognizer.calls);
    }

    @Test
    public void javaScriptSpeakPlaysTheClipOfADigitOrWord() {
        WebAppInterface js = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
        js.speak("abc");
        js.speak("7");
        js.speak("del");
        // Checked with no await at all, so speak must play the clip before it returns.
        assertTrue(PlayedSoundPool.played(R.raw.num7) && PlayedSoundPool.played(R.raw.del));
        assertEquals("abc plays nothing", 2, PlayedSoundPool.plays);
    }

    @Test
    public void javaScriptRecognitionCallsBackTheFinalResultThenStopsAndCancels() throws Exception {
        WebAppInterface js = (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
        // "cb" is the name of the page function the result is passed to.
        js.startBaiDuAsr("cb");
        await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        ShadowLooper.idleMainLooper();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("打印小票")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The result reaches the page through loadUrl on the main thread, so the looper is idled
        // before the URL is read.
        ShadowLooper.idleMainLooper();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The expected form is javascript:cb("..."), with the results passed as a single JSON
        // string literal.
        assertTrue(url, url.startsWith("javascript:cb(\"") && url.endsWith(")"));
        // Putting the argument inside brackets lets JSONArray parse and unescape the string
        // literal, whose text is then parsed as the results object.
        JSONObject params = new JSONObject(new JSONArray("[" + url.substring("javascript:cb(".length(), url.length() - 1) + "]").getString(0));
        assertEquals("打印小票", params.getJSONArray("results_recognition").getString(0));

        StoppedRecognizer.calls.clear();
        js.stopBaiDuAsr();
        js.cancelBaiDuAsr();
        // Stop and cancel from JavaScript are only recorded once the main looper has been idled.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("stopListening", "cancel"), StoppedRecognizer.calls);
    }

    /**
     * Remembers the pool that played last and counts the plays (they happen on the plugin thread).
     */
    @Implements(SoundPool.class)
    public static class PlayedSoundPool extends ShadowSoundPool {
        /**
         * Shared by all pools; played looks only at the pool that played last.
         */
        static ShadowSoundPool last;
        static int plays;

        @Implementation
        protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
            // Locked on the class, as played is, because plays happen on the plugin thread while
            // the test thread reads the counters.
            synchronized (PlayedSoundPool.class) {
                last = this;
                plays++;
                // The super call keeps the shadow's record of played resources, which
                // wasResourcePlayed reads.
                return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
            }
        }

        static synchronized boolean played(int resId) {
            // Only the last pool is asked, so a clip played by an earlier pool would not be found.
            return last != null && last.wasResourcePlayed(resId);
        }
    }

    /**
     * Records what reaches the recognizer: Robolectric's shadow drops stop and cancel.
     */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    public static class StoppedRecognizer extends ShadowSpeechRecognizerImpl {
        /**
         * Each test clears this list before the stop and cancel calls it checks.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void stopListening() {
            // Records the call without calling super, so the stock shadow's handling is replaced.
            calls.add("stopListening");
        }

        @Implementation
        protected void cancel() {
            calls.add("cancel");
        }
    }
}
