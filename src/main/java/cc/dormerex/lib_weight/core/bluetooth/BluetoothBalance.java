/*
 * Holds a single Bluetooth RFCOMM connection to a scale, along with the latest weight it has
 * parsed. connect starts a background thread that opens the socket, saves the device's MAC and
 * then starts a second thread that reads data until disconnect clears canRecv. The state, socket
 * and weight fields are shared by the caller thread and both worker threads. Progress text goes to
 * whichever Handler was set last.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import cc.dormerex.lib_weight.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过蓝牙连接称重器
 * 连接时的相关逻辑在此类中
 * 蓝牙称的操作界面逻辑则全在 BluetoothBalanceActivity 中
 */
public class BluetoothBalance {

  private static final String TAG = "BluetoothBalance";

  // 单例
  public static BluetoothBalance getInstance() {
    return SINGLETON.INSTANCE;
  }

  /**
   * The holder class is initialised on the first getInstance call, and the JVM's class
   * initialisation makes that creation happen only once.
   */
  private static class SINGLETON {
    public static BluetoothBalance INSTANCE = new BluetoothBalance();
  }

  //Bluetooth的UUID
  public static final String BT_UUID = "00001101-0000-1000-8000-00805f9b34fb";
  /**
   * The Message.what value set by sendHandlerMsg, which listeners check to recognise these status
   * texts.
   */
  public static final int EXTRA_MESSAGE = 4249;

  public static final int STATE_NONE = 0;       // 连接断开
  public static final int STATE_CONNECTING = 1; // 正在连接
  public static final int STATE_CONNECTED = 2;  // 连接成功

  private Handler mHandler;

  private BluetoothSocket mSocket = null;
  private InputStream btIs = null;
  /**
   * Written by disconnect on the caller's thread and read by the reader thread's loop, so volatile
   * makes the change visible to the loop.
   */
  private volatile boolean canRecv = true;

  private int state = STATE_NONE;

  private String mWeight;

  private BluetoothDevice mDevice;

  /**
   * 判断蓝牙是否连接上
   */
  public boolean isConnected() {
    // All three conditions must hold. A socket that was closed, or a state reset by disconnect,
    // therefore reports not connected.
    return this.state == STATE_CONNECTED && mSocket != null && mSocket.isConnected();
  }

  /**
   * 获取当前状态
   */
  public int getState() {
    return this.state;
  }

  /**
   * 连接蓝牙，可以多次调用
   */
  public void connect(BluetoothDevice device) {
    if (device != null) {
      // Ignores a call while a connection attempt is still running, so only one connect thread is
      // active at a time.
      if (this.state == STATE_CONNECTING) {
        return;
      }
      //如果蓝牙已连接，则判断连接的是否是当前蓝牙
      if (this.isConnected()) {
        // For a different device this only disconnects and returns. A second call is needed to
        // connect the new device.
        if (!device.getAddress().equals(mDevice.getAddress())) {
          disconnect();
        }
        return;
      }
      connectBluetooth(device);
    }
  }

  public void connect(String mac) {
    connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
  }

  /**
   * 断开连接
   */
  public void disconnect() {
    // canRecv is cleared before the socket closes so that the reader loop exits on its next check.
    // setWeight("") leaves mWeight as "" because cutZero cannot parse an empty number.
    canRecv = false;
    state = STATE_NONE;
    setWeight("");
    try {
      if (mSocket != null) {
        mSocket.close();
        mSocket = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 获取重量
   */
  public String getWeight() {
    return mWeight;
  }

  /**
   * 设置用于更新UI的Handler
   */
  public void setHandler(Handler handler) {
    this.mHandler = handler;
  }

  /**
   * 连接蓝牙秤
   */
  private void connectBluetooth(BluetoothDevice device) {
    mDevice = device;
    // The state is set before the thread starts, so connect calls that arrive during the blocking
    // connect return early.
    this.state = STATE_CONNECTING;
    this.canRecv = true;
    new Thread(() -> {
      BluetoothSocket socket = null;
      try {
        sendHandlerMsg("开始连接 " + device.getName());
        // 建立socket套接字
        socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));
        // The socket is published before the blocking connect, so a disconnect in the meantime can
        // close it and interrupt the attempt.
        mSocket = socket;
        if (socket != null) {
          // socket连接，阻塞直到连接成功或出错
          socket.connect();
          btIs = socket.getInputStream();
          this.state = STATE_CONNECTED;

          // The saved address is what BluetoothHandler.connect() and its auto-connect read back
          // later.
          SharedPreferencesUtils.writeMac(device.getAddress());
          sendHandlerMsg("连接 " + device.getName() + "成功！");

          // 读取当前称重数据
          startReadThread();
        }
      } catch (IOException e) {
        this.state = STATE_NONE;
        e.printStackTrace();
        sendHandlerMsg(String.format("错误：%s", e.getMessage()));
        // Closes the failed socket unless a disconnect already dropped it.
        if (mSocket == socket) disconnect();
      }
    }).start();
  }

  /**
   * 读取蓝牙称重数据
   */
  private void startReadThread() {
    new Thread(() -> {
      boolean isError = false;
      // A local copy of the stream: if the field is replaced by a newer connection, the check in
      // the catch block sees the difference and leaves that connection open.
      InputStream is = btIs;
      if (is == null) {
        return;
      }
      try {
        // The loop ends when disconnect() clears canRecv. A read failure goes through disconnect(),
        // unless a newer connection has its own stream, and suppresses the message in finally.
        while (canRecv) {
          byte[] buff = new byte[100];
          // At end of stream read returns -1, which makes the String constructor throw and sends
          // the loop into the error path.
          int count = is.read(buff);
          String content = new String(buff, 0, count, "utf-8");
          // 秤发送的数据是倒序的
          StringBuffer sb = new StringBuffer(content);
          // Example: the bytes "gk05.21" reverse to "12.50kg", which setWeight stores as "12.5".
          content = sb.reverse().toString();
          setWeight(content);
        }
      } catch (Exception e) {
        isError = true;
        if (is == btIs) disconnect();
      } finally {
        // The disconnect message is sent only when the loop ended because canRecv was cleared, not
        // after a read error.
        if (!isError) {
          sendHandlerMsg("断开 " + mDevice.getName() + "成功！");
        }
      }
    }).start();
  }

  /**
   * 给主界面发送消息
   */
  private void sendHandlerMsg(String content) {
    if (mHandler == null) {
      return;
    }
    // Null or empty text is dropped, so no empty message is queued.
    if (content != null && !"".equals(content)) {
      Message msg = new Message();
      msg.what = EXTRA_MESSAGE;
      msg.obj = content;
      mHandler.sendMessage(msg);
    }
  }

  /**
   * 分析当前读取的重量
   */
  private void setWeight(String weight) {
    this.mWeight = cutZero(weight);
  }

  /**
   * 从字符串中分割出正浮点数
   */
  private String cutZero(String str) {
    // Matches an optional unsigned decimal followed only by non-digits. "12.50kg" gives group 1
    // "12.50", while "-1.5" or "1kg2" do not match and yield "".
    Pattern p = Pattern.compile("^((\\d*)(\\.\\d*)?)([^\\d]*)$");
    Matcher m = p.matcher(str.trim());
    if (!m.matches()) {
      return "";
    }
    String value = m.group(1);
    if (value != null) {
      try {
        // parseFloat normalises the number ("012.50" becomes "12.5"). A group with no digits, such
        // as "" or ".", throws and falls through to "".
        return Float.toString(Float.parseFloat(value));
      } catch (Exception ignored) {
      }
    }
    return "";
  }

}
