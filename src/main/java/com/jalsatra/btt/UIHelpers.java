/*
 * Shared view helpers: a dismiss-only dialog listener, switch tinting, bulk view lookup, alert
 * builders with a centered custom title, and the ViewHolder that caches a controller_item row's
 * children for DIGDeviceAdapter. The two digAlertBuilder overloads differ only in whether the
 * title comes from a string resource or a plain string. Both build their title through
 * getAlertTitleTextView.
 */
package com.jalsatra.btt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

public class UIHelpers {
    /**
     * One stateless instance that only dismisses its dialog, so it can serve as the button
     * listener of any dialog.
     */
    public static final DialogInterface.OnClickListener DIALOG_ON_CLICK_DISMISS_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private UIHelpers() {}

    public static void setSwitchColor(Context context, SwitchCompat switchView){
        int colorTrue = ResourcesCompat.getColor(context.getResources(), R.color.switch_track_checked, null);


        // Wrapping lets DrawableCompat apply a tint list on all supported API levels.
        Drawable trackDrawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(context.getResources(), R.drawable.switch_track, null));

        switchView.setTrackDrawable(trackDrawable);

        // A ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so the checked entry must come first. A checked switch gets switch_track_checked;
        // any other state gets the fixed color parsed below.
        int[][] trackStates = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };

        int[] trackColors = new int[] {
                colorTrue,
                Color.parseColor("#4D000000")
        };

        ColorStateList trackColorsList = new ColorStateList(trackStates, trackColors);

        DrawableCompat.setTintList(trackDrawable, trackColorsList);

        Drawable thumbDrawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(context.getResources(), R.drawable.switch_thumb_color, null));

        switchView.setThumbDrawable(thumbDrawable);

        // Tints the drawable the switch actually holds. Both states map to white, so the thumb
        // keeps its color when toggled.
        Drawable wrappedDrawable = switchView.getThumbDrawable();

        int[][] thumbStates = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };

        int[] thumbColors = new int[] {
                Color.WHITE,
                Color.WHITE
        };

        ColorStateList thumbColorsList = new ColorStateList(thumbStates, thumbColors);
        DrawableCompat.setTintList(wrappedDrawable, thumbColorsList);
    }

    /**
     * The result keeps the order of viewIds, and an id missing from mainView adds a null entry.
     * The cast to T is unchecked, so a wrong element type only fails where an element is used.
     */
    public static <T extends View> ArrayList<T> findViewsByIds(View mainView, @IdRes int... viewIds){

        ArrayList<T> views = new ArrayList<>(viewIds.length);
        for (int id: viewIds){
            views.add(mainView.findViewById(id));
        }
        return views;
    }

    @SuppressWarnings("deprecation")
    private static TextView getAlertTitleTextView(Context context){
        // The TextView is created with MainActivity.self while its color comes from the given
        // context, so MainActivity.self must be non-null when this runs.
        TextView title = new TextView(MainActivity.self);
        // Padding is in pixels, while the one-argument setTextSize takes scaled pixels.
        title.setPadding(10,20,10,20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.text_color_unselected, null));
        title.setTextSize(20);
        return title;
    }

    public static AlertDialog.Builder digAlertBuilder(Context context, @StringRes int titleId){
        TextView title = UIHelpers.getAlertTitleTextView(context);
        title.setText(titleId);
        // Returns the builder so callers can chain a message and buttons before creating the
        // dialog.
        return new AlertDialog.Builder(context)
                .setCustomTitle(title);
    }

    public static AlertDialog.Builder digAlertBuilder(Context context, String titleString){
        TextView title = UIHelpers.getAlertTitleTextView(context);
        title.setText(titleString);

        return new AlertDialog.Builder(context)
                .setCustomTitle(title);
    }

    public static class ViewHolder {
        public View itemView;
        public TextView name;
        public ImageView image;
        public TextView details;
        public TextView runningValue;
        public ImageView signal;
        public ImageView battery;
        public TextView lastConnected;
        public ImageView masterValveIcon;
        public ImageView rainDetectionIcon;

        /**
         * Looks up each row child once at inflation, so recycled rows skip findViewById; a field
         * is null if the layout has no view with that id.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
            name = itemView.findViewById(R.id.controllerName);
            image = itemView.findViewById(R.id.device_image);
            details = itemView.findViewById(R.id.controllerDetails);
            runningValue = itemView.findViewById(R.id.controllerRunningValue);
            signal = itemView.findViewById(R.id.controller_item_signal_image);
            battery = itemView.findViewById(R.id.controller_item_battery_image);
            lastConnected = itemView.findViewById(R.id.controller_connection_history);
            masterValveIcon = itemView.findViewById(R.id.controller_item_master_valve_indicator);
            rainDetectionIcon = itemView.findViewById(R.id.controller_item_rain_detection_indicator);
        }
    }
}
