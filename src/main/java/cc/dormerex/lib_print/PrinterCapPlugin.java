/*
 * Exposes printing to the web layer. Each call's integer "type" is mapped by enum position onto
 * PrinterPlatform, and the factory created in load returns the cached handler for that platform.
 * print and scan then delegate to that handler. load must run before any call, because it sets the
 * factory; handleOnDestroy disconnects every handler the factory has built.
 */
package cc.dormerex.lib_print;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.model.PrinterPlatform;
import cc.dormerex.lib_print.printer.PrinterFactory;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Printer")
public class PrinterCapPlugin extends Plugin {
    private PrinterFactory implement;

    @Override
    public void load() {
        super.load();
        implement = PrinterHelper.getPrinterFactory(getActivity());
    }

    @PluginMethod
    public void print(final PluginCall call) {
        // The printer is resolved before content is checked, so a call missing both fields is
        // rejected for the missing type.
        final PrinterHandler printer = getPrinter(call);
        String content = call.getString("content");
        if (printer == null) {
            // getPrinter has already rejected the call, so returning here must not reject it a
            // second time.
            return;
        }
        if (content == null || content.equals("")) {
            call.reject("请传入打印内容");
            return;
        }
        // The plugin call settles only through this callback: resolve on success, or reject with
        // the handler's message.
        printer.print(content, new PrinterPrintCallback() {
            @Override
            public void onPrintSuccess() {
                call.resolve();
            }

            @Override
            public void onPrintFail(String msg) {
                call.reject(msg);
            }
        });
    }

    @PluginMethod
    public void scan(final PluginCall call) {
        final PrinterHandler printer = getPrinter(call);
        if (printer == null) {
            return;
        }
        printer.scan();
        // Resolves as soon as scan() returns, not when any scan result arrives.
        call.resolve();
    }

    private PrinterHandler getPrinter(PluginCall call) {
        Integer typeValue = call.getInt("type");
        if (typeValue == null) {
            call.reject("请传入打印机类型");
            return null;
        }
        PrinterPlatform[] platforms = PrinterPlatform.values();
        // The type is the enum ordinal: 2 selects WIFI, while -1 or 4 gives null and is rejected.
        // Reordering PrinterPlatform changes what each number means to callers.
        PrinterPlatform type = typeValue >= 0 && typeValue < platforms.length ? platforms[typeValue] : null;
        if (type == null) {
            call.reject("请传入正确的打印机类型");
            return null;
        }
        return implement.getPrinterHandler(type);
    }

    @Override
    protected void handleOnDestroy() {
        implement.destroy();
        super.handleOnDestroy();
    }
}
