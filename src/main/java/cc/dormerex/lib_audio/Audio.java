/*
 * Holds audio settings and an Application, both set once through the static init, plus one pair of
 * Speech and Asr helpers per activity. Call init before starting recognition: AsrBaidu needs
 * getApplication() to create its engine. destroy releases both helpers.
 */
package cc.dormerex.lib_audio;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.speech.Speech;

public class Audio {
    /**
     * Static, so every Audio instance shares it; it stays null until init is called.
     */
    private static AudioConfig mConfig;
    private static Application mApplication;
    public Speech speech;
    public Asr asr;

    /**
     * 初始化
     *
     * @param application 应用实例
     * @param config      配置
     */
    public static void init(Application application, AudioConfig config) {
        mApplication = application;
        mConfig = config;
    }

    public static Application getApplication() {
        return mApplication;
    }

    public static AudioConfig getConfig() {
        return mConfig;
    }

    public Audio(AppCompatActivity appCompatActivity) {
        speech = new Speech(appCompatActivity);
        asr = new Asr(appCompatActivity);
    }

    public void destroy() {
        speech.destroy();
        asr.destroy();
    }

    /**
     * Copies the builder's speechBaidu reference. A builder that never set it gives null.
     */
    public static class AudioConfig {
        public SpeechBaiduConfig speechBaidu;

        public AudioConfig(Builder builder) {
            this.speechBaidu = builder.speechBaidu;
        }

        public static class Builder {
            public SpeechBaiduConfig speechBaidu;

            public Builder setSpeechBaidu(SpeechBaiduConfig speechBaidu) {
                this.speechBaidu = speechBaidu;
                return this;
            }

            public Builder build() {
                return this;
            }
        }
    }

    /**
     * The credential fields start as empty strings and the caller fills them in.
     */
    public static class SpeechBaiduConfig {
        public String id = "";
        public String key = "";
        public String secret = "";
    }
}
