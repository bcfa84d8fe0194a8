/*
 * Adds a demo controller to the stored controllers. Id 0 always yields a new DIGDemoController,
 * and getAll appends one to the collection returned by the parent repository.
 */
package com.jalsatra.btt.api;

import android.content.SharedPreferences;

import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGDemoController;

import java.util.Collection;

public class DemoControllerRepository extends SharedPreferenceControllerRepository {
    public DemoControllerRepository(SharedPreferences preferences) {
        super(preferences);
    }

    @Override
    public DIGController get(long id) {
        if (id == 0) {
            return new DIGDemoController();
        } else {
            return super.get(id);
        }
    }

    @Override
    public Collection<DIGController> getAll() {
        Collection<DIGController> result = super.getAll();
        // Each get(0) call builds a fresh demo, and its last-connected time is set to now before
        // it is added. The parent's collection must accept add.
        DIGController demo = get(0);
        demo.setLastConnected(System.currentTimeMillis());
        result.add(demo);
        return result;
    }
}
