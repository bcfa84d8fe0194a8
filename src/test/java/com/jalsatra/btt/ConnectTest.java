package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.TabsFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

public class ConnectTest extends AppTest {
    @Test
    public void tappingAControllerShowsItsHome() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.name = "Back Garden";
        connect(controller);
        assertTrue(shown() instanceof TabsFragment);
        assertEquals(DIGSDK.STATUS_CONNECTED, DIGSDK.getConnectionStatus());
        assertEquals("Back Garden", text(R.id.controllerName));
        System.out.println(text(R.id.controllerDetails));
    }
}
