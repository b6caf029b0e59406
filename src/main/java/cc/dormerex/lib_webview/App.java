/*
 * Holds whether the app is active and one listener of each kind; setting a listener replaces the
 * previous one. fireStatusChange, callable from subclasses or this package, records the state and
 * then notifies.
 */
package cc.dormerex.lib_webview;

/**
 * Whether the app is in the foreground, and the listeners for its state.
 */
public class App {

    public interface AppStatusChangeListener {
        void onAppStatusChanged(Boolean isActive);
    }

    public interface AppRestoredListener {
        void onAppRestored(PluginResult result);
    }

    private AppStatusChangeListener statusChangeListener;
    private AppRestoredListener appRestoredListener;
    private boolean isActive = false;

    public boolean isActive() {
        return isActive;
    }

    public void setStatusChangeListener(AppStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    public void setAppRestoredListener(AppRestoredListener listener) {
        this.appRestoredListener = listener;
    }

    /**
     * The field is set before the listener runs, so isActive() inside the listener already gives
     * the new value. With no listener, only the field changes.
     */
    protected void fireStatusChange(boolean isActive) {
        this.isActive = isActive;
        if (statusChangeListener != null) {
            statusChangeListener.onAppStatusChanged(isActive);
        }
    }
}
