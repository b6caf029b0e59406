/*
 * Sends a print job as raw bytes over a TCP socket to the saved IP address, one new connection per
 * job on its own thread. scan only edits that saved address through a dialog, so it must have been
 * set before print can reach a printer.
 */
package cc.dormerex.lib_print.printer.wifi;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_print.callback.PrinterPrintCallback;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_print.printer.bluetooth.Utils;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;
import cc.dormerex.lib_utils.launch.LauncherUtils;
import cc.dormerex.lib_utils.permisson.PermissonUtils;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network printer: raw bytes to port 9100 of the IP address that scan asks for and saves.
 */
public class WifiHandler extends PrinterHandler {
    /**
     * Raw printing port on the printer.
     */
    private static final int PORT = 9100;
    /**
     * Connect timeout in milliseconds; a printer that doesn't answer within 5 s fails the job.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    public WifiHandler(PermissonUtils permissonUtils, LauncherUtils launcherUtils) {
        super(permissonUtils, launcherUtils);
    }

    @Override
    public void scan() {
        // The dialog is built inside runOnUiThread, so scan may be called from any thread. The
        // field starts with the saved IP, OK saves the trimmed text even when empty, and Cancel
        // leaves it as it was.
        getActivity().runOnUiThread(() -> {
            EditText editText = new EditText(getActivity());
            editText.setText(SharedPreferencesUtils.getWifiIp());
            new AlertDialog.Builder(getActivity())
                    .setTitle("请输入打印机IP地址")
                    .setView(editText)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (dialog, which) -> SharedPreferencesUtils.writeWifiIp(editText.getText().toString().trim()))
                    .show();
        });
    }

    @Override
    public void print(String content, PrinterPrintCallback callback) {
        new Thread(() -> {
            // try-with-resources closes the socket after the write. Success means only that the
            // bytes were flushed, because nothing is read back from the printer.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(SharedPreferencesUtils.getWifiIp(), PORT), CONNECT_TIMEOUT);
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(Utils.dataToByte(content, "", true));
                outputStream.flush();
                callback.onPrintSuccess();
            } catch (Exception e) {
                // Any failure, whether encoding, a bad or empty address, or a connect timeout,
                // reaches the callback once with the exception's message.
                callback.onPrintFail("打印失败：" + e.getMessage());
            }
        }).start();
    }
}
