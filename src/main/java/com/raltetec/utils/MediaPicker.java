/*
 * Gets images from the camera or from a content picker and turns the results into local files in
 * the app's external Pictures directory. The camera path runs takePhotoWithPermission, then
 * onCameraPermissionResult if needed, then dispatchTakePicture. That method creates an empty temp
 * file, records it in photoPath and asks the camera to write there. pickImage clears photoPath and
 * opens a picker. getPickedFiles, called with the result intent, returns the camera file when
 * photoPath is set; otherwise it copies each returned content URI into a fresh temp file.
 * photoPath is the state linking a request to its result.
 */
package com.raltetec.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MediaPicker {

    private Activity activity;
    private String photoPath = null;
    private int photoIndex = 1;

    public MediaPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Streams the content in 1 KB chunks into a new temp file and returns it, or null for a null
     * URI or any open or read failure. It changes photoPath to the copy as a side effect.
     */
    private File copyToFile(Uri content) {
        if (content == null) {
            return null;
        }
        try {
            ContentResolver resolver = activity.getContentResolver();

            // create an empty file
            createImageFile();
            InputStream iStream = resolver.openInputStream(content);
            if (iStream == null) {
                return null;
            }

            FileOutputStream fos = new FileOutputStream(photoPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = iStream.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            iStream.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("MediaPicker", "--->FileNotFoundException=" + e.getMessage());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("MediaPicker", "--->IOException=" + e.getMessage());
            return null;
        }

        return new File(photoPath);
    }

    private void clearPhotoPath() {
        photoPath = null;
    }

    private void dispatchTakePicture() {
        // photoPath is cleared, then set by createImageFile. getPickedFiles then returns this
        // file, since a capture intent given EXTRA_OUTPUT writes there and usually returns no
        // data.
        clearPhotoPath();

        Intent takePictureAction = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photoFile == null) {
            Log.e("MediaPicker", "--->takePicAction photoFile is null");
            return;
        }

        Uri photoURI;

        // Newer platforms get a content URI from the FileProvider instead of a file URI
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            photoURI = FileProvider.getUriForFile(activity, "com.raltetec.app.fileprovider",
                    photoFile);
        } else {
            photoURI = Uri.fromFile(photoFile);
        }
        takePictureAction.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // Request code 4544 identifies this result in the activity's onActivityResult.
        activity.startActivityForResult(takePictureAction, 4544);
    }

    /**
     * Returns null when external storage is unavailable. A failed mkdirs is only logged, and
     * createTempFile then throws IOException. createTempFile adds a unique part after the prefix,
     * so files created within the same second don't collide.
     */
    private File createImageFile() throws IOException {
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (null == storageDir) {
            return null;
        }
        if (!storageDir.exists()) {
            Log.w("MediaPicker", "--->DIRECTORY_PICTURES create");
            if (!storageDir.mkdirs()) {
                Log.e("MediaPicker", "--->DIRECTORY_PICTURES create FAILED");
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_" + photoIndex + "_";
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Sources are tried in this order: the camera file, then a single URI in getData, then
     * EXTRA_STREAM, then ClipData. A failed single copy gives an empty list, while a failed
     * ClipData item is only skipped. When getData is set, ClipData is never read.
     */
    public ArrayList<File> getPickedFiles(Intent data) {
        ArrayList<File> files = new ArrayList<>();
        // The camera app has already written this file, so the intent is not consulted.
        if (photoPath != null) {
            files.add(new File(photoPath));
            return files;
        }
        if (null == data) {
            return files;
        }

        if (data.getData() != null) {
            File f = copyToFile(data.getData());
            if (f == null) return files;
            files.add(f);
        } else {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
                File f = copyToFile((Uri) bundle.get(Intent.EXTRA_STREAM));
                if (f == null) return files;
                files.add(f);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ClipData cd = data.getClipData();
                if (cd != null) {
                    for (int i = 0; i < cd.getItemCount(); i++) {
                        ClipData.Item item = cd.getItemAt(i);
                        File f = copyToFile(item.getUri());
                        if (f != null) {
                            files.add(f);
                        }
                    }
                }
            }
        }

        return files;
    }

    /**
     * Without the camera permission this only requests it with code 4895. The activity must pass
     * the outcome to onCameraPermissionResult for the capture to start.
     */
    public void takePhotoWithPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            // Request permissions
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    4895);
        } else {
            // Go to take pic
            dispatchTakePicture();
        }
    }

    public void onCameraPermissionResult(int requestCode, int[] grantResults) {
        // Only the first result is checked, since CAMERA is the only permission requested.
        if (requestCode == 4895 && (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            dispatchTakePicture();
        }
    }

    public void pickImage() {
        clearPhotoPath();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is offered from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Request code 4545 identifies this result in the activity's onActivityResult.
        activity.startActivityForResult(intent, 4545);
    }
}
