/*
 * Opens the camera once the preview surface exists, gives each preview frame to a ZXing
 * QRCodeReader and, on the first decode, sets the result and finishes. The surface callbacks own
 * the camera: surfaceCreated opens and starts it, and surfaceDestroyed stops frames and releases
 * it. Frames arrive on the main thread, because the camera is opened there, so decoding runs on
 * the UI thread.
 */
package cc.dormerex.lib_qrcode.view;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import cc.dormerex.lib_qrcode.R;

/**
 * 扫码页面: 相机预览, 从预览帧中解析二维码, 以 result_type 1 和 result_string 返回第一个结果.
 * 返回键离开时结果为 RESULT_CANCELED.
 */
public class QrCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_capture_activity);
        SurfaceView preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open takes the first back-facing camera. The preview size read here sizes every
        // frame's luminance source.
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        // Only the on-screen preview turns 90 degrees; the frame data keeps the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The frame callback is removed before release, so no frame reaches a released camera.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //预览帧为NV21格式, 只用其亮度平面
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        // For a 640x480 preview, an NV21 frame has 460800 bytes, and the source reads the first
        // 307200 of them.
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Cleared before finishing, so later frames don't decode again or set a second result.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", text));
            finish();
        } catch (ReaderException e) {
            //这一帧没有二维码, 等下一帧
        }
    }
}
