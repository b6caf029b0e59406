/*
 * Exercises the Printer plug-in of the web bridge, the "android" JavaScript interface and the
 * Bluetooth printer picker by driving MainActivity and checking the bytes that reach a fake
 * printer. Each print picks its printer through the type field of its options: 0 for the saved HM
 * printer over BLE, 1 for the saved PT printer over RFCOMM, 2 for the typed Wi-Fi address and 3
 * for the inner printer. Each print sends base64 text and compares what arrives with that text in
 * GB18030 or UTF-8. State shared across tests lives in process-wide singletons and in saved
 * addresses. setUp resets the singletons, and each test writes the addresses it needs before it
 * builds the activity.
 */
package cc.dormerex.lib_print;

import static cc.dormerex.senguopfbill.BridgeDriver.await;
import static cc.dormerex.senguopfbill.BridgeDriver.awaitResponse;
import static cc.dormerex.senguopfbill.BridgeDriver.call;
import static cc.dormerex.senguopfbill.BridgeDriver.error;
import static cc.dormerex.senguopfbill.BridgeDriver.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_print.core.bluetooth.BluManager;
import cc.dormerex.lib_print.model.PrinterPlatform;
import cc.dormerex.lib_print.printer.PrinterHandler;
import cc.dormerex.lib_print.core.bluetooth.BluetoothPort;
import cc.dormerex.lib_print.printer.bluetooth.BluetoothScannerActivity;
import cc.dormerex.lib_print.printer.bluetooth.HMBluetoothPrinter;
import cc.dormerex.lib_print.printer.bluetooth.PTBlueToothPrinter;
import cc.dormerex.lib_print.utils.SharedPreferencesUtils;
import cc.dormerex.senguopfbill.AppStarted;
import cc.dormerex.senguopfbill.MainActivity;
import cc.dormerex.senguopfbill.WebAppInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Printer plug-in as the web app calls it, and the printer picker; Robolectric's Bluetooth
 * shadows and a local server socket stand for the printers.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterCapPluginTest {
    /**
     * Address that is both saved as the PT or HM printer and given to the fake devices, so the
     * tests can check which device a socket reached.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * Receipt text with Chinese characters, so its GB18030 and UTF-8 encodings differ and a wrong
     * charset fails the byte comparisons.
     */
    private static final String RECEIPT = "收银小票\n合计：12.50元\n";
    private Application app;
    /**
     * The default adapter; its getRemoteDevice gives the devices that the tests configure through
     * shadows.
     */
    private BluetoothAdapter adapter;
    @Rule
    public final AppStarted appStarted = new AppStarted();

    @Before
    public void setUp() throws Exception {
        // The Bluetooth printers and the RFCOMM port are process-wide singletons: each test starts
        // them afresh, as a new process would.
        BluetoothPort.getInstance().closePort();
        // Each printer class holds its instance in a private static INSTANCE field; clearing it
        // drops the instance left by an earlier test and the connection state it held.
        for (Class<?> printer : new Class<?>[]{HMBluetoothPrinter.class, PTBlueToothPrinter.class}) {
            Field instance = printer.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Legacy and newer Bluetooth permissions plus location are granted up front, so no test
        // stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // BluManager keeps the adapter of the first set-up in this JVM.
        shadowOf(BluManager.getInstance().getBluetoothAdapter()).setEnabled(true);
    }

    /**
     * Builds the options JSON the web page sends: the type as a number and the text as base64 of
     * its UTF-8 bytes, e.g. printOptions(1, RECEIPT) gives {"type":1,"content":"<base64 of
     * RECEIPT>"}.
     */
    private static String printOptions(int type, String text) {
        return "{\"type\":" + type + ",\"content\":\"" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    /**
     * The WebView driven by the activity's bridge; post and call send plug-in messages through it.
     */
    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    /**
     * The RFCOMM socket that BluManager's port opened, once connected.
     */
    private static BluetoothSocket connectedSocket() throws Exception {
        // The port keeps its socket in the private field mSocket, which is read by reflection only
        // after the port reports STATE_CONNECTED, so the socket returned belongs to the current
        // connection.
        await(() -> BluetoothPort.getInstance().getState() == BluetoothPort.STATE_CONNECTED);
        Field socket = BluetoothPort.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(BluetoothPort.getInstance());
    }

    private static byte[] read(InputStream in, int length) throws Exception {
        // A pipe whose last writer has ended fails a read while empty: wait for this job's bytes.
        await(() -> {
            try {
                return in.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // readFully blocks until exactly length bytes are read, so any bytes past length stay in
        // the stream for a later available() check; an end of stream before that makes it throw
        // EOFException.
        byte[] bytes = new byte[length];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /**
     * The HM printer "HM-A300", saved as the printer to use; returns what it receives.
     */
    private ByteArrayOutputStream savedHmPrinter(BluetoothDevice device) {
        // The name is set before anything connects; the type 0 test shows the encoding follows
        // this name, with HM-A300 giving GB18030.
        shadowOf(device).setName("HM-A300");
        // writeMac fills the slot the HM path reads, unlike writePtMac used by the PT tests.
        SharedPreferencesUtils.writeMac(MAC);
        return blePrinter(device);
    }

    /**
     * A BLE printer with the HM service: connects when the app connects to it and collects what
     * is written to its characteristic.
     */
    private ByteArrayOutputStream blePrinter(BluetoothDevice device) {
        // The default service and characteristic UUIDs; a printer built with other UUIDs stands
        // for another model.
        return blePrinter(device, "49535343-FE7D-4AE5-8FA9-9FAFD205E455", "49535343-8841-43F4-A8D4-ECBE34729BB3");
    }

    private ByteArrayOutputStream blePrinter(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // An anonymous subclass records data at setValue, where the app hands each chunk over, so
        // the sink holds every chunk in write order even when a job is split.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.write(value, 0, value.length);
                return super.setValue(value);
            }
        });
        // Runs when the app connects GATT to this device: the service becomes discoverable and the
        // connection is reported at once, with no real link or delay.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
        return received;
    }

    /**
     * Checks the PT path: the first print connects to the saved address over RFCOMM, and a second
     * job of more than 4096 GB18030 bytes then arrives whole, in order and with nothing extra.
     */
    @Test
    public void printTypePtSendsGb18030TextToTheSavedPrinterOverRfcommLongTextInPackets() throws Exception {
        SharedPreferencesUtils.writePtMac(MAC);
        StringBuilder longReceipt = new StringBuilder();
        // Grows the receipt one line at a time until it passes 4096 GB18030 bytes; each line
        // carries the builder's current length (the first starts "商品0"), so the lines differ and a
        // reordered or repeated packet changes the bytes.
        while (longReceipt.toString().getBytes("GB18030").length <= 4096) {
            longReceipt.append("商品").append(longReceipt.length()).append(" 苹果 ×1 12.50元\n");
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller);
            // post returns the callback id without waiting, so the test can drain the printer's
            // socket before it waits for the answer.
            String callbackId = post(webView, "Printer", "print", printOptions(1, RECEIPT));
            BluetoothSocket socket = connectedSocket();
            assertEquals(MAC, socket.getRemoteDevice().getAddress());
            // Robolectric's sink for the socket's output stream: everything the app writes comes
            // out here.
            InputStream printer = shadowOf(socket).getOutputStreamSink();
            assertArrayEquals(RECEIPT.getBytes("GB18030"), read(printer, RECEIPT.getBytes("GB18030").length));
            assertTrue(awaitResponse(webView, callbackId).getBoolean("success"));

            byte[] expected = longReceipt.toString().getBytes("GB18030");
            // The second job is read from the first socket's sink, so it passes only if the
            // connection is kept between jobs.
            callbackId = post(webView, "Printer", "print", printOptions(1, longReceipt.toString()));
            assertArrayEquals(expected, read(printer, expected.length));
            assertTrue(awaitResponse(webView, callbackId).getBoolean("success"));
            // Nothing is left after the expected bytes, so the job sent no extra or duplicated
            // data.
            assertEquals(0, printer.available());
        }
    }

    /**
     * Checks that a failed write and a failed type 3 connection each leave PT printing
     * unavailable, and that a PT print after the failed write connects again.
     */
    @Test
    public void printTypePtFailsWhenTheLinkDropsOrTheSunmiPrinterTookThePortThenReconnects() throws Exception {
        SharedPreferencesUtils.writePtMac(MAC);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller);
            String callbackId = post(webView, "Printer", "print", printOptions(1, RECEIPT));
            InputStream printer = shadowOf(connectedSocket()).getOutputStreamSink();
            read(printer, RECEIPT.getBytes("GB18030").length);
            assertTrue(awaitResponse(webView, callbackId).getBoolean("success"));
            // Closing the sink makes the app's next write on this socket fail.
            printer.close();
            // The failed write answers with the generic error, shows a toast naming the cause and
            // leaves the port at STATE_NONE.
            assertEquals("打印失败", error(call(webView, "Printer", "print", printOptions(1, RECEIPT))));
            await(() -> "打印失败：写入失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(BluetoothPort.STATE_NONE, BluetoothPort.getInstance().getState());

            // The next print connects again: connectedSocket waits for the new connection, and
            // that socket's sink receives the job.
            callbackId = post(webView, "Printer", "print", printOptions(1, RECEIPT));
            read(shadowOf(connectedSocket()).getOutputStreamSink(), RECEIPT.getBytes("GB18030").length);
            assertTrue(awaitResponse(webView, callbackId).getBoolean("success"));
            // After a type 3 call answers 连接失败, the PT port no longer counts as connected: the
            // next type 1 print fails with the 未连接 toast instead of printing.
            assertEquals("连接失败", error(call(webView, "Printer", "print", printOptions(3, RECEIPT))));
            assertEquals("打印失败", error(call(webView, "Printer", "print", printOptions(1, RECEIPT))));
            await(() -> "打印失败：未连接".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * Checks type 0: the job goes to the characteristic of the saved HM device in GB18030, or in
     * UTF-8 once the device is named CB-58. The name is read per job, since the rename comes after
     * the first connection.
     */
    @Test
    public void printTypeGpWritesToTheCharacteristicUtf8ForACbPrinterElseGb18030() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        ByteArrayOutputStream received = savedHmPrinter(device);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller);
            // call waits for the answer, and the bytes are compared right after it, so the writes
            // are finished before print answers success.
            assertTrue(call(webView, "Printer", "print", printOptions(0, RECEIPT)).getBoolean("success"));
            assertArrayEquals(RECEIPT.getBytes("GB18030"), received.toByteArray());

            shadowOf(device).setName("CB-58");
            // Cleared so the comparison below sees only the second job.
            received.reset();
            assertTrue(call(webView, "Printer", "print", printOptions(0, RECEIPT)).getBoolean("success"));
            assertArrayEquals(RECEIPT.getBytes(StandardCharsets.UTF_8), received.toByteArray());
        }
    }

    /**
     * Checks the GP handler: connect() reaches the saved HM printer, and a later connect to a
     * nameless printer with other UUIDs saves its address and takes the prints that follow.
     */
    @Test
    public void gpHandlerConnectsTheSavedPrinterThenPrintsToANamelessPrinterOfAnotherModelChosenLater() throws Exception {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ByteArrayOutputStream first = savedHmPrinter(adapter.getRemoteDevice(MAC));
        // No name is set, so this device is nameless, and its other UUIDs make it a different
        // model from the HM default.
        ByteArrayOutputStream second = blePrinter(adapter.getRemoteDevice("00:11:22:AA:BB:DD"),
                "E7810A71-73AE-499D-8C15-FAA9AEF0C3F2", "BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create()) {
            PrinterHandler handler = PrinterHelper.getPrinterFactory(controller.get()).getPrinterHandler(PrinterPlatform.GP_BLUETOOTH);
            controller.start().postCreate(null).resume().visible();
            WebView webView = webView(controller);
            // connect() uses the address saved by writeMac; the wait below ends when the HM
            // singleton reports STATE_CONNECTED.
            handler.connect();
            await(() -> HMBluetoothPrinter.getInstance().getState() == HMBluetoothPrinter.STATE_CONNECTED);
            assertTrue(call(webView, "Printer", "print", printOptions(0, RECEIPT)).getBoolean("success"));
            assertArrayEquals(RECEIPT.getBytes("GB18030"), first.toByteArray());

            // subscribe() starts the connection; its outcome is checked below through the saved
            // address and the state.
            HMBluetoothPrinter.getInstance().connect("00:11:22:AA:BB:DD").subscribe();
            await(() -> "00:11:22:AA:BB:DD".equals(SharedPreferencesUtils.getMac())
                    && HMBluetoothPrinter.getInstance().getState() == HMBluetoothPrinter.STATE_CONNECTED);
            // The same type 0 print now goes to the second printer in GB18030, although that
            // printer has no name.
            assertTrue(call(webView, "Printer", "print", printOptions(0, RECEIPT)).getBoolean("success"));
            assertArrayEquals(RECEIPT.getBytes("GB18030"), second.toByteArray());
        }
    }

    /**
     * Checks type 2: scan opens a dialog whose typed address is saved, and a print then connects
     * over TCP to that address on port 9100 and sends the text in GB18030.
     */
    @Test
    public void wifiScanSavesTheTypedAddressAndPrintSendsGb18030ToItsPort9100() throws Exception {
        // A loopback server on 9100 with a backlog of one plays the printer; if that port is
        // already taken the test fails here.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"));
             ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // accept() gives up after 10 seconds with SocketTimeoutException instead of hanging
            // when no connection comes.
            printer.setSoTimeout(10000);
            WebView webView = webView(controller);
            assertTrue(call(webView, "Printer", "scan", "{\"type\":2}").getBoolean("success"));
            await(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's custom view holds the address field as its first child.
            EditText address = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            address.setText("127.0.0.1");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main looper, so the address is saved before
            // the print below.
            ShadowLooper.idleMainLooper();

            String callbackId = post(webView, "Printer", "print", printOptions(2, RECEIPT));
            try (Socket connection = printer.accept()) {
                // readAllBytes returns only at end of stream, so this passes only once the app
                // closes its side after the job.
                assertArrayEquals(RECEIPT.getBytes("GB18030"), connection.getInputStream().readAllBytes());
            }
            assertTrue(awaitResponse(webView, callbackId).getBoolean("success"));
        }
    }

    /**
     * Checks type 3: with no saved address at all, the job goes over RFCOMM to the fixed address
     * 00:11:22:33:44:55 in GB18030.
     */
    @Test
    public void printTypeSunmiSendsGb18030ToTheInnerPrinter() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller);
            String callbackId = post(webView, "Printer", "print", printOptions(3, RECEIPT));
            BluetoothSocket socket = connectedSocket();
            assertEquals("00:11:22:33:44:55", socket.getRemoteDevice().getAddress());
            byte[] expected = RECEIPT.getBytes("GB18030");
            assertArrayEquals(expected, read(shadowOf(socket).getOutputStreamSink(), expected.length));
            assertTrue(awaitResponse(webView, callbackId).getBoolean("success"));
        }
    }

    /**
     * Checks print's validations in order: a missing type, then a type out of range, then empty
     * content, then no saved printer, each with its own error.
     */
    @Test
    public void printRejectsNoTypeABadTypeEmptyContentAndNoSavedPrinter() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            WebView webView = webView(controller);
            assertEquals("请传入打印机类型", error(call(webView, "Printer", "print", "{\"content\":\"YQ==\"}")));
            // 4 lies just past the types 0 to 3 that print in the tests above.
            assertEquals("请传入正确的打印机类型", error(call(webView, "Printer", "print", "{\"type\":4,\"content\":\"YQ==\"}")));
            assertEquals("请传入打印内容", error(call(webView, "Printer", "print", "{\"type\":1,\"content\":\"\"}")));
            // The options are valid but no HM address is saved, so the answer is the generic error
            // and the cause shows as a toast.
            assertEquals("打印失败", error(call(webView, "Printer", "print", printOptions(0, RECEIPT))));
            assertEquals("请连接蓝牙打印机", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Checks the picker: scan type 0 starts BluetoothScannerActivity for the HM printer; found
     * devices are listed with the printer first, and tapping it connects, saves its address and
     * closes the picker.
     */
    @Test
    public void scanTypeGpOpensThePickerThatListsPrintersFirstAndATapConnectsSavesAndCloses() throws Exception {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("HM-A300");
        // The printer gets the IMAGING major class and the phone a PHONE_SMART class; the nameless
        // device gets neither.
        shadowOf(printer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        // Gives the printer a GATT service so that the tap below can connect.
        blePrinter(printer);
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        shadowOf(phone).setName("Phone");
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:AA:BB:02");

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertTrue(call(webView(controller), "Printer", "scan", "{\"type\":0}").getBoolean("success"));
            // A one-element array carries the intent out of the lambda, which may only capture
            // effectively final locals; getNextStartedActivityForResult also removes the entry it
            // returns.
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            await(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivityForResult()) != null);
            Intent intent = started[0].intent;
            assertEquals(BluetoothScannerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(BluetoothScannerActivity.EXTRAS_DEVICE_HM, intent.getStringExtra(BluetoothScannerActivity.EXTRAS_DEVICE));

            try (ActivityController<BluetoothScannerActivity> picker = Robolectric.buildActivity(BluetoothScannerActivity.class, intent).setup()) {
                // Found in the order nameless, phone, printer; the list below must reorder them.
                for (BluetoothDevice device : new BluetoothDevice[]{unnamed, phone, printer}) {
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                ShadowLooper.idleMainLooper();
                RecyclerView list = picker.get().findViewById(R.id.recyclerView);
                // RecyclerView creates its item views only during layout, so without measure and
                // layout it would have no children to read.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                String[] names = new String[list.getChildCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString();
                }
                // The printer is listed first although it was found last; the nameless device
                // comes last under the label "unknow device".
                assertArrayEquals(new String[]{"HM-A300", "Phone", "unknow device"}, names);

                // Taps the printer's row; the wait below covers the connection and the picker's
                // close, which are asynchronous.
                list.getChildAt(0).performClick();
                await(() -> picker.get().isFinishing());
                assertEquals(MAC, SharedPreferencesUtils.getMac());
            }
        }
    }

    /**
     * The WebAppInterface the activity registered under the name "android", called here directly
     * as the page's JavaScript would call it.
     */
    private static WebAppInterface js(ActivityController<MainActivity> controller) {
        return (WebAppInterface) shadowOf(webView(controller)).getJavascriptInterface("android");
    }

    /**
     * The content form the WebAppInterface print methods take: base64 of the UTF-8 text.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The EXTRAS_DEVICE of the printer picker that the activity opened.
     */
    private static String pickerType(ActivityController<MainActivity> controller) {
        // Each call removes the started intent it returns, so consecutive calls see consecutive
        // pickers.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivityForResult()) != null);
        assertEquals(BluetoothScannerActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent.getStringExtra(BluetoothScannerActivity.EXTRAS_DEVICE);
    }

    /**
     * Checks that bluetoothPrinterSet opens the HM picker for "HM_PRINTER" and the PT picker for
     * "PT".
     */
    @Test
    public void jsBluetoothPrinterSetOpensThePickerForTheHmPrinterElseForThePtPrinter() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            js(controller).bluetoothPrinterSet("HM_PRINTER");
            assertEquals(BluetoothScannerActivity.EXTRAS_DEVICE_HM, pickerType(controller));
            js(controller).bluetoothPrinterSet("PT");
            assertEquals(BluetoothScannerActivity.EXTRAS_DEVICE_PT, pickerType(controller));
        }
    }

    /**
     * Checks bluetoothPrint with "HM_PRINTER": the text reaches the saved HM printer's
     * characteristic in GB18030.
     */
    @Test
    public void jsBluetoothPrintSendsGb18030ToTheHmPrinterOverBle() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        ByteArrayOutputStream received = savedHmPrinter(device);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            js(controller).bluetoothPrint(base64(RECEIPT), "HM_PRINTER");
            byte[] expected = RECEIPT.getBytes("GB18030");
            // bluetoothPrint gives no answer to wait on, so the test waits until the sink holds
            // the full job before comparing.
            await(() -> received.size() >= expected.length);
            assertArrayEquals(expected, received.toByteArray());
        }
    }

    /**
     * Checks bluetoothPrint with another name, here "PT": the saved PT printer gets the text over
     * RFCOMM, and bluetoothCutDown then sets the port to STATE_NONE.
     */
    @Test
    public void jsBluetoothPrintToAnotherNameGoesToThePtPrinterAndBluetoothCutDownDisconnectsIt() throws Exception {
        SharedPreferencesUtils.writePtMac(MAC);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            js(controller).bluetoothPrint(base64(RECEIPT), "PT");
            BluetoothSocket socket = connectedSocket();
            assertEquals(MAC, socket.getRemoteDevice().getAddress());
            byte[] expected = RECEIPT.getBytes("GB18030");
            assertArrayEquals(expected, read(shadowOf(socket).getOutputStreamSink(), expected.length));

            js(controller).bluetoothCutDown();
            // Checked with no wait, so bluetoothCutDown has disconnected by the time it returns.
            assertEquals(BluetoothPort.STATE_NONE, BluetoothPort.getInstance().getState());
        }
    }

    /**
     * Checks print: it answers "success" at once, before the job goes over RFCOMM to the inner
     * printer at 00:11:22:33:44:55.
     */
    @Test
    public void jsPrintAnswersSuccessAtOnceAndSendsGb18030ToTheInnerPrinter() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals("success", js(controller).print(base64(RECEIPT)));
            BluetoothSocket socket = connectedSocket();
            assertEquals("00:11:22:33:44:55", socket.getRemoteDevice().getAddress());
            byte[] expected = RECEIPT.getBytes("GB18030");
            assertArrayEquals(expected, read(shadowOf(socket).getOutputStreamSink(), expected.length));
        }
    }

    /**
     * Checks wirelessPrinterSettings: it opens an address dialog built like the one of scan type
     * 2, and confirming it saves the typed address as the Wi-Fi printer IP.
     */
    @Test
    public void jsWirelessPrinterSettingsSavesTheTypedAddress() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            js(controller).wirelessPrinterSettings();
            await(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("192.168.1.50");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the posted click work so the address is saved before it is read back.
            ShadowLooper.idleMainLooper();
            assertEquals("192.168.1.50", SharedPreferencesUtils.getWifiIp());
        }
    }
}
