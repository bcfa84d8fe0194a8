/*
 * A controller built on a demo device record, keeping the base constructor's default records.
 */
package com.jalsatra.btt.api.highlevel;

import com.jalsatra.btt.api.BOHE_Device;

public class DIGDemoController extends DIGController
{
    public DIGDemoController()
    {
        super( new DIGDevice(BOHE_Device.createDemoDevice()));
    }
}
