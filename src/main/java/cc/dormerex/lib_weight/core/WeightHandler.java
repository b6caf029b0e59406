/*
 * Base scale handler whose operations do nothing: it never connects and reports an empty weight.
 * Subclasses override scan, connect, disconnect, isConnected and weight(Boolean), and reach the
 * activity through the shared permission helper.
 */
package cc.dormerex.lib_weight.core;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

public class WeightHandler {
  protected PermissonUtils permissonUtils;
  protected LauncherUtils launcherUtils;

  public WeightHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
    this.permissonUtils = permissonUtils;
    this.launcherUtils = launcherUtils;
  }

  public String weight() {
    // The no-argument form never asks for an automatic connection.
    return weight(false);
  }

  protected AppCompatActivity getActivity() {
    return permissonUtils.getActivity();
  }

  public void scan() {}

  public void connect() {}

  public void disconnect() {}

  public boolean isConnected() {
    return false;
  }

  public String weight(Boolean isAutoConnect) {
    return "";
  }
}
