/*
 * Lets the user pick or take a photo. openCamera asks for camera and storage permission, then
 * hands the listener a chooser that offers the content picker and, when a camera app exists, a
 * capture intent writing to a new file from createImageFile. That file's path is kept in the
 * static cameraFilePath, shared across calls, so the result handlers can find the photo when the
 * returned Intent carries no data. handleFileChooserActivityResult and getImage read the result
 * back; the first passes the file through BitmapTransformer and hands a Uri array to a
 * ValueCallback.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHandler {
    /**
     * Set by createImageFile and read by handleActivityResult. Being a single static field, it
     * tracks only one pending capture at a time, and it is cleared once a result carries its own
     * data URI.
     */
    private static String cameraFilePath;

    protected static File createImageFile() throws IOException {
        // The prefix takes the form "JPEG_<yyyyMMdd>_<HHmmss>_", and createTempFile adds a unique
        // part before ".jpg", so two captures in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + '_';
        // getExternalFilesDir can return null; createTempFile then falls back to the default
        // temporary directory.
        File storageDir = ApplicationDelegate.getContext().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        if (storageDir != null && !storageDir.exists()) {
            // mkdir creates only the last directory level. If it fails, null is returned, and
            // createTakePictureIntent then leaves out the camera option.
            if (!storageDir.mkdir()) {
                return null;
            }
        }
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        cameraFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    public static void openCamera(
            @Nullable Activity activity,
            @NonNull final CameraIntentListener intentListener
    ) {
        // Without a ManagedPermissionActivity the method returns at once and the listener is never
        // called.
        if (!(activity instanceof ManagedPermissionActivity)) {
            return;
        }
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        ((ManagedPermissionActivity)activity).getPermissionManager().requestPermissions(
                34,
                permissions,
                new PermissionDelegate(activity, permissions) {
                    @Override
                    public void onPermissionGranted() {
                        // The listener gets the chooser even when it lacks a camera entry, because
                        // no capture app or no file was available.
                        Intent intent = createFileChooserIntent(
                                ApplicationDelegate.getContext());
                        intentListener.onIntentResolved(intent);
                    }

                    @Override
                    public void onPermissionDenied() {
                        super.onPermissionDenied();
                        // A denial still resolves the listener, with null, so a caller waiting on
                        // it always gets an answer.
                        intentListener.onIntentResolved(null);
                    }
                },
                null
        );
    }

    protected static Intent createTakePictureIntent(Context context) {
        if (context == null) {
            return null;
        }

        Intent picIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no app to handle capture, no file is created and null is returned.
        if (picIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        File picFile;
        try {
            picFile = createImageFile();
        } catch (IOException e) {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", e);
            return null;
        }
        if (picFile != null) {
            // The file is shared as a FileProvider content URI; the ClipData copy and the grant
            // flags let the camera app write to it.
            Uri picUri = FileProvider.getUriForFile(
                    context,
                    "com.pelnenix.appA359TZk4wL.image.provider",
                    picFile
            );
            picIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
            picIntent.setClipData(ClipData.newRawUri("", picUri));
            picIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return picIntent;
        } else {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());
            return null;
        }
    }

    public static Intent createFileChooserIntent(Context context) {
        // The camera intent can be null, and the initial-intents array is then left empty.
        Intent takePictureIntent = createTakePictureIntent(context);
        return Intent.createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent == null ? new Intent[0] : new Intent[]{takePictureIntent});
    }

    private static Intent createOpenableIntent() {
        // EXTRA_LOCAL_ONLY limits the picker to content already on the device.
        return new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .setType("image/*");
    }

    public static Bitmap openCameraFileAsBitmap(Uri photoUri) {
        if (photoUri != null) {
            // Only the URI's path is passed on, and a null URI gives null.
            return BitmapTransformer.getSizedBitmap(photoUri.getPath());
        } else {
            return null;
        }
    }

    private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        Uri result = data == null ? null : data.getData();
        if (result == null && cameraFilePath != null) {
            result = Uri.parse(cameraFilePath);
            File cameraFile = new File(cameraFilePath);

            if (cameraFile.exists()) {
                result = Uri.fromFile(cameraFile);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                context.sendBroadcast(mediaScanIntent);
            }
            return result;
        }
        cameraFilePath = null;
        return result;
    }


    public static boolean handleFileChooserActivityResult(
            FragmentActivity activity,
            int actionCode,
            int resultCode,
            Intent data,
            ValueCallback<Uri[]> valueCallback
    ) {
        Uri results = null;
        // Any result that is not OK answers the callback with null and reports the result as
        // handled.
        if (resultCode != Activity.RESULT_OK) {
            if(valueCallback != null) {
                valueCallback.onReceiveValue(null);
            }
            return true;
        }
        // With no callback, an OK result is reported as unhandled.
        if (valueCallback == null) {
            return false;
        }

        switch (actionCode) {
            // Only action code 100 yields a URI; other codes answer the callback with null.
            case 100:
                results = handleActivityResult(activity, resultCode, data);
                if (results != null) {
                    BitmapTransformer.normalizeImageRotation(
                            results.getPath(),
                            2048,
                            1536
                    );
                }
                break;
            default:
                break;
        }
        // The callback receives a one-element array, or null when no image was found.
        valueCallback.onReceiveValue(
                results != null ? new Uri[]{results} : null
        );
        return true;
    }

    public interface CameraIntentListener {
        void onIntentResolved(@Nullable Intent cameraIntent);
    }

    public static Uri getImage(@NonNull Context context, int resultCode, Intent data) {
        Uri fileUri;
        if (data != null && data.getData() != null) {
            cameraFilePath = null;
            fileUri = Uri.parse(BitmapTransformer.getPathForGalleryImage(
                    context,
                    data.getData()
            ));
        } else {
            fileUri = CameraHandler.stripFileProtocol(CameraHandler.handleActivityResult(context, resultCode, data));
        }

        return fileUri;

    }

    protected static Uri stripFileProtocol(Uri photoUri) {
        if (photoUri != null && "file".equals(photoUri.getScheme())) {
            photoUri = new Uri.Builder().path(
                    photoUri.toString().replace("file://", "")
            ).build();
        }
        return photoUri;
    }
}
