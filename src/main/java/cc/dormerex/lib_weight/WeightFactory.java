/*
 * Creates scale handlers on request and caches them, so each WeightPlatform gets at most one
 * handler for the factory's lifetime. The constructor wraps one activity in the permission and
 * launcher helpers that every handler it creates shares. destroy() disconnects whatever handlers
 * exist so far.
 */
package cc.dormerex.lib_weight;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;
import cc.dormerex.lib_weight.core.WeightHandler;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothHandler;
import cc.dormerex.lib_weight.core.zq.ZqebHandler;
import cc.dormerex.lib_weight.model.WeightPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * 每种秤类型只创建一个处理对象
 */
public class WeightFactory {

  private final LauncherUtils launcherUtils;
  private final PermissonUtils permissonUtils;

  public WeightFactory(AppCompatActivity activity) {
    launcherUtils = new LauncherUtils(activity);
    permissonUtils = new PermissonUtils(activity);
  }

  /**
   * Filled lazily by getWeightHandler. A platform only has an entry after it has been requested
   * once.
   */
  private final Map<WeightPlatform, WeightHandler> mMapHandler = new HashMap<>();

  public WeightHandler getWeightHandler(WeightPlatform type) {
    WeightHandler weighter = mMapHandler.get(type);
    if (weighter == null) {
      // A platform that has no case here is never stored, so the second lookup returns null for
      // it.
      switch (type) {
        case BLUETOOTH:
          // 蓝牙秤
          mMapHandler.put(WeightPlatform.BLUETOOTH, new BluetoothHandler(permissonUtils, launcherUtils));
          break;
        case ZQEB:
          mMapHandler.put(WeightPlatform.ZQEB, new ZqebHandler(permissonUtils, launcherUtils));
          break;
      }
      weighter = mMapHandler.get(type);
    }
    return weighter;
  }

  public void destroy() {
    // Only handlers that were already created are disconnected. Nothing is removed from the map,
    // so later lookups return the same instances.
    for (WeightHandler weighter : mMapHandler.values()) {
      weighter.disconnect();
    }
  }
}
