/*
 * Callback that receives the Bluetooth device the user chose, or notice that the choice was
 * cancelled.
 */
package cn.com.ixvodor.extapi.imp;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothDeviceSelectedCallback {
    /**
     * 已经选中的蓝牙设备
     *
     * @param bluetoothDevice
     */
    void OnSelected(BluetoothDevice bluetoothDevice);

    /**
     * 取消了蓝牙选择
     */
    void OnCancel();
}
