/*
 * Lists Bluetooth devices as rows of name and address and reports a tap on a row to a single
 * listener, along with that row's device. Devices are appended in the order given without any
 * duplicate check, so adding the same device twice shows it twice. The listener is read when a row
 * is tapped, not when it is bound, so setting or replacing it later also affects rows already on
 * screen.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索到的蓝牙设备列表：名称和地址，点击连接
 */
public class RvAdapter extends RecyclerView.Adapter<RvAdapter.ViewHolder> {

  private final Context mContext;
  private final List<BluetoothDevice> mDevices = new ArrayList<>();
  private OnItemClickListener mListener;

  public RvAdapter(Context context) {
    mContext = context;
  }

  public void addDevice(BluetoothDevice device) {
    mDevices.add(device);
    // size() - 1 is the new device's index, so only that row is inserted.
    notifyItemInserted(mDevices.size() - 1);
  }

  public void clearDevices() {
    mDevices.clear();
    notifyDataSetChanged();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    mListener = listener;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.blue_balance_device_item, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    BluetoothDevice device = mDevices.get(position);
    // getName can return null for a device that reports no name; TextView then shows an empty
    // label.
    holder.name.setText(device.getName());
    holder.address.setText(device.getAddress());
    // The lambda captures this position's device, so rebinding a recycled holder replaces its
    // click listener with one for the new device.
    holder.itemView.setOnClickListener(v -> {
      if (mListener != null) {
        mListener.onClick(device);
      }
    });
  }

  @Override
  public int getItemCount() {
    return mDevices.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView name;
    final TextView address;

    ViewHolder(View itemView) {
      super(itemView);
      name = itemView.findViewById(R.id.name);
      address = itemView.findViewById(R.id.address);
    }
  }

  public interface OnItemClickListener {
    void onClick(BluetoothDevice device);
  }
}
