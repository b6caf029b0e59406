/*
 * Exposes the weighing-scale functions to the WebView as the "Weight" plugin. Each call names a
 * scale by an integer "type", which getWeighter turns into a WeightPlatform and then into that
 * platform's handler from the WeightFactory built in load(). The scan, connect and disconnect
 * methods forward to the handler and resolve at once without waiting for the result. getWeight and
 * isConnected resolve with a "value" field.
 */
package cc.dormerex.lib_weight;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_weight.core.WeightHandler;
import cc.dormerex.lib_weight.model.WeightPlatform;

@CapacitorPlugin(name = "Weight")
public class WeightCapPlugin extends Plugin {

  /**
   * Created in load(), so every plugin method depends on load() having run first.
   */
  private WeightFactory implement;

  @Override
  public void load() {
    super.load();
    implement = WeightHelper.getWeightFactory(getActivity());
  }

  @PluginMethod
  public void getWeight(PluginCall call) {
    // getWeighter has already rejected the call when it returns null, so each method only needs to
    // return.
    WeightHandler weighter = getWeighter(call);
    Boolean autoConnect = call.getBoolean("autoConnect");
    if (weighter == null) return;
    // The handler is asked for a weight only when it reports a connection, so the autoConnect flag
    // reaches it only in that state.
    if (weighter.isConnected()) {
      JSObject object = new JSObject();
      object.put("value", weighter.weight(autoConnect));
      call.resolve(object);
    } else {
      call.reject("未连接");
    }
  }

  @PluginMethod
  public void scan(PluginCall call) {
    WeightHandler weighter = getWeighter(call);
    if (weighter == null) return;
    weighter.scan();
    call.resolve();
  }

  @PluginMethod
  public void connect(PluginCall call) {
    WeightHandler weighter = getWeighter(call);
    if (weighter == null) return;
    weighter.connect();
    call.resolve();
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    WeightHandler weighter = getWeighter(call);
    if (weighter == null) return;
    weighter.disconnect();
    call.resolve();
  }

  @PluginMethod
  public void isConnected(PluginCall call) {
    WeightHandler weighter = getWeighter(call);
    if (weighter == null) return;
    try {
      JSObject object = new JSObject();
      object.put("value", weighter.isConnected());
      call.resolve(object);
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  private WeightHandler getWeighter(PluginCall call) {
    // The type is the ordinal of a WeightPlatform constant: 0 selects the first constant, and a
    // negative value or one equal to or above the constant count is rejected.
    Integer value = call.getInt("type");
    if (value == null) {
      call.reject("请传入秤类型");
      return null;
    }
    WeightPlatform[] platforms = WeightPlatform.values();
    WeightPlatform type = value >= 0 && value < platforms.length ? platforms[value] : null;
    if (type == null) {
      call.reject("请传入正确的秤类型");
      return null;
    }
    return implement.getWeightHandler(type);
  }
}
