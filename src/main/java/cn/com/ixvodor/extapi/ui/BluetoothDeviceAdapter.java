/*
 * Exposes a list of Bluetooth devices to an Android list view, showing each device's name in a
 * single-line built-in row layout.
 */
package cn.com.ixvodor.extapi.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 蓝牙设备
 */
public class BluetoothDeviceAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the owner makes to this list appear after
     * notifyDataSetChanged() is called.
     */
    private List<BluetoothDevice> bluetoothDeviceList;
    private LayoutInflater mInflater;

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.bluetoothDeviceList = devices;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return bluetoothDeviceList.size();
    }

    public Object getItem(int position) {
        return bluetoothDeviceList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call and convertView is never reused; the row shows the name
     * from getName(), not the address.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
        ((TextView) itemView.findViewById(android.R.id.text1)).setText(bluetoothDeviceList.get(position).getName());
        return itemView;
    }
    
}
