/*
 * Callbacks that DIG_BLE uses to report connection changes, RSSI, password prompts and decoded
 * controller replies to the app. Replies are decoded before delivery, so implementers receive
 * typed objects or plain numbers rather than raw packets.
 */
package com.jalsatra.btt.api;

public interface DIG_BLE_Delegate
{
    void onConnect(BOHE_Device device);

    void onDiscoveringServices();

    void disconnect(boolean intentional);

    void valves(BOHE_Valves valves);

    void allValves(BOHE_AllValves allValves, int programNumber);

    void generalInfoLoaded(BOHE_GeneralInfo generalInfo);

    void generalInfoUpdated();

    void program(BOHE_Program program);

    void passwordGood();

    void passwordProtected();

    void rssi(int rssi);

    /**
     * The long form comes from status replies of at least nine bytes, the short form from replies
     * of three to eight bytes.
     */
    void statusNotification(int step, int event, int runningValve, int stationTimer, int battery);
    void statusNotification(int runningValve, int battery);

    void scheduledOffTimesUpdated(BOHE_ScheduledOffTime scheduledOffTimes);

    void lastRunInfo(BOHE_RunInfo runInfo);

    void history(BOHE_History history);

    void controllerName(String name);
}
