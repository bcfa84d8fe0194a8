/*
 * Adapts a list of DIGDevice objects to rows inflated from controller_item. Row views are recycled
 * through a ViewHolder kept in each view's tag, and each device is drawn by a DeviceInfoView bound
 * to that holder.
 */
package com.jalsatra.btt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalsatra.btt.api.highlevel.DIGDevice;
import com.jalsatra.btt.presenter.DeviceInfoView;

import java.util.ArrayList;

public class DIGDeviceAdapter extends ArrayAdapter<DIGDevice> {
    private ArrayList<DIGDevice> originalList;
    private ArrayList<DeviceInfoView> deviceInfoViews;

    public DIGDeviceAdapter(@NonNull Context context, int resource, @NonNull ArrayList<DIGDevice> objects) {
        super(context, resource, objects);
        deviceInfoViews = new ArrayList<>(objects.size());
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        DIGDevice device = getItem(position);
        UIHelpers.ViewHolder viewHolder;

        // With no recycled row, the layout is inflated and its children looked up once; recycled
        // rows reuse the holder from their tag.
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.controller_item, parent, false);
            viewHolder = new UIHelpers.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (UIHelpers.ViewHolder) convertView.getTag();
        }

        // Built anew on each call; it overwrites whatever a recycled row showed before.
        DeviceInfoView deviceInfoView = new DeviceInfoView(getContext(), viewHolder);
        deviceInfoView.update(device);
        return convertView;
    }
}
