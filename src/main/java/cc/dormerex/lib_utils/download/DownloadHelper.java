/*
 * Downloads an APK through the system DownloadManager and then starts the package installer on it.
 * The process-wide instance must receive init before use, which stores the context and the
 * app-specific external Downloads directory that every download is written into.
 * downloadAndInstall wraps the download in an Observable whose setup runs on an io thread. That
 * setup waits for the completion broadcast through a receiver tied to one download id, and the
 * finished File reaches installApk on the main thread.
 */
package cc.dormerex.lib_utils.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import chihane.utils.T;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

/**
 * @Description: APKDownloader
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    private File downloadDir;
    private Context mContext;

    // 静态内部类单例
    private static class SINGLETON {
        /**
         * INSTANCE is created on first access through getInstance, and class initialisation makes
         * that creation happen once.
         */
        public static DownloadHelper INSTANCE = new DownloadHelper();
    }

    public static DownloadHelper getInstance() {
        return SINGLETON.INSTANCE;
    }

    public void init(Context context) {
        this.mContext = context;
        // getExternalFilesDir can return null when shared storage is unavailable; isInsideDir then
        // falls back to the current directory as its base.
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * 下载并安装 APK
     */
    public void downloadAndInstall(String apkUrl, String fileName) {
        download(apkUrl, fileName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> T.showShort(mContext, "开始下载安装包，请稍候……"))
                .subscribe(
                        file -> installApk(file),
                        throwable -> {
                            throwable.printStackTrace();
                            T.showShort(mContext, "下载更新安装包失败");
                        }
                );
    }

    private Observable<File> download(String apkUrl, String fileName) {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> subscriber) throws Throwable {
                if (TextUtils.isEmpty(apkUrl)) {
                    subscriber.onError(new IllegalArgumentException("Invalid APK URL"));
                    return;
                }

                // fileName is joined to the download directory and checked after canonicalisation.
                // A name such as ../x.apk, which resolves to the directory's parent, is therefore
                // rejected before anything is enqueued.
                File outputFile = new File(downloadDir, fileName);
                if (!isInsideDir(downloadDir, outputFile)) {
                    subscriber.onError(new IllegalArgumentException("Invalid file name"));
                    return;
                }
                // Any earlier file with this name is removed before the new download is enqueued
                // to the same path.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                // 创建下载请求
                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                request.setMimeType("application/vnd.android.package-archive");
                request.setDestinationUri(Uri.fromFile(outputFile));

                String filePath = outputFile.getAbsolutePath();
                long downloadId = downloadManager.enqueue(request);

                // 注册下载完成的广播接收器
                mContext.registerReceiver(new DownloadBroadcastReceiver(downloadId, filePath, subscriber), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        });
    }

    private class DownloadBroadcastReceiver extends BroadcastReceiver {
        private final long downloadId;
        private final String filePath;
        private final ObservableEmitter<File> subscriber;

        public DownloadBroadcastReceiver(long downloadId, String filePath, ObservableEmitter<File> subscriber) {
            this.downloadId = downloadId;
            this.filePath = filePath;
            this.subscriber = subscriber;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The completion broadcast is not limited to one download, so the status is read by
            // querying this receiver's own id instead of trusting the intent.
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // A download that was removed (cancelled) has no row left and counts as failed.
            int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
            cursor.close();
            if (status == DownloadManager.STATUS_FAILED) {
                context.unregisterReceiver(this);
                subscriber.onError(new IOException("Download failed"));
                return;
            }
            // Any other status, such as running or paused, leaves the receiver registered to wait
            // for a later broadcast.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;

            // 下载完成
            File apkFile = new File(filePath);
            subscriber.onNext(apkFile);
            subscriber.onComplete();
            context.unregisterReceiver(this);
        }
    }

    private void installApk(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            T.showShort(mContext, "下载安装包失败");
            return;
        }

        // When the permission is missing, checkInstallPermission has already opened the settings
        // screen. This download then ends without installing, and the user must start again after
        // allowing it.
        if (!checkInstallPermission()) {
            T.showShort(mContext, "暂无安装未知源的应用权限");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N a file Uri cannot be handed to another app. The APK is therefore shared
        // through the FileProvider whose authority is the package name plus .fileprovider, with
        // read access granted on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // On older versions the file Uri is passed directly, and only this branch adds
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * 检查是否具备安装未知源的应用权限
     */
    private boolean checkInstallPermission() {
        // Before Android O, installing from unknown sources is not a per-app permission, so true
        // is returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isAllowed = mContext.getPackageManager().canRequestPackageInstalls();
            if (!isAllowed) {
                // 跳转到设置界面去设置权限
                Uri packageUri = Uri.parse("package:" + mContext.getPackageName());
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                mContext.startActivity(settingsIntent);
            }
            return isAllowed;
        } else {
            return true;
        }
    }

    private boolean isInsideDir(File dir, File file) throws IOException {
        // Both paths are made absolute and canonical so that .. segments and symbolic links are
        // resolved before the comparison.
        File base = (dir != null ? dir : new File("")).getAbsoluteFile().getCanonicalFile();
        File target = file.getAbsoluteFile().getCanonicalFile();
        // Walks up from the target's parent, and a match at any level means the file lies
        // somewhere below base. The base itself never matches, because only parents are compared.
        for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
            if (parent.equals(base)) {
                return true;
            }
        }
        return false;
    }

    private String getFileNameFromUrl(String apkUrl) {
        String[] split = apkUrl.split("/");
        return split[split.length - 1];
    }
}
