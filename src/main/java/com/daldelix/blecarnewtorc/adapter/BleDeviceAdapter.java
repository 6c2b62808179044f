/*
 * Shows the MyDevice list as simple_list_item_1 text rows. The adapter keeps the caller's list
 * reference, so changes made there show up when the list view next asks for its rows.
 */
package com.daldelix.blecarnewtorc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldelix.blecarnewtorc.model.MyDevice;

import java.util.List;

/**
 * The main screen's list of found cars: a row per car with its name, the chosen one shaded.
 */
public class BleDeviceAdapter extends BaseAdapter {

    private Context context;
    private List<MyDevice> devices;

    public BleDeviceAdapter(Context context, List<MyDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is just its position, so ids shift when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may still carry an earlier car's text and shade, so both are set on every
        // call, including clearing the shade.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        MyDevice device = devices.get(position);
        row.setText(device.getName());
        row.setBackgroundColor(device.isSelected() ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }
}
