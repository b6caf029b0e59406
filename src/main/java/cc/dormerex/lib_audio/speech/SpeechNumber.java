/*
 * Plays pre-recorded clips for digits and a few keywords through a SoundPool. The pool and an
 * index-to-sound-id map are built at construction when an application is registered, and rebuilt
 * by speak if missing, for example after destroy. speak maps the text to an index from 0 to 13 and
 * plays that clip. streamID remembers the latest stream so that stop and destroy can halt it.
 */
package cc.dormerex.lib_audio.speech;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import cc.dormerex.lib_audio.Audio;
import cc.dormerex.lib_audio.R;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

/**
 * 数字播报
 */
public class SpeechNumber implements SpeechInterface {

    private SoundPool pool;
    /**
     * Keys 0–9 hold the clips num0–num9, 10 holds dot, 11 del, 12 beep1 and 13 clear.
     */
    private SparseIntArray soundIds;
    /**
     * Holds only the most recent play, so stop halts that stream alone, and earlier overlapping
     * streams keep playing.
     */
    private int streamID;

    public SpeechNumber(PermissonUtils permissonUtils) {
        initNumberSound();
    }

    @Override
    public void speak(String text) {
        if (initAndCheckAvailable()) {
            _speak(text);
        }
    }

    @Override
    public void stop() {
        if (checkAvailable()) {
            pool.stop(streamID);
        }
    }

    @Override
    public void destroy() {
        if (checkAvailable()) {
            pool.stop(streamID);
            // The pool is nulled but soundIds is kept; the next speak rebuilds both together.
            pool.release();
            pool = null;
        }
    }

    @Override
    public boolean checkAvailable() {
        return pool != null;
    }

    private boolean initAndCheckAvailable() {
        initNumberSound();
        return checkAvailable();
    }


    private void initNumberSound() {
        if (Audio.getApplication() != null && pool == null) {
            // Allows up to 14 simultaneous streams. SoundPool.load returns ids at once but loads
            // in the background, so a play issued right after construction may produce no sound.
            pool = new SoundPool.Builder().setMaxStreams(14).setAudioAttributes(
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
            ).build();
            Application application = Audio.getApplication();
            soundIds = new SparseIntArray();
            soundIds.put(0, pool.load(application, R.raw.num0, 1));
            soundIds.put(1, pool.load(application, R.raw.num1, 1));
            soundIds.put(2, pool.load(application, R.raw.num2, 1));
            soundIds.put(3, pool.load(application, R.raw.num3, 1));
            soundIds.put(4, pool.load(application, R.raw.num4, 1));
            soundIds.put(5, pool.load(application, R.raw.num5, 1));
            soundIds.put(6, pool.load(application, R.raw.num6, 1));
            soundIds.put(7, pool.load(application, R.raw.num7, 1));
            soundIds.put(8, pool.load(application, R.raw.num8, 1));
            soundIds.put(9, pool.load(application, R.raw.num9, 1));
            soundIds.put(10, pool.load(application, R.raw.dot, 1));
            soundIds.put(11, pool.load(application, R.raw.del, 1));
            soundIds.put(12, pool.load(application, R.raw.beep1, 1));
            soundIds.put(13, pool.load(application, R.raw.clear, 1));

        }
    }

    private void _speak(String text) {
        Integer integer = null;
        try {
            // Keywords match exactly and are case-sensitive, so "Del" falls through to number
            // parsing, fails, and plays nothing.
            if ("点".equals(text) || ".".equals(text)) {
                integer = 10;
            } else if ("删除".equals(text) || "del".equals(text) || "delete".equals(text)) {
                integer = 11;
            } else if ("清空".equals(text) || "clear".equals(text) || "clr".equals(text)) {
                integer = 13;
            } else if ("beep".equals(text)) {
                integer = 12;
            } else {
                // Any other text is parsed as an integer. "7" plays num7, and "12" also reaches
                // beep1. "42" parses, but with no key it gets sound id 0 and is silent. "abc"
                // throws, the exception is caught, and nothing plays.
                integer = Integer.valueOf(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null only when parsing threw.
        if (integer == null) {
            return;
        }

        playNumber(integer);
    }

    private void playNumber(int number) {
        try {
            // Full left and right volume, priority 0, no loop, normal rate. A key that is absent
            // from SparseIntArray yields 0, which is not a loaded sound id.
            streamID = pool.play(soundIds.get(number), 1, 1, 0, 0, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
