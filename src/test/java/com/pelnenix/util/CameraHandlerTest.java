/*
 * Drives CameraHandler under Robolectric along three paths: a granted permission request that
 * yields a chooser offering a gallery pick and a camera capture, a denied request, and results
 * coming back from the gallery, with a wrong request code or cancelled. Each test builds a fresh
 * PickerActivity that forwards permission results to its PermissionManager, and a fake camera app
 * is registered so capture intents resolve. Images are written as 40x20 JPEGs tagged with a
 * quarter turn, and each returned image is checked to have that turn applied to its pixels.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.db.ProvidersTest;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {
    /**
     * Order matters: the denied test compares the requested permissions to this array element by
     * element, and its grant results line up with it, so camera is granted and storage denied.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * An app activity, as the app's screens are: it asks through its PermissionManager.
     */
    public static class PickerActivity extends FragmentActivity implements ManagedPermissionActivity {
        private final PermissionManager permissionManager = new PermissionManager(this);

        @Override
        public PermissionManager getPermissionManager() {
            return permissionManager;
        }

        /**
         * Passes results on after the framework's own handling; without the second call the
         * manager never learns the outcome and the denied test's listener is never called.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private PickerActivity activity;
    /**
     * Collects every intent the open-camera listener receives, a null included, so tests can count
     * calls as well as inspect them.
     */
    private final List<Intent> resolved = new ArrayList<>();
    /**
     * Holds the last array the result listener received; tests preset it so a call passing null
     * can be told from no call.
     */
    private Uri[] picked;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Run before the activity is built so a provider cached by an earlier test does not carry
        // into this one.
        ProvidersTest.clearFileProviderCache();
        activity = Robolectric.buildActivity(PickerActivity.class).setup().get();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a fake camera app for the capture action; without it the chooser has no
        // capture intent, as the last step of the first test shows by removing it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * A 40x20 JPEG whose EXIF orientation says to turn it a quarter.
     */
    private static void writeTurnedJpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The tag is written after the pixels, so the file stays 40 wide and 20 high and only the
        // tag asks for the turn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    private static void assertTurned(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions: a 40x20 image turned a quarter decodes as 20 wide and 40
        // high, so these asserts fail if only the tag was left set.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        assertEquals(20, options.outWidth);
        assertEquals(40, options.outHeight);
    }

    @Test
    public void aGrantedRequestGivesTheChooserAndTheCameraPhotoComesBackUpright() throws IOException {
        // With both permissions granted up front, openCamera calls the listener at once with the
        // chooser instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        CameraHandler.openCamera(activity, resolved::add);

        Intent chooser = resolved.get(0);
        assertEquals(activity.getString(R.string.universal_choose_photo), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://com.pelnenix.appA359TZk4wL.image.provider/pictures/JPEG_"));

        // Acts as the camera app: the file named by the output URI's last segment in the external
        // Pictures folder is filled with a turned JPEG.
        File photo = new File(activity.getExternalFilesDir("Pictures"), output.getLastPathSegment());
        writeTurnedJpeg(photo);
        // Request code 100 with null data is taken as the camera result, so the handler reads the
        // file the capture wrote, turns it, and returns a file URI to it.
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, null, uris -> picked = uris));
        assertEquals(Uri.fromFile(photo), picked[0]);
        assertTurned(picked[0]);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        // getImage with null data resolves to the same capture file.
        assertEquals(photo.getPath(), CameraHandler.getImage(activity, Activity.RESULT_OK, null).getPath());

        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        // Once no app answers the capture action, the chooser is still built, with an empty
        // initial-intents array.
        assertEquals(0, CameraHandler.createFileChooserIntent(activity).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void aDeniedRequestGivesTheListenerNull() {
        // Nothing is granted here, so the call asks for both permissions and holds the listener
        // back.
        CameraHandler.openCamera(activity, resolved::add);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(resolved.isEmpty());

        // One denial is enough: the listener is called exactly once, with null instead of a
        // chooser.
        activity.onRequestPermissionsResult(34, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, resolved.size());
        assertNull(resolved.get(0));
    }

    @Test
    public void aGalleryImageComesBackUprightAndACancelGivesNull() throws IOException {
        File image = new File(activity.getFilesDir(), "gallery.jpg");
        writeTurnedJpeg(image);
        Intent data = new Intent().setData(Uri.fromFile(image));

        // With data set, the handler uses the returned URI rather than a capture file and turns
        // that image in place.
        CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, data, uris -> picked = uris);
        assertEquals(Uri.fromFile(image), picked[0]);
        assertTurned(picked[0]);

        // A different request code still calls the listener, with null; picked was non-null
        // before, so the assert shows the call happened.
        CameraHandler.handleFileChooserActivityResult(activity, 7, Activity.RESULT_OK, data, uris -> picked = uris);
        assertNull(picked);
        // Preset to a non-null value so the cancel case below proves a call with null rather than
        // no call.
        picked = new Uri[0];
        CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_CANCELED, data, uris -> picked = uris);
        assertNull(picked);
    }
}
