/*
 * Opens the default camera onto a SurfaceView, passes each preview frame to a ZXing reader limited
 * to QR codes, and on the first decoded frame returns its text to the caller and finishes. The
 * camera is opened from onResume when the permission is already held, or from the permission
 * callback once it is granted. It is released in onPause and after a successful scan. Preview
 * starts only when the camera is open and the surface exists, so openCamera and surfaceCreated
 * both try it and whichever runs second succeeds. The scanned flag stops further decoding and any
 * reopening once a result has been delivered.
 */
package com.prinedex.intelligentdoorlock.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 *Describe:扫描二维码,结果以 RESULT_OK 和 extra "content" 返回
 */
public class ScanQRcodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder holder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview does nothing while it is
     * false.
     */
    private boolean surfaceReady;
    private Camera camera;
    /**
     * Becomes true on the first decoded code and never resets, so later frames are ignored and
     * openCamera will not reopen the camera, for example when onResume runs again before finish
     * completes.
     */
    private boolean scanned;
    /**
     * One reader reused for every frame; init sets its hints before the camera can deliver any
     * frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected int getResourcesId() {
        return R.layout.activity_scan_qrcode;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the formats to QR_CODE means other barcode types in view are not decoded.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        SurfaceView surfaceView = findViewById(R.id.surface_view);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Asks only when the permission is missing; when it is already held nothing happens here
        // and onResume opens the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            XXPermissions.with(this).permission(Manifest.permission.CAMERA).request(new OnPermission() {
                @Override
                public void hasPermission(List<String> granted, boolean isAll) {
                    // Runs on grant; the guard in openCamera makes this harmless if onResume has
                    // already opened the camera.
                    openCamera();
                }

                @Override
                public void noPermission(List<String> denied, boolean quick) {
                    ToastUtils.showShort("请打开相机权限");
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while the screen is in the background; onResume reopens it.
        releaseCamera();
    }

    private void openCamera() {
        // Returns when a camera is already held, so the calls from onResume and from the
        // permission callback open it only once, and also after a scan, so a result is never
        // followed by a new preview.
        if (camera != null || scanned) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates only the on-screen preview for portrait display; the frame bytes given to
            // onPreviewFrame keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            startPreview();
        } catch (Exception e) {
            Log.e("zt", "打开相机失败", e);
            ToastUtils.showShort("打开相机失败");
            // Drops a partly set-up camera so that camera is null again and a later onResume can
            // retry.
            releaseCamera();
        }
    }

    private void startPreview() {
        // Called from openCamera and from surfaceCreated; it returns until both the camera and the
        // surface are ready.
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("zt", "相机预览失败", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame reaches onPreviewFrame while the camera
            // is being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 每一帧预览(NV21)取亮度平面识别二维码,识别成功即返回结果
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Reads the first width*height bytes of the NV21 frame as the luminance plane and ignores
        // the chroma bytes after it; for a 240x240 preview that is bytes 0 to 57599 of an
        // 86400-byte frame. The final false means the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A frame with no readable code is skipped quietly, and the next frame is tried.
            return;
        } finally {
            // Runs on both success and failure, so state kept by decodeWithState does not carry
            // over into the next frame.
            reader.reset();
        }
        // Set before the camera is released and the screen finishes, so any later frame or
        // onResume does nothing.
        scanned = true;
        Log.e("zt", "扫描结果==>" + result.getText());
        releaseCamera();
        Intent intent = new Intent();
        // The caller reads the decoded text from the content extra.
        intent.putExtra("content", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is left running here; preview is restarted only by the next surfaceCreated.
        surfaceReady = false;
    }
}
