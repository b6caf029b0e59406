package cc.dormerex.lib_webview;

import android.net.Uri;

/**
 * The bridge's settings: the server URL the web view loads.
 */
public class CapConfig {
    private final String serverUrl;

    public CapConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getHostname() {
        return Uri.parse(serverUrl).getHost();
    }
}
