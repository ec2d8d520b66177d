/*
 * Holds one bound printer as a connection type, a device type and an untyped device handle. Each
 * can be read and replaced through its getter and setter, and all three stay null until set.
 */
package cn.com.ixvodor.extapi.universal;

public class WwBoundDevice {

	//连接类型
	private WwCommon.ConnectType connectType;
	//设备类型
	private WwCommon.DeviceType deviceType;
	//内容可以是 BluetoothDevice  、设备信息（String）
	private Object device;

	public WwCommon.ConnectType getConnectType() {
		return connectType;
	}

	public void setConnectType(WwCommon.ConnectType mConnectType) {
		this.connectType = mConnectType;
	}

	public WwCommon.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(WwCommon.DeviceType mDeviceType) {
		this.deviceType = mDeviceType;
	}

	public Object getDevice() {
		return device;
	}

	public void setDevice(Object obj) {
		this.device = obj;
	}

}
