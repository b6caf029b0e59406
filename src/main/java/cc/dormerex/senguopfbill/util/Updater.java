/*
 * Checks a server for a newer app version and, when one applies, shows a dialog whose buttons
 * depend on its urgency. checkUpdate posts the current version code on an io thread, parses the
 * reply into a Version, and decides on the main thread whether to prompt. promptNewVersion builds
 * the dialog, and update starts the download and install of the version's url. A manual check also
 * reports progress, up-to-date and error results as short toasts, while an automatic one stays
 * silent unless the new version is SUGGESTED or FORCED.
 */
package cc.dormerex.senguopfbill.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_utils.download.DownloadHelper;
import cc.dormerex.lib_utils.simpleRequest.SimpleRequest;
import cc.dormerex.senguopfbill.MainActivity;

import chihane.utils.App;
import chihane.utils.Prefs;
import chihane.utils.T;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Updater {
    /**
     * Holds the versionCode the user chose to ignore for SUGGESTED updates; such prompts stay
     * hidden up to and including that code.
     */
    private static final String PREFS_KEY_IGNORE_UNTIL = "PREFS_KEY_IGNORE_UNTIL";

    private static final String URL = MainActivity.BASE_URL + "/salersman/checkupdate";
    public enum Emergency {
        NORMAL, // 普通更新
        SUGGESTED, // 重要更新，可忽略当前版本对话框，下个版本再提示(除非新的版本比版本更新还新)
        FORCED; // 重大更新，没法忽略此版本，除非安装新版本

        /**
         * Maps the server's level: 1 gives SUGGESTED, 2 gives FORCED, and 0 or any other value,
         * such as 3 or -1, falls back to NORMAL.
         */
        public static Updater.Emergency ofLevel(int level) {
            switch (level) {
                case 1:
                    return SUGGESTED;
                case 2:
                    return FORCED;
                case 0:
                default:
                    return NORMAL;
            }
        }
    }

    public static class Version {
        public long versionCode;
        public String versionName;
        public String summary;
        public String url;
        public Emergency emergency;

        public Version() {
        }

        public Version(String url) {
            this.url = url;
        }
    }

    private final Context context;

    public Updater(Context context) {
        this.context = context;
    }

    /**
     * manually selects between a user-requested check, which reports its outcome, and a background
     * check that prompts only for non-NORMAL updates.
     */
    public void checkUpdate(boolean manually) {
        checkNewVersion(App.versionCode(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    if (manually)
                        T.showShort(context, "正在检查更新，请稍候……");
                })
                .subscribe(
                        newVersion -> {
                            if (isNewer(newVersion)) {
                                if (manually || newVersion.emergency != Emergency.NORMAL) {
                                    if (newVersion.emergency == Emergency.SUGGESTED) {
                                        int ignoreUntilVersionCode = Prefs.get(context, PREFS_KEY_IGNORE_UNTIL, 0);
                                        // Example: if version 120 was ignored, a SUGGESTED 120
                                        // stays silent while 121 prompts again; FORCED updates
                                        // skip this check entirely.
                                        if (newVersion.versionCode <= ignoreUntilVersionCode)
                                            return;
                                    }
                                    promptNewVersion(newVersion);
                                }
                            } else if (manually) {
                                T.showShort(context, "当前版本已经是最新的了");
                            }
                        },
                        error -> {
                            error.printStackTrace();
                            if (manually)
                                T.showShort(context, "检查更新出错");
                        }
                );
    }

    private boolean isNewer(Version newVersion) {
        int currentVersionCode = App.versionCode(context);
        // A versionCode of 0 is what an empty reply leaves in Version, so it never counts as
        // newer; with a current code of 10, a reply of 12 is newer and 10 is not.
        return newVersion.versionCode != 0
                && currentVersionCode != -1
                && newVersion.versionCode > currentVersionCode;
    }

    private Observable<Version> checkNewVersion(int currentVersionCode) {
        return Observable.create(subscriber -> {
            final Version version = new Version();
            // The request body is a JSON object such as {"current_version": 15}, built by
            // formatting the integer straight into the string.
            String requestJson = String.format(Locale.getDefault(), "{\"current_version\": %s}", currentVersionCode);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson);
            SimpleRequest.post(URL, body, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    subscriber.onError(e);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    try {
                        // An empty body skips parsing and emits a Version with default fields,
                        // which isNewer then rejects.
                        if (!TextUtils.isEmpty(resp)) {
                            JSONObject json = new JSONObject(resp);
                            json = json.getJSONObject("Android");
                            version.versionCode = json.getLong("verCode");
                            version.versionName = json.getString("verName");
                            version.summary = json.getString("log");
                            version.url = json.getString("url");
                            // level is optional; without it the update is treated as NORMAL.
                            if (json.has("level")) {
                                version.emergency = Emergency.ofLevel(json.getInt("level"));
                            } else {
                                version.emergency = Emergency.NORMAL;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        subscriber.onError(new Exception("更新失败"));
                    }
                    subscriber.onNext(version);
                    subscriber.onComplete();
                }
            });
        });
    }

    private void promptNewVersion(Version version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // NORMAL and SUGGESTED dialogs can be dismissed; FORCED is not cancelable, and its only
        // alternative to updating exits the process.
        switch (version.emergency) {
            case NORMAL:
                builder = builder.setTitle("检查到新版本: " + version.versionName)
                        .setNegativeButton("取消", null);
                break;
            case SUGGESTED:
                // Ignoring stores this versionCode under PREFS_KEY_IGNORE_UNTIL, which checkUpdate
                // compares against later SUGGESTED releases.
                builder = builder.setTitle("检查到重要版本，建议更新: " + version.versionName)
                        .setNegativeButton("下次再说", null)
                        .setNeutralButton("忽略此版本", (d, w) -> Prefs.put(context, PREFS_KEY_IGNORE_UNTIL, version.versionCode));
                break;
            case FORCED:
                builder = builder.setTitle("检查到重大版本，请更新后继续使用: " + version.versionName)
                        .setNegativeButton("退出", (d, w) -> System.exit(0))
                        .setCancelable(false);
                break;
        }

        builder.setMessage(version.summary)
                .setPositiveButton("下载并更新", (dialog, which) -> update(version))
                .show();
    }

    public void update(Version version) {
        // Public so that a Version built from a url alone can be downloaded; only url is read
        // here.
        DownloadHelper.getInstance().downloadAndInstall(version.url,getFileNameFromUrl(version.url));
    }

    private String getFileNameFromUrl(String url) {
        // Takes the text after the last slash: "a/b/pf.apk" gives "pf.apk". Because split drops
        // trailing empty strings, "a/b/" gives "b", and a url without slashes is returned whole.
        String[] strSplit = url.split("/");
        return strSplit[strSplit.length - 1];
    }
}
