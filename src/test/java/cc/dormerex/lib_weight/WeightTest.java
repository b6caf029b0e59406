/*
 * Exercises the scale features under Robolectric through three routes: the Weight plugin called
 * over the web bridge, the object MainActivity exposes to page scripts as "android", and the
 * scale-list screen. Bluetooth is the shadow adapter, which setUp switches on after granting the
 * needed permissions. The scale is the shadow socket held by the BluetoothBalance singleton, and
 * tests feed bytes into it through the socket's input-stream feeder. A test that needs a saved
 * scale writes its MAC to preferences before building MainActivity. Each wait goes through await,
 * which idles the main looper while other threads keep running.
 */
package cc.dormerex.lib_weight;

import static cc.dormerex.senguopfbill.BridgeDriver.await;
import static cc.dormerex.senguopfbill.BridgeDriver.call;
import static cc.dormerex.senguopfbill.BridgeDriver.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.core.bluetooth.BluetoothBalance;
import cc.dormerex.lib_weight.core.bluetooth.BluetoothBalanceActivity;
import cc.dormerex.lib_weight.utils.SharedPreferencesUtils;
import cc.dormerex.senguopfbill.AppStarted;
import cc.dormerex.senguopfbill.MainActivity;
import cc.dormerex.senguopfbill.WebAppInterface;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scale is Robolectric's Bluetooth socket shadow: the test feeds it the bytes a scale sends.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {
  /**
   * The one device both routes reach: tests save it to preferences for connect, or look it up on
   * the shadow adapter for the scale screen.
   */
  private static final String MAC = "00:11:22:AA:BB:CC";
  /**
   * The rule runs App.init before each test, so MainActivity starts as it would after the splash
   * screen.
   */
  @Rule
  public final AppStarted appStarted = new AppStarted();
  /**
   * The default adapter, shared by setUp and the tests, which switch it on or off and read its
   * discovery state.
   */
  private BluetoothAdapter adapter;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    // Granted up front so permission checks on these pass without a runtime prompt.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Each test starts with Bluetooth on; the search test switches it off again to show that the
    // start button turns it back on.
    shadowOf(adapter).setEnabled(true);
  }

  @After
  public void tearDown() {
    // BluetoothBalance is a singleton that outlives each activity, so its connection is closed
    // here to keep one test's socket out of the next.
    BluetoothBalance.getInstance().disconnect();
  }

  /**
   * The connected scale sends 1.5 kg, reversed as scales send it.
   */
  private static void scaleSends1_5() throws Exception {
    // Reads the private socket by reflection; callers first await isConnected so this field holds
    // the connected socket.
    BluetoothSocket socket = ReflectionHelpers.getField(BluetoothBalance.getInstance(), "mSocket");
    // Bytes written to the feeder come out of the socket's input stream, which is what the balance
    // reads.
    OutputStream scale = shadowOf(socket).getInputStreamFeeder();
    // Read backwards, these bytes are "1.50kg"; the await below passes only once the balance
    // reports "1.5", with the trailing zero and the unit dropped.
    scale.write("gk05.1".getBytes(StandardCharsets.UTF_8));
    scale.flush();
    // The value arrives asynchronously, so it is polled rather than asserted at once.
    await(() -> "1.5".equals(BluetoothBalance.getInstance().getWeight()));
  }

  private static WebView webView(ActivityController<MainActivity> controller) {
    return controller.get().getBridge().getWebView();
  }

  private static WebAppInterface js(WebView webView) {
    // Tests call this object's methods directly instead of going through the bridge.
    return (WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
  }

  /**
   * The first text of each row the list shows.
   */
  private static List<String> rows(RecyclerView list) {
    // The list is measured and laid out by hand so the RecyclerView binds rows into child views;
    // the 2000-pixel height leaves room for every row these tests add.
    list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 360, 2000);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Handles both row shapes: a row that is itself a TextView, or one that holds a view with
      // the id name.
      TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.name);
      rows.add(text.getText().toString());
    }
    return rows;
  }

  @Test
  public void connectReadsTheSavedScaleUntilDisconnect() throws Exception {
    // Saved before the activity is built, so connect has a scale to open.
    SharedPreferencesUtils.writeMac(MAC);
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      WebView webView = webView(controller);
      // Type 0 is the type these tests use for the Bluetooth scale.
      assertTrue(call(webView, "Weight", "connect", "{\"type\":0}").getBoolean("success"));
      // The socket may open after connect answers, so the test waits for isConnected before
      // feeding bytes.
      await(() -> BluetoothBalance.getInstance().isConnected());

      scaleSends1_5();
      // getWeight answers with data.value holding the last weight read from the socket.
      assertEquals("1.5", call(webView, "Weight", "getWeight", "{\"type\":0}").getJSONObject("data").getString("value"));
      assertTrue(call(webView, "Weight", "isConnected", "{\"type\":0}").getJSONObject("data").getBoolean("value"));

      assertTrue(call(webView, "Weight", "disconnect", "{\"type\":0}").getBoolean("success"));
      assertFalse(call(webView, "Weight", "isConnected", "{\"type\":0}").getJSONObject("data").getBoolean("value"));
      // Once disconnected, getWeight is rejected with an error message instead of returning the
      // old 1.5.
      assertEquals("未连接", error(call(webView, "Weight", "getWeight", "{\"type\":0}")));
    }
  }

  @Test
  public void aMissingOrUnknownTypeIsRejected() throws Exception {
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      WebView webView = webView(controller);
      // A missing type and an unknown type give two different messages, and the check applies to
      // getWeight as well as to connect.
      assertEquals("请传入秤类型", error(call(webView, "Weight", "connect", "{}")));
      assertEquals("请传入正确的秤类型", error(call(webView, "Weight", "getWeight", "{\"type\":2}")));
    }
  }

  @Test
  public void scanOpensTheScaleScreen() throws Exception {
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      assertTrue(call(webView(controller), "Weight", "scan", "{\"type\":0}").getBoolean("success"));
      // The screen may start after scan has answered, so the test waits for a started intent
      // before checking its target.
      await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
      assertEquals(BluetoothBalanceActivity.class.getName(),
        shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void theScaleScreenSearchesWithBluetoothSwitchedOnListsNamedDevicesAndATapConnectsAfterReturning() {
    try (ActivityController<BluetoothBalanceActivity> controller =
           Robolectric.buildActivity(BluetoothBalanceActivity.class).setup().visible()) {
      BluetoothBalanceActivity activity = controller.get();
      // Bluetooth goes off before start is tapped, which shows that start turns it on and then
      // begins discovery.
      shadowOf(adapter).setEnabled(false);
      activity.findViewById(R.id.start).performClick();
      assertTrue(adapter.isEnabled() && adapter.isDiscovering());

      BluetoothDevice scale = adapter.getRemoteDevice(MAC);
      shadowOf(scale).setName("Scale");
      // Two found broadcasts: this device has a name, the next has none. Only the named one is
      // listed, so the count settles at 1.
      activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
      activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:AA:BB:CD")));
      RecyclerView devices = activity.findViewById(R.id.devices);
      await(() -> devices.getAdapter().getItemCount() == 1);
      assertEquals(List.of("Scale"), rows(devices));

      // A full stop-and-restart cycle before the tap checks that the list and the tap still work
      // once the screen is back in front.
      controller.pause().stop().restart().start().resume();
      devices.getChildAt(0).performClick();
      RecyclerView messages = activity.findViewById(R.id.msglist);
      await(() -> rows(messages).contains("连接 Scale成功！"));
      // The message list logs each step in order: search started, connecting to Scale, connected
      // to Scale.
      assertEquals(List.of("开始搜索蓝牙", "开始连接 Scale", "连接 Scale成功！"), rows(messages));
      // The tap connects the same BluetoothBalance singleton that the Weight plugin reads.
      assertTrue(BluetoothBalance.getInstance().isConnected());
    }
  }

  @Test
  public void theScaleScreenSwitchesBluetoothOffAndOn() {
    try (ActivityController<BluetoothBalanceActivity> controller =
           Robolectric.buildActivity(BluetoothBalanceActivity.class).setup().visible()) {
      BluetoothBalanceActivity activity = controller.get();
      // The close and open buttons switch the adapter at once, and each adds one line to the
      // message list.
      activity.findViewById(R.id.close).performClick();
      assertFalse(adapter.isEnabled());
      activity.findViewById(R.id.open).performClick();
      assertTrue(adapter.isEnabled());
      assertEquals(List.of("关闭蓝牙", "打开蓝牙"), rows(activity.findViewById(R.id.msglist)));
    }
  }

  @Test
  public void theSavedScaleConnectsAtStartAndBothJsCallsAnswerItsWeight() throws Exception {
    SharedPreferencesUtils.writeMac(MAC);
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      WebView webView = webView(controller);
      // There is no connect call here: with a MAC saved, starting MainActivity connects by itself.
      await(() -> BluetoothBalance.getInstance().isConnected());
      scaleSends1_5();

      // The reply is a javascript: URL that calls getWeightBack with the weight, and it is loaded
      // only once the main looper runs.
      js(webView).beginGetWeight();
      ShadowLooper.idleMainLooper();
      assertEquals("javascript:getWeightBack('1.5')", shadowOf(webView).getLastLoadedUrl());
      // This call answers through the function named by its argument instead of the fixed
      // getWeightBack.
      js(webView).beginZqebGetWeight("cb");
      ShadowLooper.idleMainLooper();
      assertEquals("javascript:cb('1.5')", shadowOf(webView).getLastLoadedUrl());
    }
  }

  @Test
  public void zqebWeightWithNoSavedScaleAsksToConnectOne() {
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      WebView webView = webView(controller);
      // With no saved scale the callback still runs, with an empty string, and a toast asks the
      // user to connect a Bluetooth scale in the billing settings.
      js(webView).beginZqebGetWeight("cb");
      ShadowLooper.idleMainLooper();
      assertEquals("javascript:cb('')", shadowOf(webView).getLastLoadedUrl());
      assertEquals("请在开票设置中连接蓝牙秤！", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void bothJsScaleSettingsOpenTheScaleScreen() {
    try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
      WebAppInterface js = js(webView(controller));
      // getNextStartedActivity consumes each intent, so the second check sees only the start
      // caused by setZqebBalance.
      js.setBluetoothBalance();
      ShadowLooper.idleMainLooper();
      assertEquals(BluetoothBalanceActivity.class.getName(),
        shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
      js.setZqebBalance();
      ShadowLooper.idleMainLooper();
      assertEquals(BluetoothBalanceActivity.class.getName(),
        shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
  }
}
