/*
 * A speech recognizer's contract: start hands recognized text to an AsrCallback, and cancel, stop
 * and destroy end or release recognition.
 */
package cc.dormerex.lib_audio.asr;

/**
 * 语音识别
 */
public interface AsrInterface {

    /**
     * 开始识别，结果交给 asrCallback
     */
    void start(AsrCallback asrCallback);

    /**
     * 取消
     */
    void cancel();

    /**
     * 停止
     */
    void stop();

    /**
     * 销毁
     */
    void destroy();

    interface AsrCallback {
        void callback(String text);
    }
}
