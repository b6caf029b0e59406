/*
 * Asks for consent in a dialog and reports the answer through a listener: each button closes the
 * dialog first and then calls onAgree or onDisagree.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import cc.dormerex.senguopfbill.R;

/**
 * The privacy notice shown at the first start. It can't be dismissed without an answer.
 */
public class PrivacyDialog extends Dialog {

    public interface PrivacyDialogListener {
        void onAgree();

        void onDisagree();
    }

    private PrivacyDialogListener listener;

    public PrivacyDialog(Activity activity) {
        super(activity);
        // Back presses and taps outside the dialog do not cancel it, so only one of the two
        // buttons can close it.
        setCancelable(false);
    }

    public void setListener(PrivacyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        findViewById(R.id.buttonAgree).setOnClickListener(v -> {
            dismiss();
            // The listener must be set before a button is tapped, because it is called without a
            // null check.
            listener.onAgree();
        });
        findViewById(R.id.buttonDisagree).setOnClickListener(v -> {
            dismiss();
            listener.onDisagree();
        });
    }
}
