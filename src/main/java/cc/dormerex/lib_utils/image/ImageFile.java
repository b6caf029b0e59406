/*
 * Writes a bitmap as a JPEG into the shared DCIM folder and reports the outcome through
 * OnAddImageListener. The base64 and name-less overloads decode or name the input and all end in
 * the four-argument addImageToGallery. That method either saves directly or goes through the
 * PermissionLauncher first. onGrantedPermission turns the boolean from _addImage into exactly one
 * onSuccess or onFail call. _addImage chooses by API level between two paths: a direct file write
 * followed by a MediaStore insertion and a scanner broadcast, or a MediaStore insert followed by a
 * stream write.
 */
package cc.dormerex.lib_utils.image;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_utils.permisson.PermissionLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

/**
 * Saves bitmaps into the device gallery. Below API 29, storage permission is requested on the
 * first save made through this instance.
 */
public class ImageFile {

    private boolean isGranted = false;

    /**
     * Bound to the activity given to the constructor, not to the activity passed to each save
     * call.
     */
    private PermissionLauncher permissionLauncher;

    public ImageFile(AppCompatActivity activity) {
        permissionLauncher = new PermissionLauncher(activity);
    }

    public interface OnAddImageListener {
        void onSuccess();

        void onFail();
    }

    public void addImageToGallery(final AppCompatActivity appCompatActivity, String base64Data, OnAddImageListener onAddImageListener) {
        // A null string fails at once, without asking for permission; every path expects a
        // non-null listener.
        if (base64Data == null) {
            onAddImageListener.onFail();
            return;
        }
        Bitmap bitmap = ImageHelper.base64ToBitmap(base64Data);
        addImageToGallery(appCompatActivity, bitmap, onAddImageListener);
    }

    public void addImageToGallery(final AppCompatActivity appCompatActivity, String base64Data, String picName, OnAddImageListener onAddImageListener) {
        if (base64Data == null) {
            onAddImageListener.onFail();
            return;
        }
        Bitmap bitmap = ImageHelper.base64ToBitmap(base64Data);
        addImageToGallery(appCompatActivity, bitmap, picName, onAddImageListener);
    }

    public void addImageToGallery(final AppCompatActivity appCompatActivity, final Bitmap bitmap, OnAddImageListener onAddImageListener) {
        // Names look like IMG_<millis>_<0..99>.jpeg: a time of 1234 ms and a draw of 7 give
        // IMG_1234_7.jpeg. Two saves in the same millisecond pick the same name one time in a
        // hundred.
        String picName = "IMG_" + new Date().getTime() + "_" + new Random().nextInt(100) + ".jpeg";
        addImageToGallery(appCompatActivity, bitmap, picName, onAddImageListener);
    }

    /**
     * bitmap保存到图库
     *
     * @param appCompatActivity activity
     * @param bitmap            要保存的bitmap
     * @param picName           保存的文件名
     * @param onAddImageListener 监听器
     */
    public void addImageToGallery(final AppCompatActivity appCompatActivity, final Bitmap bitmap, String picName, OnAddImageListener onAddImageListener) {
        // isGranted is held only in memory on this instance. If permission is refused, the
        // listener gets onFail. From API 29 the MediaStore path needs no storage permission.
        if (isGranted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            onGrantedPermission(appCompatActivity, bitmap, picName, onAddImageListener);
        } else {
            permissionLauncher
                    .setPermissionTips("读写设备上的照片及文件", "保存图片")
                    .requestPermission(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            new PermissionLauncher.OnPermissionResult() {
                                @Override
                                public void onSuccess() {
                                    // Set before saving, so later saves on this instance skip the
                                    // request.
                                    isGranted = true;
                                    onGrantedPermission(appCompatActivity, bitmap, picName, onAddImageListener);
                                }

                                @Override
                                public boolean onFail() {
                                    onAddImageListener.onFail();
                                    return false;
                                }
                            });
        }
    }

    private void onGrantedPermission(AppCompatActivity appCompatActivity, Bitmap bitmap, String picName, OnAddImageListener onAddImageListener) {
        if (_addImage(appCompatActivity, bitmap, picName)) {
            onAddImageListener.onSuccess();
        } else {
            onAddImageListener.onFail();
        }
    }

    private boolean _addImage(AppCompatActivity appCompatActivity, Bitmap bitmap, String picName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //sdk >= 29
            return _addImageQ(appCompatActivity, bitmap, picName);
        } else {
            //sdk < 29
            return _addImageP(appCompatActivity, bitmap, picName);
        }
    }

    /**
     * sdk < 29，添加图片到图库
     *
     * @param appCompatActivity activity
     * @param bitmap            bitmap
     * @param picName           图片名
     * @return false表示失败，true表示成功
     */
    private boolean _addImageP(AppCompatActivity appCompatActivity, Bitmap bitmap, String picName) {
        String path;
        String phoneBrand = android.os.Build.BRAND;
        // Two brand checks choose DCIM/Camera; the first is case-sensitive and the second ignores
        // case. Every other brand writes straight into DCIM.
        if (phoneBrand.equals("xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
        } else if (phoneBrand.equalsIgnoreCase("Huawei")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + picName;
        }
        File tempFile = new File(path);
        // A file with the same name is removed first so the new JPEG replaces it. The delete
        // result is not checked, and opening the stream truncates the file in any case.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        try (FileOutputStream foutput = new FileOutputStream(tempFile)) {
            // Quality is 90 here, against 100 on API 29 and up. A false compress returns false
            // without inserting or broadcasting.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, foutput)) {
                foutput.flush();
                // The bitmap is recycled after a successful write, so callers must not draw or
                // reuse it after a successful save; the API 29 path does the same.
                bitmap.recycle();
                // The URI returned by insertImage is not checked, so the outcome depends only on
                // the compress result.
                android.provider.MediaStore.Images.Media.insertImage(appCompatActivity.getContentResolver(), tempFile.getAbsolutePath(), picName, null);
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        appCompatActivity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + path)));
        return true;
    }

    /**
     * sdk >= 29，添加图片到图库
     *
     * @param appCompatActivity activity
     * @param bitmap            bitmap
     * @param picName           图片名
     * @return false表示失败，true表示成功
     */
    private boolean _addImageQ(AppCompatActivity appCompatActivity, Bitmap bitmap, String picName) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, picName);

            // Places the image directly under DCIM, like the default branch of the older path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");

            // insert gives null on failure, which skips the write and reaches return false with
            // nothing to delete.
            uri = appCompatActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try (OutputStream outputStream = appCompatActivity.getContentResolver().openOutputStream(uri)) {
                    // A null stream or a false compress leaves the try without returning and falls
                    // through to the cleanup below.
                    if (outputStream != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        outputStream.flush();
                        bitmap.recycle();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by insert or openOutputStream, continues to the
            // cleanup rather than propagating.
            e.printStackTrace();
        }
        // An entry whose image could not be written is removed again.
        if (uri != null) {
            appCompatActivity.getContentResolver().delete(uri, null, null);
        }
        return false;
    }
}
