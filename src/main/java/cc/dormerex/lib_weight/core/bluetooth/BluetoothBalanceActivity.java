/*
 * Screen for finding and connecting a Bluetooth scale. It turns the adapter on or off, runs device
 * discovery into a device list and shows BluetoothBalance status texts in a message list. A
 * broadcast receiver registered in onCreate feeds discovered devices into the list. Tapping a
 * device hands it to the shared BluetoothBalance singleton. Between onStart and onStop the static
 * mHandler receives that singleton's messages and appends them to the static message adapter.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.R;

/**
 * 供WebView调用的，通过蓝牙连接称重器的Activity
 * 蓝牙称重器连接的逻辑在 BluetoothBalance 类中
 */
public class BluetoothBalanceActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Identifies the enable-Bluetooth request when its result comes back in onActivityResult.
   */
  public static final int REQUEST_BT_ENABLE_CODE = 0xC8;

  private BlueToothStateReceiver mReceiver;
  private BluetoothAdapter mBluetoothAdapter;
  private RvAdapter mRvAdapter;
  /**
   * Static so that the static mHandler can reach it. It points at the list of the most recently
   * created instance of this screen.
   */
  private static MsgAdapter mMessageAdapter;

  /**
   * 提供的公共调用方法
   */
  public static void start(AppCompatActivity activity) {
    activity.startActivity(new Intent(activity, BluetoothBalanceActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.blue_balance_activity);
    initUI(); // UI初始化
    registerRec(); // 注册广播接受者
    // null when the device has no Bluetooth adapter; openBT then closes the screen and the other
    // actions do nothing.
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获得默认的Adapter
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Routes BluetoothBalance connection messages into the message list. onStop clears the
    // handler and onStart sets it again, so only messages arriving in between are dropped.
    BluetoothBalance.getInstance().setHandler(mHandler);
  }

  @Override
  protected void onStop() {
    // Clears the singleton's handler so that messages are not appended while the screen is hidden.
    BluetoothBalance.getInstance().setHandler(null);
    super.onStop();
  }

  /**
   * 初始化UI
   */
  private void initUI() {
    findViewById(R.id.open).setOnClickListener(this);
    findViewById(R.id.close).setOnClickListener(this);
    findViewById(R.id.start).setOnClickListener(this);
    findViewById(R.id.stop).setOnClickListener(this);

    RecyclerView deviceList = findViewById(R.id.devices);
    deviceList.setLayoutManager(new LinearLayoutManager(this));
    mRvAdapter = new RvAdapter(this);
    deviceList.setAdapter(mRvAdapter);
    mRvAdapter.setOnItemClickListener(new RvAdapter.OnItemClickListener() {
      @Override
      public void onClick(BluetoothDevice device) {
        // Clicks are ignored while a connection attempt is running; BluetoothBalance.connect makes
        // the same check.
        if (BluetoothBalance.getInstance().getState() == BluetoothBalance.STATE_CONNECTING) {
          return;
        }
        BluetoothBalance.getInstance().connect(device);
      }
    });

    RecyclerView msgList = findViewById(R.id.msglist);
    msgList.setLayoutManager(new LinearLayoutManager(this));
    mMessageAdapter = new MsgAdapter(this);
    msgList.setAdapter(mMessageAdapter);
  }

  /**
   * 打开蓝牙
   */
  private void openBT() {
    // With no adapter there is nothing to turn on, so the screen closes.
    if (mBluetoothAdapter == null) {
      finish();
      return;
    }
    //尝试直接打开蓝牙
    if (!mBluetoothAdapter.enable()) {
      //打开蓝牙（这个意图执行后，弹出对话框让用户选择“同意”还是“拒绝”）
      Intent openBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // Only reached when the direct enable() call returns false. The user's answer arrives in
      // onActivityResult under REQUEST_BT_ENABLE_CODE.
      startActivityForResult(openBtIntent, REQUEST_BT_ENABLE_CODE);
    }
    // Runs whether or not Bluetooth came on, so the GPS prompt can appear alongside the enable
    // dialog.
    checkLocationService();
  }

  /**
   * 注册广播接收器
   */
  private void registerRec() {
    mReceiver = new BlueToothStateReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    // Only found-device and discovery-finished broadcasts are received. The receiver stays
    // registered until onDestroy.
    registerReceiver(mReceiver, filter);
  }

  /**
   * 检测位置服务
   */
  private void checkLocationService() {
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // When the GPS provider is off, the user sees a toast, and 2000 ms later the system location
    // settings screen opens.
    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      Toast.makeText(this, "为提高蓝牙扫描精度，请开启GPS定位服务", Toast.LENGTH_SHORT).show();
      new Handler().postDelayed(() -> {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
      }, 2000);
    }
  }

  /**
   * 给UI界面用的Handler
   */
  public static Handler mHandler = new Handler() {
    @Override
    public void dispatchMessage(Message msg) {
      String content = (String) msg.obj;
      mMessageAdapter.addMessage(content);
    }
  };

  @Override
  protected void onDestroy() {
    // Both adapters are emptied here, and the message adapter is static, so old messages do not
    // carry over to the next instance of the screen.
    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
      mReceiver = null;
    }
    if (mMessageAdapter != null) {
      mMessageAdapter.clearMsgList();
    }
    if (mRvAdapter != null) {
      mRvAdapter.clearDevices();
    }
    super.onDestroy();
  }

  /**
   * 打开蓝牙结果的回调
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_BT_ENABLE_CODE) {
      // Any result code other than OK or CANCELED adds no message.
      if (resultCode == Activity.RESULT_OK) {
        mMessageAdapter.addMessage("用户同意打开蓝牙");
      } else if (resultCode == Activity.RESULT_CANCELED) {
        mMessageAdapter.addMessage("用户拒绝打开蓝牙");
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();
    if (viewId == R.id.open) {
      openBT();
      mMessageAdapter.addMessage("打开蓝牙");
    } else if (viewId == R.id.close) {
      closeBluetooth();
    } else if (viewId == R.id.start) {
      // If Bluetooth is off, discovery is requested right after openBT. startBluetooth only logs a
      // message when startDiscovery returns true.
      if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
        //开始搜索
        startBluetooth();
      } else {
        // 打开蓝牙
        openBT();

        // 开始搜索
        startBluetooth();
      }
    } else if (viewId == R.id.stop) {
      stopBluetooth();
    }
  }

  /**
   * 关闭蓝牙
   */
  private void closeBluetooth() {
    if (mBluetoothAdapter != null) {
      mBluetoothAdapter.disable();
      mMessageAdapter.addMessage("关闭蓝牙");
    }
  }

  /**
   * 开始搜索蓝牙设备
   */
  private void startBluetooth() {
    // The device list is cleared only when a new discovery actually starts. A tap during a running
    // search does nothing.
    if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
      mRvAdapter.clearDevices();
      if (mBluetoothAdapter.startDiscovery()) {
        mMessageAdapter.addMessage("开始搜索蓝牙");
      }
    }
  }

  /**
   * 停止搜索蓝牙设备
   */
  private void stopBluetooth() {
    if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
      mBluetoothAdapter.cancelDiscovery();
    }
  }

  /**
   * 广播接收器，用于监听搜索蓝牙设备的结果，并显示到列表
   */
  class BlueToothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A switch on a null action string would throw, but the filter registered in registerRec
      // only delivers the two actions handled below.
      String action = intent.getAction();
      switch (action) {
        case BluetoothDevice.ACTION_FOUND:
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          // Devices that report no name are left out of the list.
          if (mRvAdapter != null && device.getName() != null) {
            mRvAdapter.addDevice(device);
          }
          break;
        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
          mMessageAdapter.addMessage("搜索结束");
          break;
        default:
          break;
      }
    }
  }

}
