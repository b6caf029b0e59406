/*
 * Builds a PermissonUtils for the activity and forwards start, cancel, stop and destroy to a
 * single AsrBaidu.
 */
package cc.dormerex.lib_audio.asr;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissonUtils;

public class Asr {
    private final AsrBaidu asrBaidu;

    public Asr(AppCompatActivity appCompatActivity) {
        PermissonUtils permissonUtils = new PermissonUtils(appCompatActivity);
        // AsrBaidu creates its engine here only if Audio.init has already run.
        this.asrBaidu = new AsrBaidu(permissonUtils);
    }

    public void start(AsrInterface.AsrCallback asrCallback) {
        asrBaidu.start(asrCallback);
    }

    public void cancel() {
        asrBaidu.cancel();
    }

    public void stop() {
        asrBaidu.stop();
    }

    public void destroy() {
        asrBaidu.destroy();
    }
}
