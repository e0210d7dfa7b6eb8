/*
 * Lets the user get a picture from the camera or the gallery and reports it as a local file path.
 * show stores the caller's type and opens a three-item dialog. The camera path makes sure of
 * permission and writes into a file exposed through a FileProvider; the gallery path starts
 * ACTION_PICK. The host activity must forward onActivityResult to onActivityResulted, which turns
 * the result into a path and passes it with the stored type to the listener. Being a singleton, it
 * holds one listener, one type and one pending camera file, so a second show before the first
 * result replaces them.
 */
package com.prinedex.intelligentdoorlock.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ToastUtils;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 选择图片：拍照或从相册选择，结果以文件路径回调
 * 调用方需在 onActivityResult 中转交 onActivityResulted
 */
public class PhotoPopupManager {

    /**
     * Must equal the authority of a FileProvider declared for the app, or getUriForFile throws.
     */
    public static final String AUTHORITY = "com.prinedex.intelligentdoorlock.fileprovider";
    /**
     * These request codes let onActivityResulted tell camera results from gallery results and
     * ignore all others.
     */
    private static final int REQUEST_CAMERA = 201;
    private static final int REQUEST_ALBUM = 202;

    private static final PhotoPopupManager instance = new PhotoPopupManager();

    private OnPhotoSelectedListener listener;
    /**
     * type and cameraFile carry state from show until the matching result arrives.
     */
    private int type;
    private File cameraFile;

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(String path, int type);
    }

    private PhotoPopupManager() {
    }

    public static PhotoPopupManager getInstance() {
        return instance;
    }

    public void setOnPhotoSelectedListener(OnPhotoSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 弹出选择框
     *
     * @param type 回调时原样返回
     */
    public void show(final Activity activity, int type) {
        this.type = type;
        String[] items = {"拍照", "从相册选择", "取消"};
        new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the item index: 0 camera, 1 gallery; 2 (cancel) only dismisses
                        // the dialog.
                        if (which == 0) {
                            takePhoto(activity);
                        } else if (which == 1) {
                            pickFromAlbum(activity);
                        }
                    }
                })
                .show();
    }

    private void takePhoto(final Activity activity) {
        // If permission is already granted the camera opens at once; otherwise XXPermissions asks,
        // and the camera opens only in hasPermission.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera(activity);
            return;
        }
        XXPermissions.with(activity).permission(Manifest.permission.CAMERA).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                startCamera(activity);
            }

            @Override
            public void noPermission(List<String> denied, boolean quick) {
                ToastUtils.showShort("请打开相机权限");
            }
        });
    }

    private void startCamera(Activity activity) {
        // getExternalFilesDir returns null when shared storage is unavailable, so an images folder
        // in the internal cache is used instead.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getCacheDir(), "images");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A timestamped name gives each shot its own file. The field is kept because the camera
        // writes to EXTRA_OUTPUT and its result carries no path.
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app access to the content URI so it can write the picture into
        // cameraFile.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // Thrown when no installed app handles the intent; a toast replaces the crash.
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShort("未找到相机");
        }
    }

    private void pickFromAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_ALBUM);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShort("未找到相册");
        }
    }

    /**
     * 处理拍照、相册返回结果，得到图片文件路径后回调
     */
    public void onActivityResulted(Activity activity, int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results end here with no toast and no callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == REQUEST_CAMERA) {
            // The file is only written by the camera app, so a missing file means nothing was
            // saved.
            if (cameraFile != null && cameraFile.exists()) {
                path = cameraFile.getAbsolutePath();
            }
        } else if (requestCode == REQUEST_ALBUM) {
            if (data != null && data.getData() != null) {
                // The gallery returns a content URI, not a file path, so the image is copied into
                // the cache to get one.
                path = copyToCache(activity, data.getData());
            }
        } else {
            return;
        }
        // Any failure above (no file, no URI, failed copy) shows a single toast and skips the
        // listener.
        if (path == null) {
            ToastUtils.showShort("获取图片失败");
            return;
        }
        if (listener != null) {
            listener.onPhotoSelected(path, type);
        }
    }

    private String copyToCache(Activity activity, Uri uri) {
        // try-with-resources closes both streams on every path, including the early null return.
        File file = new File(activity.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e("zt", "读取相册图片失败", e);
            return null;
        }
    }
}
