package webview;

/**
 * The web view kernel the app runs on: not chosen yet, the system WebView, or Tencent's X5 (TBS).
 */
public enum WebKernel {
    UNKNOWN, WEBKIT, TBS
}
