/*
 * Bluetooth scale handler that sends plugin operations to the BluetoothBalance singleton.
 * Bluetooth and location permissions are requested first, and a success is remembered. scan opens
 * BluetoothBalanceActivity, connect uses the MAC saved by the last successful connection, and
 * weight can start a limited number of automatic reconnects. Connection progress reaches the user
 * as toasts through this handler's Handler.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;

import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;
import cc.dormerex.lib_weight.core.WeightHandler;
import cc.dormerex.lib_weight.utils.SharedPreferencesUtils;

import chihane.utils.T;

public class BluetoothHandler extends WeightHandler {

  public static final String TAG = "BluetoothHandler";
  /**
   * autoConnect stops once tryCount is above this value. Counting from 0, that allows four
   * attempts, and the count is never reset.
   */
  public static final int MAX_TRY_COUNT = 3;

  /**
   * Set after the first permission grant, so later calls on this instance skip the permission
   * request.
   */
  private boolean isGranted = false;
  private int tryCount = 0;
  private final String[] needPermission = {
    Manifest.permission.BLUETOOTH,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  public BluetoothHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
    super(permissonUtils, launcherUtils);
  }

  @Override
  public void scan() {
    if (isGranted) {
      BluetoothBalanceActivity.start(getActivity());
    } else {
      permissonUtils.requestPermission(
        needPermission,
        new PermissonUtils.OnPermissionResult() {
          @Override
          public void onSuccess() {
            isGranted = true;
            BluetoothBalanceActivity.start(getActivity());
          }

          @Override
          public boolean onError() {
            return false;
          }
        }
      );
    }
  }

  @Override
  public void connect() {
    // Reconnects to the last device saved by BluetoothBalance. With no saved MAC, connect(String)
    // returns without doing anything.
    connect(SharedPreferencesUtils.getMac());
  }

  @Override
  public void disconnect() {
    BluetoothBalance.getInstance().disconnect();
  }

  @Override
  public boolean isConnected() {
    return BluetoothBalance.getInstance().isConnected();
  }

  @Override
  public String weight(Boolean isAutoConnect) {
    // While not connected this returns "" at once. An automatic connection only makes a weight
    // available on a later call.
    if (isConnected()) {
      return BluetoothBalance.getInstance().getWeight();
    } else if (isAutoConnect) {
      autoConnect();
    }
    return "";
  }

  /**
   * 连接蓝牙秤
   * 获得权限后再连接
   */
  public void connect(final String mac) {
    if (mac == null || "".equals(mac)) {
      return;
    }
    // BluetoothBalance keeps one Handler, so this replaces the one set by
    // BluetoothBalanceActivity.onStart. The most recent setter receives the status texts.
    BluetoothBalance.getInstance().setHandler(handler);
    // 如果已经授权，直接连接
    if (isGranted) {
      BluetoothBalance.getInstance().connect(mac);
    } else {
      permissonUtils.requestPermission(
        needPermission,
        new PermissonUtils.OnPermissionResult() {
          @Override
          public void onSuccess() {
            isGranted = true;
            BluetoothBalance.getInstance().connect(mac);
          }

          @Override
          public boolean onError() {
            return false;
          }
        }
      );
    }
  }

  /**
   * 监听连接时的蓝牙更新
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only BluetoothBalance status messages are shown. Any other what code is ignored.
      if (msg.what == BluetoothBalance.EXTRA_MESSAGE) {
        String content = (String) msg.obj;
        // The toast is posted to the UI thread, and exceptions it throws are caught and printed.
        getActivity().runOnUiThread(() -> {
          if (content != null) {
            try {
              T.showShort(getActivity(), content);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  };

  private void autoConnect() {
    if (tryCount > MAX_TRY_COUNT) {
      return;
    }
    // A connection in progress neither counts as an attempt nor starts a second one.
    if (BluetoothBalance.getInstance().getState() == BluetoothBalance.STATE_CONNECTING) {
      return;
    }
    // The attempt is counted before checking the adapter, so prompts about Bluetooth being off
    // also use up attempts.
    tryCount += 1;

    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null && adapter.isEnabled()) {
      String mac = SharedPreferencesUtils.getMac();
      // With no saved MAC the user is told to connect a scale in the settings first.
      if (mac == null || "".equals(mac)) {
        T.showShort(getActivity(), "请在开票设置中连接蓝牙秤！");
      } else {
        T.showShort(getActivity(), "自动连接蓝牙秤！");
        connect(mac);
      }
    } else {
      T.showLong(getActivity(), "请开启手机蓝牙！");
    }
  }
}
