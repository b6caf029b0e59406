/*
 * Stores and reads the web view text-zoom percentage through Prefs under the TEXT_ZOOM key,
 * passing DEFAULT_TEXT_ZOOM as the fallback when reading.
 */
package cc.dormerex.lib_app.utils;

import android.content.Context;

import chihane.utils.Prefs;

public class SharedPreferencesUtils {
    private final Context mContext;
    private final String STORAGE_KEY = "SP";
    private final String TEXT_ZOOM = "TEXT_ZOOM";
    /**
     * Static and public; the zoom plugin compares the stored value against it to tell whether a
     * zoom was saved.
     */
    public static int DEFAULT_TEXT_ZOOM = 100;

    public SharedPreferencesUtils(Context context) {
        mContext = context;
    }

    public void writeTextZoom(int value) {
        Prefs.put(mContext, TEXT_ZOOM, value);
    }

    public int getTextZoom() {
        return Prefs.get(mContext, TEXT_ZOOM, DEFAULT_TEXT_ZOOM);
    }
}
