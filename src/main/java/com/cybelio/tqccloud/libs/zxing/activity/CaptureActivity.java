/*
 * Scans a QR code from the live camera preview and returns the decoded text to the caller as an
 * activity result. The camera opens only while the preview surface exists and the activity is in
 * the foreground. surfaceCreated and onResume both call openCamera, which returns early if a
 * camera is already open, and onPause or surfaceDestroyed close it. Frames arrive one at a time
 * through a one-shot preview callback. Each frame is decoded, and if no code is found the callback
 * is armed again for the next frame. Success, the back key and a camera error all finish with
 * RESULT_CODE_QR_SCAN, and only success carries an Intent.
 */
package com.cybelio.tqccloud.libs.zxing.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.utils.CV;
import com.cybelio.tqccloud.utils.Logger;

import java.util.List;

/**
 * 二维码扫描：相机预览帧逐帧解码，解出的文字通过qr_scan_result返回
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder surfaceHolder;
    /**
     * Set by the surface callbacks, so onResume can reopen the camera when the surface outlived a
     * pause.
     */
    private boolean hasSurface = false;
    private Camera camera;
    /**
     * Size of the frames handed to onPreviewFrame; it is read once per open and used to read each
     * byte array.
     */
    private Camera.Size previewSize;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_capture);
        // Defaults to TIPTYPE_DEVICE; only TIPTYPE_SCOREACCOUNT switches the tip to the wallet
        // text.
        int tipType = getIntent().getIntExtra(CV.TIPTYPE, CV.TIPTYPE_DEVICE);
        ((TextView) findViewById(R.id.capture_tip)).setText(tipType == CV.TIPTYPE_SCOREACCOUNT
                ? R.string.capture_tip_wallet : R.string.capture_tip_device);
        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void onBackPressed() {
        setResult(CV.RESULT_CODE_QR_SCAN);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    private void openCamera() {
        // Guards against a second open, because surfaceCreated and onResume can both run in the
        // same foreground session.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview for portrait; the frame bytes passed to
            // onPreviewFrame keep the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Must be set before the callback is armed, since onPreviewFrame dereferences it.
            previewSize = parameters.getPreviewSize();
            camera.startPreview();
            // One-shot, so each delivery is a single frame and the callback must be armed again
            // for the next.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // 没有相机或相机被占用
            Logger.d("打开相机失败：" + e.toString());
            // Releases whatever was opened before the failure, so the camera is not left held.
            closeCamera();
            setResult(CV.RESULT_CODE_QR_SCAN);
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulled so that a later openCamera, for example after resume, opens the camera again.
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        String text = decode(data, previewSize.width, previewSize.height);
        if (text == null) {
            // No code in this frame, so the callback is armed again for the next one.
            camera.setOneShotPreviewCallback(this);
            return;
        }
        Logger.d("扫描结果 === " + text);
        Intent intent = new Intent();
        intent.putExtra(CV.INTENT_EXTRA_KEY_QR_SCAN, text);
        // The caller tells success from cancel by whether this Intent is present.
        setResult(CV.RESULT_CODE_QR_SCAN, intent);
        finish();
    }

    /**
     * 解码一帧NV21预览数据，没有二维码时返回null
     */
    private String decode(byte[] data, int width, int height) {
        // NV21 stores the luminance plane first, so the whole width×height frame is read as grey
        // values, cropped at 0,0 to full size and not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A ReaderException means no QR code was found or it failed to decode, and the frame
            // is treated as empty.
            return null;
        }
    }
}
