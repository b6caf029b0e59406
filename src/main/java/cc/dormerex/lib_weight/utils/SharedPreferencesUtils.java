package cc.dormerex.lib_weight.utils;

import cc.dormerex.lib_weight.WeightHelper;

import chihane.utils.Prefs;

/**
 * The MAC of the last scale connected, kept for later reconnects.
 */
public class SharedPreferencesUtils {
  private static final String WEIGHT_MAC = "WEIGHT_MAC";

  public static void writeMac(String mac) {
    Prefs.put(WeightHelper.getApplication(), WEIGHT_MAC, mac);
  }

  public static String getMac() {
    return Prefs.get(WeightHelper.getApplication(), WEIGHT_MAC, "");
  }
}
