/*
 * Base for platform handlers: every operation is a no-op by default for subclasses to override.
 * The factory supplies both helpers, and getActivity reaches the activity through the permission
 * helper.
 */
package cc.dormerex.lib_print.printer;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

public abstract class PrinterHandler {

    protected LauncherUtils launcherUtils;
    protected PermissonUtils permissonUtils;

    public PrinterHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
        this.launcherUtils = launcherUtils;
        this.permissonUtils = permissonUtils;
    }

    protected AppCompatActivity getActivity() {
        return permissonUtils.getActivity();
    }

    public void scan() {

    }

    public void connect() {

    }

    public void disconnect() {

    }

    public void print(String content) {
        // Delegates with a discarding callback, so subclasses need to override only the
        // two-argument form.
        print(content, new PrinterPrintCallback() {
            @Override
            public void onPrintSuccess() {
            }

            @Override
            public void onPrintFail(String msg) {
            }
        });
    }

    /**
     * The base body never invokes the callback; overrides must call onPrintSuccess or onPrintFail,
     * because the plugin settles its call only from there.
     */
    public void print(String content, final PrinterPrintCallback callback) {
    }
}
