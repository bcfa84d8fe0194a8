package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureTest extends AppTest {
    /*
     * Job 16 has a class of its own (HomeWhileTakingPictureTest): FileProvider caches each
     * authority's roots in a static map, and each Robolectric test has its own external files dir.
     */
    @Before
    public void fileProvider() {
        // Declared in the manifest; Robolectric leaves creating it to the test (Picasso reads through it).
        Robolectric.buildContentProvider(FileProvider.class).create();
    }

    @Test
    public void thePictureTheCameraTakesShowsInTheDeviceInfo() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        connect(controller);
        click(R.id.bottom_tab_controller_settings);
        assertNull(deviceImage().getDrawable());

        click(R.id.controller_settings_list_options_set_picture);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File picture = fileOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals("device_1001.jpg", picture.getName());

        activityController.pause().stop();
        takePicture(picture);
        activityController.restart().resume();
        idle();
        assertFalse(activity.isTakingPicture);
        // Picasso decodes on its own threads and batches its results for 200 ms of looper time.
        for (int i = 0; i < 50 && !(deviceImage().getDrawable() instanceof BitmapDrawable); i++) {
            sleep(50);
            idleFor(250);
        }
        // the 8-pixel picture, resized by DeviceInfoView
        assertEquals(150, ((BitmapDrawable) deviceImage().getDrawable()).getBitmap().getWidth());

        // Back from the camera the home watcher is stopped: Home leaves the controller connected
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idleFor(1000);
        assertTrue(controller.isConnected());

        // Without external storage (getExternalFilesDir gives null) Set Picture opens no camera
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        click(R.id.controller_settings_list_options_set_picture);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isTakingPicture);
    }

    private ImageView deviceImage() {
        return activity.findViewById(R.id.device_info).findViewById(R.id.device_image);
    }

    /** The file behind the FileProvider's content URI: its "pictures" root is getExternalFilesDir(Pictures). */
    private File fileOf(Uri uri) {
        assertEquals("content://com.jalsatra.btt.fileprovider/pictures/" + uri.getLastPathSegment(), uri.toString());
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
    }

    /** The camera app's part: a small JPEG into EXTRA_OUTPUT. */
    private static void takePicture(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
