/*
 * Exposes QR scanning to the web layer under the plugin name QrCapture. load builds one QrCapture
 * on the bridge activity. Each scan call then waits for that scanner's callback and either
 * resolves with an object whose value field holds the decoded text or rejects with the failure
 * message.
 */
package cc.dormerex.lib_qrcode;

import cc.dormerex.lib_qrcode.core.QrCapture;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "QrCapture")
public class QrCaptureCapPlugin extends Plugin {

    private QrCapture qrCapture;

    @Override
    public void load() {
        super.load();

        // QrCapture is built in load so that the activity-result registration inside it happens
        // when the plugin loads, not during a scan.
        qrCapture = new QrCapture(getBridge().getActivity());
    }

    @PluginMethod
    public void scan(PluginCall call) {
        qrCapture.scan(new QrCapture.ScanCallback() {
            @Override
            public void onScanSuccess(String data) {
                JSObject result = new JSObject();
                result.put("value", data);

                call.resolve(result);
            }

            @Override
            public void onScanFail(String msg) {
                call.reject(msg);
            }
        });
    }
}
