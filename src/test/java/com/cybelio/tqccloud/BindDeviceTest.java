/*
 * Exercises the whole device-binding flow under Robolectric. A test opens the QR scanner from the
 * TQC tab or from the bind screen and checks the request intent. It then either feeds camera
 * frames into the capture screen or hands a scan result straight back. The caller's result is
 * delivered by hand through receiveResult with code 161. The test then waits for the Wi-Fi setup
 * screen to start with the Bluetooth address the server returned for that code. A scanner closed
 * without a code must end in the scan tip toast instead.
 */
package com.cybelio.tqccloud;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cybelio.tqccloud.libs.zxing.activity.CaptureActivity;
import com.cybelio.tqccloud.ui.activity.BindActivity;
import com.cybelio.tqccloud.ui.activity.MainActivity;
import com.cybelio.tqccloud.ui.activity.NetWorkSetActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a new device: scan its QR code, decodeBlu, bindDevice, then the Wi-Fi setup screen. */
public class BindDeviceTest extends AppTest {

    /** A camera preview frame (NV21) showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The matrix is requested as height by height, so the code fills the full frame height and
        // is centred horizontally below.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 holds a full-size Y plane followed by interleaved V/U samples at quarter size,
        // hence width*height*3/2 bytes; for 640x480 that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the V/U half left at 128 gives a grey-scale picture;
        // the luma half is overwritten below anyway.
        Arrays.fill(nv21, (byte) 128);
        // Horizontal offset that centres the code: with width 640 and a 480-wide matrix, left is
        // 80, so columns 80..559 carry the code.
        int left = (width - qr.getWidth()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - left;
                // Pixels outside the matrix's columns, or rows past its height, stay white; only
                // set modules become black.
                boolean black = qx >= 0 && qx < qr.getWidth() && y < qr.getHeight() && qr.get(qx, y);
                // Only the Y plane, the first width*height bytes, is written: 0 is black and 255
                // is white in luma.
                nv21[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }

    /**
     * Builds the result intent the scan caller reads, with the decoded text under qr_scan_result,
     * so a test can return a code without the camera.
     */
    private static Intent result(String qrText) {
        return new Intent().putExtra("qr_scan_result", qrText);
    }

    @Test
    public void bindFromTqcTabByScanningTheDeviceCode() throws Exception {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        // Runs 200 ms of main looper time so the tab fragments exist before the bind button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        click(main, R.id.btn_bind_tqc);
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so later
        // waits see only newer starts.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The same intent is later passed to receiveResult, which finds the request code from it.
        assertEquals(1012, scan.requestCode);
        assertEquals(1000, scan.intent.getIntExtra("tiptype", 0));

        CaptureActivity capture = start(CaptureActivity.class, scan.intent);
        SurfaceView preview = capture.findViewById(R.id.capture_preview);
        // Robolectric creates no real preview surface, so each registered SurfaceHolder callback
        // is told by hand that the surface exists before the camera field is read.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The private camera field is read by reflection so frames go into the camera the screen
        // opened; the preview size sets the NV21 buffer length.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-zero frame holds no code, so the screen must keep scanning.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse("a frame without a code keeps scanning", capture.isFinishing());
        // This frame carries a real QR code, so decoding it should finish the screen with result
        // 161 and the text as the result extra.
        shadowOf(camera).invokePreviewCallback(frame("TQCBLU:698dfacfb24a4b60355670bd", size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(161, shadowOf(capture).getResultCode());
        Intent scanned = shadowOf(capture).getResultIntent();
        assertEquals("TQCBLU:698dfacfb24a4b60355670bd", scanned.getStringExtra("qr_scan_result"));

        // Hands the scan back to the main screen as its result, matched to the original request by
        // scan.intent.
        shadowOf(main).receiveResult(scan.intent, 161, scanned);
        // The bind call answers asynchronously, so the test waits for the setup screen and checks
        // the address the server maps to this code.
        Intent setup = waitForStarted(main, NetWorkSetActivity.class);
        assertEquals("A4:C1:38:00:00:03", setup.getStringExtra("blueToothAddress"));
    }

    @Test
    public void bindFromBindScreenThenHome() throws Exception {
        logIn(PHONE_NO_DEVICE, "Tqc67890");
        BindActivity bind = start(BindActivity.class, null);
        click(bind, R.id.btn_bind_scan);
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // Returns a scanned code directly without the camera; each seeded code maps to its own
        // device address.
        shadowOf(bind).receiveResult(scan.intent, 161, result("TQCBLU:ae58d0a29ccbe9d1433dff3e"));
        Intent setup = waitForStarted(bind, NetWorkSetActivity.class);
        assertEquals("A4:C1:38:00:00:04", setup.getStringExtra("blueToothAddress"));

        // Closing the setup screen with result 0 and no data should take the bind screen on to the
        // main screen and finish it.
        shadowOf(bind).receiveResult(setup, 0, null);
        assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bind.isFinishing());
    }

    @Test
    public void scannerClosedWithoutCodeShowsTheScanTip() throws Exception {
        BindActivity bind = start(BindActivity.class, null);
        click(bind, R.id.btn_bind_scan);
        ShadowActivity.IntentForResult scan = shadowOf(bind).getNextStartedActivityForResult();
        CaptureActivity capture = start(CaptureActivity.class, scan.intent);
        // Backing out sets whatever result code and intent the scanner chooses; they are forwarded
        // unchanged, so the test assumes nothing about their values.
        capture.onBackPressed();
        shadowOf(bind).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        waitForToast(string(R.string.gamecenter_scan_tip));
    }
}
