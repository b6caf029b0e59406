/*
 * Lists nearby Bluetooth devices found by classic discovery and connects the one the user taps.
 * The printer singleton used for the connection is picked by the EXTRAS_DEVICE extra, and the
 * screen closes when the connection succeeds. onCreate registers mFindBluetoothReceiver for found
 * and discovery-finished broadcasts, then initBluetooth either starts discovery or asks the user
 * to enable Bluetooth; onActivityResult starts discovery once the user approves. Each found device
 * goes to DeviceAdapter, which drops repeats, sorts printers first and rebinds the list.
 * Connection results arrive in subscribe callbacks and reach the UI only as Myhandler messages,
 * which either finish the screen or show a toast.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_print.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class BluetoothScannerActivity extends AppCompatActivity {
    public static final String TAG = "BluetoothScanner";
    /**
     * EXTRAS_DEVICE is the intent extra key; its value must equal EXTRAS_DEVICE_HM or
     * EXTRAS_DEVICE_PT to pick a printer, otherwise a tap only shows a toast.
     */
    public static final String EXTRAS_DEVICE_HM = "EXTRAS_DEVICE_HM";
    public static final String EXTRAS_DEVICE_PT = "EXTRAS_DEVICE_PT";
    public static final String EXTRAS_DEVICE = "EXTRAS_DEVICE";
    /**
     * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    private static final int REQUEST_CODE_ENABLE_BT = 1638;
    /**
     * Compared with the device's major class in isPrintBluetooth to mark a device as a printer.
     */
    private static final int PRINT_TYPE_ID = 1536;
    /**
     * Message codes handled by Myhandler: MSG_TOAST carries its text in obj, MSG_EXIT finishes the
     * activity.
     */
    private static final int MSG_TOAST = 0;
    private static final int MSG_EXIT = 1;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceAdapter deviceAdapter;
    /**
     * Built while the activity is constructed, so the implicit no-argument Handler constructor
     * binds it to that thread's looper; connection callbacks post their UI work here.
     */
    private Myhandler mainHandler = new Myhandler(this);

    @Override
    public void onCreate(Bundle sevedInstanceState) {
        super.onCreate(sevedInstanceState);
        setContentView(R.layout.activity_bluetooth_scanner);
        setTitle(R.string.title_devices);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The same receiver is registered once for each action, and the single unregisterReceiver
        // call in onDestroy removes it for both.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mFindBluetoothReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mFindBluetoothReceiver, filter);

        // The adapter must exist before initBluetooth, because startScan clears it and discovery
        // results call addDevice on it.
        deviceAdapter = new DeviceAdapter();
        RecyclerView lv = findViewById(R.id.recyclerView);
        lv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        lv.setAdapter(deviceAdapter);
        initBluetooth();
    }

    private void initBluetooth() {
        /* Initialize the local Bluetooth adapter. */
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so the screen closes before
        // any scan.
        if (bluetoothAdapter == null) {
            showToast(getString(R.string.ble_not_supported));
            finish();
            return;
        }

        // When Bluetooth is off, discovery waits for the user's answer, which arrives in
        // onActivityResult.
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_CODE_ENABLE_BT);
        } else {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery is cancelled whenever the screen leaves the foreground.
        stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
        if (mFindBluetoothReceiver != null) {
            unregisterReceiver(mFindBluetoothReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_ENABLE_BT:
                // Only RESULT_CANCELED finishes the screen and only RESULT_OK starts a scan; any other
                // result code leaves the screen open with no scan.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {
                    startScan();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every other item is also reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return true;
    }

    private final BroadcastReceiver mFindBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each ACTION_FOUND broadcast carries one device, and addDevice skips it if an equal
            // device is already listed; the discovery-finished branch takes no action.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice dvc = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                deviceAdapter.addDevice(dvc);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            }
        }
    };


    private void onListItemClick(BluetoothDevice device) {
        // Discovery stops on every tap, even when the checks below then ignore the tap.
        stopScan();
        if(device==null) return;

        // A connection already in progress on either printer makes the tap a no-op. A live
        // connection on either printer is dropped and the tap ends there, so connecting to the
        // chosen device takes a second tap.
        if(PTBlueToothPrinter.getInstance().getState()==PTBlueToothPrinter.STATE_CONNECTING){
            return;
        }
        if(HMBluetoothPrinter.getInstance().getState()==HMBluetoothPrinter.STATE_CONNECTING){
            return;
        }
        if(PTBlueToothPrinter.getInstance().getState()==PTBlueToothPrinter.STATE_CONNECTED){
            PTBlueToothPrinter.getInstance().disconnect();
            return;
        }
        if(HMBluetoothPrinter.getInstance().getState()==HMBluetoothPrinter.STATE_CONNECTED){
            HMBluetoothPrinter.getInstance().disconnect();
            return;
        }

        if (device.getName() == null) {
            showToast("开始连接 unknow device");
        } else {
            showToast("开始连接 " + device.getName());
        }

        // The printer family comes from the launching intent. For example, HMBluetoothHandler.scan
        // puts EXTRAS_DEVICE_HM, which routes the tap to HMBluetoothPrinter.connect with the
        // tapped device's MAC address.
        String printerType = getIntent().getStringExtra(BluetoothScannerActivity.EXTRAS_DEVICE);
        if (EXTRAS_DEVICE_HM.equals(printerType)) {
            // The outcome reaches the UI only through mainHandler messages: true finishes the
            // screen, false shows a retry toast, and errors are only printed.
            HMBluetoothPrinter.getInstance().connect(device.getAddress()).subscribe(aBoolean -> {
                if (aBoolean) {
                    mainHandler.sendEmptyMessage(MSG_EXIT);
                } else {
                    mainHandler.sendMessage(mainHandler.obtainMessage(MSG_TOAST, "连接失败，请重试"));
                }
            },Throwable::printStackTrace);
        } else if (EXTRAS_DEVICE_PT.equals(printerType)) {
            PTBlueToothPrinter.getInstance().connect(device.getAddress()).subscribe(aBoolean -> {
                if (aBoolean) {
                    mainHandler.sendEmptyMessage(MSG_EXIT);
                } else {
                    mainHandler.sendMessage(mainHandler.obtainMessage(MSG_TOAST, "连接失败，请重试"));
                }
            },Throwable::printStackTrace);
        } else {
            showToast("请传入蓝牙打印机类型");
        }
    }

    private void startScan() {
        // Does nothing while discovery is already running, so the list is not cleared in the
        // middle of a scan.
        if (bluetoothAdapter == null) return;
        if (bluetoothAdapter.isDiscovering()) return;
        // Old results are cleared before each new discovery.
        if (deviceAdapter != null) deviceAdapter.clear();
        bluetoothAdapter.startDiscovery();
    }

    private void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    private void showToast(String text) {
        // Skipped once the activity is finishing, for example when a failure toast arrives after
        // finish has been called.
        if (!isFinishing()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the found devices in display order, plus a name-keyed map of names that belong to
     * printers. The map is rebuilt on each addition and is read both for sorting and for choosing
     * icons.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.BluHolder> {
        public ArrayList<BluetoothDevice> deviceList = new ArrayList<>();
        public Map<String, Boolean> deviceTypeMap = new HashMap<>();

        @Override
        public BluHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
            return new BluHolder(view);
        }

        @Override
        public int getItemCount() {
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public void onBindViewHolder(BluHolder holder, int position) {
            holder.itemView.setOnClickListener(v -> {
                // The click uses the position captured at bind time; the size check stops a tap
                // that comes after the list shrinks from reading past its end.
                if (deviceList.size() > position) {
                    onListItemClick(deviceList.get(position));
                }
            });
            holder.setDevice(deviceList.get(position));
        }

        public void addDevice(BluetoothDevice device) {
            // contains compares devices with equals, so a device that discovery reports twice is
            // listed once.
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                // The printer-name map is rebuilt from the whole list each time, and unnamed
                // devices never enter it.
                deviceTypeMap.clear();
                for (BluetoothDevice tempDevice : deviceList) {
                    if (!TextUtils.isEmpty(tempDevice.getName())) {
                        if (isPrintBluetooth(tempDevice)) {
                            deviceTypeMap.put(tempDevice.getName(), true);
                        }
                    }
                }
                // Ranks come from getDeviceSortIndex and are compared in reverse, so higher ranks
                // sort first, and Collections.sort is stable, so equal ranks keep their discovery
                // order. Example: an unnamed device (0), a named headset (1) and a named printer
                // (2) end up ordered printer, headset, unnamed.
                Collections.sort(deviceList, new Comparator<BluetoothDevice>() {
                    @Override
                    public int compare(BluetoothDevice o1, BluetoothDevice o2) {
                        int o1IsBluetoothPrinter = getDeviceSortIndex(o1);
                        int o2IsBluetoothPrinter = getDeviceSortIndex(o2);
                        return Integer.compare(o2IsBluetoothPrinter, o1IsBluetoothPrinter);
                    }
                });
                // The whole list is rebound because sorting can move every row.
                notifyDataSetChanged();
            }
        }

        public void clear() {
            deviceList.clear();
            notifyDataSetChanged();
        }

        /**
         * Returns 0 for a device with no name, 2 for a name present in deviceTypeMap, and 1 for
         * any other name.
         */
        private int getDeviceSortIndex(BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) {
                return 0;
            } else {
                // Lookup is by name, so a non-printer that shares a printer's name also gets rank
                // 2.
                if (deviceTypeMap.get(device.getName()) != null) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }

        private boolean isPrintBluetooth(BluetoothDevice device) {
            return device.getBluetoothClass().getMajorDeviceClass() == PRINT_TYPE_ID;
        }

        class BluHolder extends RecyclerView.ViewHolder {
            TextView textViewName;
            TextView textViewMac;
            ImageView imageView;

            public BluHolder(View itemView) {
                super(itemView);
                textViewName = itemView.findViewById(R.id.textViewName);
                textViewMac = itemView.findViewById(R.id.textViewMac);
                imageView = itemView.findViewById(R.id.deviceType);
            }

            public void setDevice(BluetoothDevice device) {
                if (!TextUtils.isEmpty(device.getName())) {
                    textViewName.setText(device.getName());
                    // A name found in the map shows icon_printer_printer for the printer itself,
                    // and icon_printer_printer2 for a non-printer that shares a printer's name.
                    if (deviceTypeMap.get(device.getName()) != null) {
                        imageView.setImageResource(isPrintBluetooth(device) ? R.mipmap.icon_printer_printer : R.mipmap.icon_printer_printer2);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_printer_bluetooth);
                    }
                } else {
                    textViewName.setText("unknow device");
                    imageView.setImageResource(R.mipmap.icon_printer_bluetooth);
                }
                textViewMac.setText(device.getAddress());
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a message still queued after the screen is gone
     * finds a null activity and is dropped rather than keeping the activity alive.
     */
    static class Myhandler extends Handler {
        WeakReference<BluetoothScannerActivity> mActivity;

        public Myhandler(BluetoothScannerActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothScannerActivity activity = mActivity.get();
            if (activity == null) return;
            switch (msg.what) {
                case MSG_EXIT:
                    activity.finish();
                    break;
                case MSG_TOAST:
                    // MSG_TOAST senders put the toast text in obj.
                    activity.showToast((String) msg.obj);
                    break;
            }
        }
    }
}
