package cc.dormerex.lib_audio.speech;

/**
 * One speech engine. Speech keeps one instance per SpeechType and reaches it only through these
 * four calls.
 */
public interface SpeechInterface {

    /**
     * 文字转语音
     *
     * @param text 输出文字
     */
    void speak(String text);

    /**
     * 停止
     */
    void stop();

    /**
     * 销毁
     */
    void destroy();

    /**
     * 是否可用
     */
    boolean checkAvailable();

}
