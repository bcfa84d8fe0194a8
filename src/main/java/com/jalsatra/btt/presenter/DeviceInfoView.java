/*
 * Fills one list row or card with a device's picture, name, last-run details, on/off state,
 * battery and signal levels, master valve and rain sensor icons, and last connection time. The
 * views come either from a row layout looked up by id or from an existing view holder. Both update
 * methods store the device, and the controller too when one is given, then redraw everything
 * through showDevice; refresh redraws from the stored state. The display flags and the
 * tap-to-photo setting only change state or listeners, so the flags show after the next refresh or
 * update. The static helpers turn raw signal and battery readings into drawable levels.
 */
package com.jalsatra.btt.presenter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import com.jalsatra.btt.ControllerImage;
import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;
import com.jalsatra.btt.api.Constants;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGDevice;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DeviceInfoView {
    private TextView name;
    private ImageView image;
    private TextView details;
    private TextView runningValue;
    private ImageView signal;
    private ImageView battery;
    private ImageView rainDetectionIcon;
    private ImageView masterValveIcon;
    private TextView lastConnected;
    private View mItemView;
    private Context mContext;
    /**
     * Set by every update; showDevice and the tap listener read it, so an update must come before
     * refresh or a tap.
     */
    private DIGDevice mDevice;
    /**
     * Stays null for a device that has only been scanned, and is never cleared by
     * update(DIGDevice), so a view once bound to a controller keeps it.
     */
    private DIGController mController;
    /**
     * When false, showDevice leaves the battery or signal image as it was rather than hiding it.
     */
    private boolean mDisplayPower = true;
    private boolean mDisplayConnection = true;

    /**
     * Passed with the camera intent so the activity result for this photo can be matched.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * findViewById returns null for an id missing from the layout; showDevice skips the running
     * value, last connection, battery, signal, master valve and rain views when null, but name,
     * image and details must exist.
     */
    public DeviceInfoView(Context context, View itemView) {
        mContext = context;
        mItemView = itemView;
        masterValveIcon = mItemView.findViewById(R.id.controller_item_master_valve_indicator);
        rainDetectionIcon = mItemView.findViewById(R.id.controller_item_rain_detection_indicator);
        name = mItemView.findViewById(R.id.controllerName);
        image = mItemView.findViewById(R.id.device_image);
        details = mItemView.findViewById(R.id.controllerDetails);
        runningValue = mItemView.findViewById(R.id.controllerRunningValue);
        signal = mItemView.findViewById(R.id.controller_item_signal_image);
        battery = mItemView.findViewById(R.id.controller_item_battery_image);
        lastConnected = mItemView.findViewById(R.id.controller_connection_history);
    }

    /**
     * Reuses views the holder has already found, so rebinding a recycled row does no lookups.
     */
    public DeviceInfoView(Context context, UIHelpers.ViewHolder holder) {
        mContext = context;
        mItemView = holder.itemView;
        masterValveIcon = holder.masterValveIcon;
        rainDetectionIcon = holder.rainDetectionIcon;
        name = holder.name;
        image = holder.image;
        details = holder.details;
        runningValue = holder.runningValue;
        signal = holder.signal;
        battery = holder.battery;
        lastConnected = holder.lastConnected;
    }

    public void update(DIGDevice device) {
        mDevice = device;
        showDevice();
    }

    /**
     * The controller is stored before delegating so that showDevice, reached through
     * update(DIGDevice), already sees it.
     */
    public void update(DIGController controller) {
        mController = controller;
        update(controller.getDigDevice());
    }

    public void refresh() {
        showDevice();
    }

    /**
     * Disabling also removes the listener, so taps on the image then do nothing.
     */
    public void setTapToTakePicture(boolean enabled) {
        image.setClickable(enabled);
        image.setFocusable(enabled);
        image.setOnClickListener(enabled ? mImageOnClickListener : null);
    }

    /**
     * Reads the serial number at tap time, so the photo is filed under whichever device is bound
     * when the image is tapped.
     */
    private final View.OnClickListener mImageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // opening camera to take a photo of controller
            ControllerImage.dispatchTakePictureIntent(mDevice.getSerialNumber(), MyApplication.self, MainActivity.self, REQUEST_TAKE_PHOTO);
        }
    };

    public void setDisplayPower(boolean displayPower) {
        mDisplayPower = displayPower;
    }

    public void setDisplayConnection(boolean displayConnection) {
        mDisplayConnection = displayConnection;
    }

    /**
     *  Binds the data of a controller to the UI.
     */
    private void showDevice() {
        Uri imageUri = null;
        float angle = 0;   // default image rotation in degrees

        try {
            File imageFile = ControllerImage.getFile(mDevice.getSerialNumber(), mContext, false);

            if (imageFile != null) {
                // Only the three plain rotations change the angle; mirrored or unknown
                // orientations leave it at 0.
                int orientation = new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  // image data contains the orientation of the device relative to the camera
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }

                // getUriForFile throws when the authority or the file's folder is not configured
                // for the provider; the catch below then skips the image and the row still draws.
                imageUri = FileProvider.getUriForFile(MainActivity.self.getApplicationContext(), "com.jalsatra.btt.fileprovider", imageFile);

                // drop the cached image once when requested, so a replaced picture is shown
                if (MainActivity.self.needsToClearImageCache) {
                    // The flag is cleared after this one URI, so rows drawn later keep their
                    // cached pictures.
                    Picasso.get().invalidate(imageUri);
                    MainActivity.self.needsToClearImageCache = false;
                }
            }

            // connection status 6: no placeholder needed
            if (mController != null && DIGSDK.getConnectionStatus() == DIGSDK.STATUS_CONNECTED) {
                // With no picture file, imageUri stays null. The picture is resized to 150 by 150
                // and cropped to fill that square.
                Picasso.get().load(imageUri).resize(150, 150).rotate(angle).centerCrop().into(image);
            } else {// placeholder by model
                // Models 1 and 3 get the rbcbt picture; model 2 and every other number fall back
                // to bohe.
                int model = mDevice.getModelNumber();
                int placeHolderResource = R.drawable.model_bohe;
                switch (model) {
                    case 1:
                        placeHolderResource = R.drawable.model_rbcbt;
                        break;
                    case 2:
                        placeHolderResource = R.drawable.model_bohe;
                        break;
                    case 3:
                        placeHolderResource = R.drawable.model_rbcbt;
                }

                Picasso.get().load(imageUri).placeholder(placeHolderResource).resize(150, 150).rotate(angle).centerCrop().into(image);
            }
        } catch (Exception e) {
            // Any failure in the picture step is only printed; name, details and icons below are
            // still drawn.
            e.printStackTrace();
        }

        // (re)draw device
        String remoteName = mDevice.getName();

        // Models 1 and 2 have their own default name; any other model number gets the generic one.
        if (remoteName.equals("")) {                      // if no remote name, use the model name

           int model = mDevice.getModelNumber();
            switch (model) {
                case 1:
                    remoteName = mContext.getString(R.string.default_model_name_rbc_bt);
                    break;
                case 2:
                    remoteName = mContext.getString(R.string.default_model_name_bohe);
                    break;
                default:
                    remoteName = mContext.getString(R.string.default_model_name);
            }
        }
        name.setText(remoteName);

        // start time of the last run, from the device's date and time minus the run duration
        String lastRanDetailString = mContext.getString(R.string.last_ran_details);
        // Calendar is lenient by default, so a negative minute rolls back. Example: 06:10 with a
        // 30-minute run sets minute -20, giving 05:40.
        Calendar calendar = Calendar.getInstance();
        int year = mDevice.getYear();
        // A year below 1990 is replaced with the current year before the date is built.
        if (year < 1990) year = calendar.get(Calendar.YEAR);
        calendar.set(year, mDevice.getMonth() - 1, mDevice.getDay(), mDevice.getHour(), mDevice.getMinute() - mDevice.getDuration());
        Locale stringLocale = MyApplication.getInstance().getStringLocale();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, stringLocale);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, stringLocale);

        // When the clock is not set, the computed date is not shown, though the calendar is still
        // reused below.
        if (mDevice.isClockSet()) { // a valid date could be calculated
            String lastRanDate = dateFormat.format(calendar.getTime());

            String lastRanTime = timeFormat.format(calendar.getTime());

            // duration of the last run as hh:mm
            String lastRanDuration = String.format(Locale.getDefault(), "%02d", mDevice.getDuration() / 60) + ":" + String.format(Locale.getDefault(), "%02d", mDevice.getDuration() % 60);
            // Example: a duration of 75 gives "01:15". The format string takes date, time and
            // duration in that order.
            details.setText(String.format(MyApplication.getInstance().getStringLocale(), lastRanDetailString, lastRanDate, lastRanTime, lastRanDuration));
        } else { // just give the Clock not Received Message
            details.setText(R.string.clock_invalid);

        }
        if (runningValue != null) {
            // Any value of 0 or more shows on in the primary color; a negative value shows off in
            // gray.
            runningValue.setText(mDevice.getValveRunning() >= 0 ? mContext.getString(R.string.on) : mContext.getString(R.string.off));
            runningValue.setTextColor(ResourcesCompat.getColor(mDevice.getValveRunning() >= 0 ? mContext.getResources() : mContext.getResources(), mDevice.getValveRunning() >= 0 ? R.color.colorPrimary : R.color.disabled_gray, null));
        }

        // show the controller's last connection time
        if (lastConnected != null && mController != null) {
            // Overwrites the last-run calendar with the controller's stored time in milliseconds.
            calendar.setTimeInMillis(mController.getLastConnected());
            String lastConnectedDate = dateFormat.format(calendar.getTime());
            String lastConnectedTime = timeFormat.format(calendar.getTime());
            String lastConnectedDetailString = String.format(mContext.getString(R.string.last_connected_text), lastConnectedDate, lastConnectedTime);
            lastConnected.setText(lastConnectedDetailString);
        }

        if (battery != null && mDisplayPower) {
            // The drawable is set anew each time, then the level from getPowerLevel picks its
            // state.
            int batteryLevel = getPowerLevel(mDevice.getBattery());
            battery.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.power_level, null));
            battery.setImageLevel(batteryLevel);
        }

        if (signal != null && mDisplayConnection) {
            int rssiLevel = getConnectionStrengthLevel(mDevice.getRssi());
            signal.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.connection_level, null));
            signal.setImageLevel(rssiLevel);
        }

        if (masterValveIcon != null) {
            // initialize master valve icon as ON
            int masterValveIconResource = R.drawable.icon_mcircle_blue;

            // The icon shows only for a controller with more than one valve: blue when the master
            // valve is on, the off icon otherwise. INVISIBLE keeps the icon's layout space.
            if ((mController != null) && (mController.getNumValves() > 1)) {
                if (!mController.isMasterValveOn())
                    // getting here if the master valve is OFF
                    masterValveIconResource = R.drawable.icon_mcircle_blue_off;

                masterValveIcon.setVisibility(View.VISIBLE);
                masterValveIcon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), masterValveIconResource, null));
            } else {
                // no controller or single station controller - no master valve
                masterValveIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (rainDetectionIcon != null) {
            int rainDetectionIconResource;

            // Blue when the sensor is present and active; red once rain has been sensed. Otherwise
            // the icon is hidden but keeps its space.
            if (mDevice.hasRainSensor() && mDevice.isRainSensorActive()) {
                rainDetectionIconResource = R.drawable.icon_hourglass_blue;

                if (mDevice.isRainSensed())
                    // here if the rain sensor has sensed rain
                    rainDetectionIconResource = R.drawable.icon_hourglass_red;

                rainDetectionIcon.setVisibility(View.VISIBLE);
                rainDetectionIcon.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), rainDetectionIconResource, null));
            } else {
                // controller doesn't have a rain sensor, or its sensor is inactive
                rainDetectionIcon.setVisibility(View.INVISIBLE);
            }
        }

        // no controller: this is a scanned device only
        if (mController == null) {
            // dim the view if the device hasn't been scanned recently (in the last 6 secs)
            if ((System.currentTimeMillis() - mDevice.getScanTime()) >= Constants.SCAN_MISSING_MILLIS) {
                // Dims a device whose last scan is at least SCAN_MISSING_MILLIS old; a fresh scan
                // restores full opacity. Rows bound to a controller never have their alpha set
                // here.
                mItemView.setAlpha(0.6F);
            } else {
                mItemView.setAlpha(1F);
            }
        }
    }

    /**
     * Get signal level according to rssi.
     * @return signal level, 0 - poor, 5 - perfect
     */
    public static int getConnectionStrengthLevel(int connectionStrength) {
        // Only negative readings count; 0 or above gives level 0. Example: -70 fails -59 and -68
        // but passes -77, giving 3; -96 is below every threshold, giving 0.
        int signalLevel = 0;

        if (connectionStrength < 0) {
            if (connectionStrength >= RSSI_5BAR_THRESHOLD)
                signalLevel = 5;
            else if (connectionStrength >= RSSI_4BAR_THRESHOLD)
                signalLevel = 4;
            else if (connectionStrength >= RSSI_3BAR_THRESHOLD)
                signalLevel = 3;
            else if (connectionStrength >= RSSI_2BAR_THRESHOLD)
                signalLevel = 2;
            else if (connectionStrength >= RSSI_1BAR_THRESHOLD)
                signalLevel = 1;
        }

        return signalLevel;
    }

    /**
     * Returns 0 to 4 from inclusive lower bounds. Example: 50 fails 80 and 60 but passes 40,
     * giving 2; 85 gives 4; 20 gives 0.
     */
    public static int getPowerLevel(int batteryLevel) {
        int level = 0;

        if (batteryLevel >= BATTERY_3BAR_THRESHOLD)
            level = 4;
        else if (batteryLevel >= BATTERY_2BAR_THRESHOLD)
            level = 3;
        else if (batteryLevel >= BATTERY_1BAR_THRESHOLD)
            level = 2;
        else if (batteryLevel >= BATTERY_0BAR_THRESHOLD)
            level = 1;

        return level;
    }

    /**
     * Inclusive lower bounds for signal levels 1 to 5, spaced 9 apart.
     */
    private static final int RSSI_1BAR_THRESHOLD = -95;

    private static final int RSSI_2BAR_THRESHOLD = -86;

    private static final int RSSI_3BAR_THRESHOLD = -77;

    private static final int RSSI_4BAR_THRESHOLD = -68;

    private static final int RSSI_5BAR_THRESHOLD = -59;

    /**
     * Inclusive lower bounds for power levels 1 to 4; 33 is the lowest reading that still gets
     * level 1.
     */
    private static final int BATTERY_0BAR_THRESHOLD = 33;

    private static final int BATTERY_1BAR_THRESHOLD = 40;

    private static final int BATTERY_2BAR_THRESHOLD = 60;

    private static final int BATTERY_3BAR_THRESHOLD = 80;
}
