/*
 * Adds a second scale type that reuses the Bluetooth handler as it is, only passing the permission
 * and launcher helpers on to BluetoothHandler.
 */
package cc.dormerex.lib_weight.core.zq;

import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothHandler;

/**
 * ZQEB电子秤：与蓝牙秤一样是蓝牙串口秤，共用 BluetoothBalance 的连接和保存的MAC
 */
public class ZqebHandler extends BluetoothHandler {

  public ZqebHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
    super(permissonUtils, launcherUtils);
  }
}
