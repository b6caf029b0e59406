/*
 * Stores and reads one mode URL string through Prefs under a fixed key, using the context given at
 * construction; getModeUrl returns an empty string when nothing has been written.
 */
package cc.dormerex.senguopfbill.util;

import android.content.Context;

import chihane.utils.Prefs;

public class SharedPreferenceUtils {

    private final Context mContext;

    public SharedPreferenceUtils(Context context) {
        this.mContext = context;
    }

    private final static String MODE_KEY = "350EB9";

    public void writeModeUrl(String modeUrl){
        Prefs.put(mContext,MODE_KEY, modeUrl);
    }

    public String getModeUrl(){
        return Prefs.get(mContext,MODE_KEY,"");
    }

}
