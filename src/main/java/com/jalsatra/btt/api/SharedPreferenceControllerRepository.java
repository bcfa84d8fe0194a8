/*
 * Read-only ControllerRepository of DIGController objects backed by SharedPreferences. getAll
 * parses the comma-separated list under "connection_history", where each entry is
 * "serial:lastConnectedMillis". It loads each controller through get and stamps it with its
 * last-connected time. set, remove and clear always throw UnsupportedOperationException.
 */
package com.jalsatra.btt.api;

import android.content.SharedPreferences;

import com.jalsatra.btt.api.highlevel.DIGController;

import java.util.ArrayList;
import java.util.Collection;

public class SharedPreferenceControllerRepository implements ControllerRepository<DIGController>
{
    private final SharedPreferences mSharedPreferences;

    private static final String KEY_CONTROLLERS_CSV = "connection_history";
    private static final int INDEX_SERIAL_NUMBER = 0;
    private static final int INDEX_LAST_CONNECTED_MILLIS = 1;

    public SharedPreferenceControllerRepository(SharedPreferences sharedPreferences)
    {
        this.mSharedPreferences = sharedPreferences;
    }

    @Override
    public DIGController get(long serialNumber)
    {
        // May return null, and getAll skips such serials.
        return DIGController.load(serialNumber);
    }

    @Override
    public Collection<DIGController> getAll()
    {
        Collection<DIGController> controllers = new ArrayList<>();
        String controllersStr = mSharedPreferences.getString(KEY_CONTROLLERS_CSV, "");
        // "42:5000,77:9000" yields two entries. An empty stored string yields one empty entry,
        // which the length check drops.
        String[] controllerArray = controllersStr.split(",");
        for (int i = 0; i < controllerArray.length; i ++)
        {
            String[] args = controllerArray[i].split(":");
            if (args.length == 2)
            {
                // Entries whose parts are not numeric throw NumberFormatException out of getAll.
                long serialNumber = Long.parseLong(args[INDEX_SERIAL_NUMBER]);
                long lastConnected = Long.parseLong(args[INDEX_LAST_CONNECTED_MILLIS]);

                DIGController controller = get(serialNumber);
                if (controller != null)
                {
                    controller.setLastConnected(lastConnected);
                    controllers.add(controller);
                }
            }
        }

        return controllers;
    }

    @Override
    public void set(DIGController controller)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(long serialNumber)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

}
