/*
 * A stand-in for the Bluetooth LE irrigation controller (the device), for the tests and the
 * launcher. It is compiled with the tests, never into the app, and joins the app through
 * Robolectric's Bluetooth shadows: advertise() hands one advertisement to every LeScanCallback
 * the adapter holds, and a GATT connection to its address finds the controller's service. It
 * answers each command written to the command characteristic on the response characteristic,
 * posted to the main looper, and keeps what the set-commands write. Its state is public fields.
 */
package com.jalsatra.btt.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jalsatra.btt.api.BOHE_Program;
import com.jalsatra.btt.api.BOHE_ScheduledOffTime;
import com.jalsatra.btt.api.Constants;
import com.jalsatra.btt.api.DIG_BLE;
import com.jalsatra.btt.api.Helpers;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class ControllerStandIn {
    public static final int NONE = 0xFF; // no valve or program running

    // Advertised: the clock's month counts from 1.
    public String name = "Stand-in";
    public String address = "00:11:22:33:44:55";
    public long serial = 1001;
    public int model = 3; // the app shows a rain sensor for model 3 only
    public int numValves = 4;
    public int battery = 80;
    public int rssi = -60;
    public int year = 2024, month = 6, day = 1, hour = 8, minute = 0, second = 0;
    public boolean clockSet = true; // set by the date and time command too
    public boolean rainSensed;
    public int runningValve = NONE, runningProgram = NONE, runSeconds; // runSeconds: time left

    // General info
    public boolean systemActive = true, masterValveOn, rainSensorOn;
    public int rainDelay;
    public int[] budget = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    public int versionMajor = 1, versionMinor = 2, versionBuild = 3;

    /** CRC32 of the password, as the app sends it (DIG_BLE.p2h); 0 when none is set. */
    public long password;

    public BOHE_Program[] programs = new BOHE_Program[6];
    /** Minutes per program and valve, bit 15 (chained) as the app writes it. */
    public int[][] durations = new int[6][Constants.MAX_VALVES];
    public BOHE_ScheduledOffTime offTimes = BOHE_ScheduledOffTime.newDefaultInstance();
    /** Run minutes per valve and month (January first). */
    public int[][] history = new int[Constants.MAX_VALVES][12];
    public int lastRunValve = NONE, lastRunMinutes;
    /** The last command the app wrote. */
    public byte[] lastCommand;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic response;
    private boolean connected;
    private byte[] nameBuffer;

    public ControllerStandIn() {
        for (int i = 0; i < 6; i++) programs[i] = BOHE_Program.newDefaultInstance(i);
    }

    public void setPassword(String text) { password = new DIG_BLE().p2h(text); }

    public boolean isPassword(String text) { return password == new DIG_BLE().p2h(text); }

    public boolean isConnected() { return connected; }

    /** Delivers one advertisement to every scan callback registered with the adapter now. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[26 + 2 + n.length];
        int flags = statusFlags();
        put(record, 0, 25, 0xFF, 0xCD, 0x06, 1, model);
        System.arraycopy(Helpers.longToBytes(serial), 0, record, 6, 8);
        put(record, 14, flags, flags >> 8, battery, runSeconds, runSeconds >> 8, runSeconds >> 16,
                minute, hour, day, month, year, year >> 8, n.length + 1, 0x09);
        System.arraycopy(n, 0, record, 28, n.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Drops the link the way a controller out of range does: the app sees an unexpected disconnect. */
    public void dropLink() {
        final BluetoothGatt g = gatt;
        // 8: the link's supervision timeout, the status a real drop reports
        handler.post(() -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Pushes a status notification, as the controller does when a run starts or stops. */
    public void sendStatus() { send(status()); }

    private void accept(final BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        final BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constants.BOHE_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Constants.BOHE_COMMAND_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        response = new BluetoothGattCharacteristic(UUID.fromString(Constants.BOHE_NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // the Client Characteristic Configuration Descriptor BleControllerConnection writes
        response.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(response);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(response);
        gatt = g;
        // Sits between the shadow and the app's callback to see the commands written.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                lastCommand = characteristic.getValue();
                app.onCharacteristicWrite(gatt, characteristic, status);
                for (byte[] r : answer(characteristic.getValue())) send(r);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, ControllerStandIn.this.rssi, status);
            }
        });
        handler.post(g::connect); // the shadow's connect() reports STATE_CONNECTED
    }

    private void send(final byte[] value) {
        final BluetoothGatt g = gatt;
        handler.post(() -> {
            if (!connected || g != gatt) return;
            response.setValue(value);
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, response);
        });
    }

    private List<byte[]> answer(byte[] c) {
        List<byte[]> out = new ArrayList<>();
        int cmd = c[0];
        byte[] r;
        switch (cmd) {
            case 0: // get date and time
                out.add(bytes(0, year, year >> 8, month, day, hour, minute, second));
                return out;
            case 1: // set date and time
                year = u(c, 1) | u(c, 2) << 8;
                month = c[3];
                day = c[4];
                hour = c[5];
                minute = c[6];
                second = c[7];
                clockSet = true;
                break;
            case 2: // a program; with more than one valve the load brings all six
                for (int i = 0; i < (numValves == 1 ? 1 : 6); i++) {
                    BOHE_Program p = programs[(c[1] + i) % 6];
                    p.cmd = 2;
                    out.add(p.getBytes());
                }
                return out;
            case 4: // a program's valve durations, eight valves a message; likewise all six
                for (int i = 0; i < (numValves == 1 ? 1 : 6); i++) {
                    int p = (c[1] + i) % 6;
                    for (int v = 0; v < numValves; v += 8) {
                        r = bytes(4, p, v, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        for (int k = 0; k < 8; k++) put(r, 4 + 2 * k, durations[p][v + k], durations[p][v + k] >> 8);
                        out.add(r);
                    }
                }
                return out;
            case 3: // set a program
                programs[c[1]] = new BOHE_Program(c);
                break;
            case 5: // set eight valve durations of a program
                for (int k = 0; k < 8 && c[2] + k < Constants.MAX_VALVES; k++) {
                    durations[c[1]][c[2] + k] = u(c, 4 + 2 * k) | u(c, 5 + 2 * k) << 8;
                }
                break;
            case 6: // the name, in two 18-byte parts
                r = bytes(6, c[1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                byte[] n = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 36);
                System.arraycopy(n, 18 * c[1], r, 2, 18);
                out.add(r);
                return out;
            case 7: // set the name, part 0 then part 1
                if (c[1] == 0) nameBuffer = new byte[36];
                System.arraycopy(c, 2, nameBuffer, 18 * c[1], 18);
                name = new String(nameBuffer, StandardCharsets.UTF_8).trim();
                break;
            case 8: // general info
                r = bytes(8, (systemActive ? 0x80 : 0) | (masterValveOn ? 0x01 : 0) | (rainSensorOn ? 0x02 : 0), rainDelay,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, numValves, versionBuild, versionMinor, versionMajor);
                for (int m = 0; m < 12; m++) r[3 + m] = (byte) budget[m];
                out.add(r);
                return out;
            case 9: // set general info (the valve count stays the controller's)
                systemActive = (c[1] & 0x80) != 0;
                masterValveOn = (c[1] & 0x01) != 0;
                rainSensorOn = (c[1] & 0x02) != 0;
                rainDelay = u(c, 2);
                for (int m = 0; m < 12; m++) budget[m] = u(c, 3 + m);
                break;
            case 10: // history: month, valve, minutes; four records a message
                for (int i = 0; i < numValves * 12; i += 4) {
                    r = new byte[2 + 4 * Math.min(4, numValves * 12 - i)];
                    put(r, 0, 10, (r.length - 2) / 4);
                    for (int k = 0; 2 + 4 * k < r.length; k++) {
                        int v = (i + k) / 12, m = (i + k) % 12;
                        put(r, 2 + 4 * k, m + 1, v, history[v][m], history[v][m] >> 8);
                    }
                    out.add(r);
                }
                return out;
            case 11: // scheduled off times
                offTimes.cmd = 11;
                out.add(offTimes.getBytes());
                return out;
            case 12: // set scheduled off times
                offTimes = new BOHE_ScheduledOffTime(c);
                break;
            case 13: // start a program: its first valve with a duration runs
                runningProgram = c[1];
                runningValve = 0;
                for (int v = numValves - 1; v >= 0; v--) if ((durations[c[1]][v] & 0x7FFF) > 0) runningValve = v;
                runSeconds = (durations[c[1]][runningValve] & 0x7FFF) * 60;
                out.add(bytes(cmd));
                out.add(status());
                return out;
            case 15: // start a valve for minutes
                runningProgram = NONE;
                runningValve = c[1];
                runSeconds = (u(c, 2) | u(c, 3) << 8) * 60;
                out.add(bytes(cmd));
                out.add(status());
                return out;
            case 14: // stop a program
            case 16: // stop a valve
                runningProgram = NONE;
                runningValve = NONE;
                runSeconds = 0;
                out.add(bytes(cmd));
                out.add(status());
                return out;
            case 17: // enter the password
                out.add(bytes(password != 0 && passwordIn(c) != password ? cmd | Constants.COMMAND_LOCKED_BIT : cmd));
                return out;
            case 18: // set the password
                password = passwordIn(c);
                break;
            case 19: // last run: minutes, date, time, valve
                out.add(bytes(19, lastRunMinutes, lastRunMinutes >> 8, year, year >> 8, month, day, hour, minute, lastRunValve));
                return out;
            case 20:
                out.add(status());
                return out;
            default:
                out.add(bytes(cmd | Constants.COMMAND_INVALID_BIT));
                return out;
        }
        out.add(bytes(cmd)); // a set-command's acknowledgement
        return out;
    }

    /** Running valve, battery, status flags, running program, seconds left (24 bits). */
    private byte[] status() {
        int flags = statusFlags();
        return bytes(20, runningValve, battery, flags, flags >> 8, runningProgram, runSeconds, runSeconds >> 8, runSeconds >> 16);
    }

    /** The version 1 status word BOHE_ServiceData.updateStatusFlags reads. */
    private int statusFlags() {
        return (clockSet ? 1 : 0) | (systemActive ? 2 : 0) | (masterValveOn ? 4 : 0) | (rainSensorOn ? 8 : 0)
                | (runningValve != NONE ? 16 : 0) | (rainSensed ? 32 : 0);
    }

    /** The app sends the low four bytes of the CRC32, least significant first. */
    private static long passwordIn(byte[] c) {
        return u(c, 1) | u(c, 2) << 8 | u(c, 3) << 16 | (long) u(c, 4) << 24;
    }

    private static int u(byte[] b, int i) { return b[i] & 0xFF; }

    private static void put(byte[] b, int at, int... v) {
        for (int i = 0; i < v.length; i++) b[at + i] = (byte) v[i];
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        put(b, 0, v);
        return b;
    }
}
