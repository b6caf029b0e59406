/*
 * Shows a growing list of text messages in a RecyclerView, one TextView row each. addMessage
 * appends and notifies only the new position, so existing rows are not rebound, while clearMsgList
 * empties the list and redraws everything. Because each change notifies the RecyclerView at once,
 * the list must be changed on the thread that owns the view.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙秤连接过程的消息列表
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.ViewHolder> {

  private final Context mContext;
  private final List<String> mMessages = new ArrayList<>();

  public MsgAdapter(Context context) {
    mContext = context;
  }

  public void addMessage(String message) {
    mMessages.add(message);
    // size() - 1 is the index just added: the first message notifies position 0.
    notifyItemInserted(mMessages.size() - 1);
  }

  public void clearMsgList() {
    mMessages.clear();
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // The row layout's root must itself be a TextView, since it is cast directly and no child is
    // looked up.
    return new ViewHolder((TextView) LayoutInflater.from(mContext).inflate(R.layout.blue_balance_msg_item, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    holder.message.setText(mMessages.get(position));
  }

  @Override
  public int getItemCount() {
    return mMessages.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView message;

    ViewHolder(TextView itemView) {
      super(itemView);
      message = itemView;
    }
  }
}
