package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import com.jalsatra.btt.fragment.ControllersFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

/** Job 16, in a class of its own (see PictureTest). */
public class HomeWhileTakingPictureTest extends AppTest {
    @Test
    public void homePressedWhileTheCameraIsOpenDisconnects() {
        ControllerStandIn controller = new ControllerStandIn();
        connect(controller);
        click(R.id.device_image); // Home's device image, while connected
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        activityController.pause().stop(); // the camera is in front
        // What Android broadcasts when Home is pressed
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idleFor(1000);
        assertFalse(controller.isConnected());

        activityController.restart().resume();
        idle();
        assertTrue(shown() instanceof ControllersFragment);
        assertEquals(app.getString(R.string.disconnected), text(R.id.scanning_status_text));
    }
}
