/*
 * Identifies which printer the phone is tied to and packs the result into a WwBoundDevice holding
 * a connection type, a device type and a device value. getWwBoundDevice first checks the phone's
 * own Bluetooth adapter name, which yields a serial-port connection. Failing that, it scans bonded
 * Bluetooth devices for the first name matching a known prefix. checkDeviceName applies a similar
 * prefix list as a yes/no filter on one name, and getWwWifiDevice matches the current Wi-Fi SSID
 * against prefixes. Every match is case-insensitive because names are lowercased first, and each
 * else-if chain is ordered so the first matching test wins.
 */
package cn.com.ixvodor.extapi.universal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import cn.com.ixvodor.extapi.permissions.PermissionsChecker;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterNetWorkUtil;

/**
 * Only static methods and no fields, so each call reads the adapter or Wi-Fi state afresh and
 * nothing carries over between calls.
 */
public class WwBoundDeviceUtils {

    /**
     * @Title: getWwBoundDevice
     * @Description: 根据本机蓝牙名称或已配对的蓝牙设备获得设备信息
     */
    @SuppressLint("MissingPermission")
    public static WwBoundDevice getWwBoundDevice() {
        // Starting values are a bluetooth connection, an unknow device type and a null device.
        // They are returned unchanged when Bluetooth is on, the adapter name does not match, and
        // no device is bonded.
        WwBoundDevice wwBoundDevice = new WwBoundDevice();

        //连接类型
        WwCommon.ConnectType connectType = WwCommon.ConnectType.bluetooth;
        //设备类型
        WwCommon.DeviceType deviceType = WwCommon.DeviceType.unknow;


        //========================================蓝牙或其他 获取 类型大写==========================
        BluetoothDevice device = null;
        // The adapter is null on hardware without Bluetooth; the null test below then sends that
        // case to the unknown branch instead of throwing.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off or absent the result is unknow for both types. This differs from
        // Bluetooth being on with nothing bonded, which reports bluetooth with an unknow device
        // type.
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
            //h50
            if (bluetoothAdapter.getName().toLowerCase().contains("h50") || bluetoothAdapter.getName().toLowerCase().contains("ixvodor h50") || bluetoothAdapter.getName().toLowerCase().contains("cahy-d02")) {
                //连接类型
                connectType = WwCommon.ConnectType.serialport;
                //设备类型
                deviceType = WwCommon.DeviceType.h50;
            } else if (bluetoothAdapter.getName().toLowerCase().contains("h51") || bluetoothAdapter.getName().toLowerCase().contains("ixvodor-h51") || bluetoothAdapter.getName().toLowerCase().contains("qcom-btd")) {
                //连接类型
                connectType = WwCommon.ConnectType.serialport;
                //设备类型
                deviceType = WwCommon.DeviceType.h51;
            } else {
                // Reused for each bonded device in the loop, holding the lowercased name of the
                // one being tested.
                String deviceName;
                //===================================蓝牙配对连接模式====================================
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // If there are paired devices
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice btDevice : pairedDevices) {
                        // Bonded devices can report a null name; skipping them keeps toLowerCase
                        // below from throwing, and the scan moves to the next device.
                        if (btDevice.getName() == null) {
                            continue;
                        }
                        // Lowercasing lets the lowercase prefixes match names in any case, e.g.
                        // "P30-A1B2" becomes "p30-a1b2" and hits the p30 branch.
                        deviceName = btDevice.getName().toLowerCase();
                        // The scan stops at the first bonded device that matches any branch, so
                        // with several printers paired the result depends on the iteration order
                        // of the set. Tests are ordered on purpose: "h50 printer" is tried before
                        // plain "h50", and the p70 test excludes "p70s" names, which would
                        // otherwise match it.
                        if (deviceName.startsWith("p1200")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p1200;
                            // Some branches store the device and break themselves rather than
                            // reaching the shared assignment at the end of the loop body; the
                            // effect is the same.
                            device = btDevice;
                            break;
                        } else if (deviceName.startsWith("h50 printer") || deviceName.contains("ixvodor h5")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.h50;
                            device = btDevice;
                            break;
                        } else if (deviceName.startsWith("h50")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.h50_old;
                            //设备类型
                            deviceType = WwCommon.DeviceType.h50;
                            // Breaks without storing the device, so a name like "h50-abc" yields
                            // h50_old and h50 with a null device. Only names starting with "h50
                            // printer" or containing "ixvodor h5" reach the earlier branch and
                            // carry the device.
                            break;
                        } else if (deviceName.contains("h51") || deviceName.contains("ixvodor-h51") || deviceName.contains("qcom-btd")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.h51;
                            // Uses contains, so "h51" anywhere in the name matches, e.g. "my-h51".
                            device = btDevice;
                            break;
                        } else if (deviceName.startsWith("p20")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p20;
                        } else if (deviceName.startsWith("p30")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p30;
                        } else if (deviceName.startsWith("p31")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p31;
                        } else if (deviceName.startsWith("w10") || deviceName.startsWith("ixvodor")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.w10;
                            //设备类型
                            deviceType = WwCommon.DeviceType.w10;
                            // Also breaks before the shared assignment, leaving the device null
                            // with a w10 connection type. A name like "ixvodor h50" was already
                            // caught by the h50 branch, so the "ixvodor" prefix here only sees
                            // names the earlier tests missed.
                            break;
                        } else if (deviceName.startsWith("p50")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p50;
                        } else if (deviceName.startsWith("p51")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p51;
                        } else if (deviceName.startsWith("p70") && !deviceName.startsWith("p70s")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p70;
                        } else if (deviceName.startsWith("p70s")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.p70s;
                        } else if (deviceName.startsWith("ds50") || deviceName.startsWith("hs50")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.hs50;
                        } else if (deviceName.startsWith("ds51")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.ds51;
                        } else if (deviceName.startsWith("wb51")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.ds51;
                        } else if (deviceName.startsWith("tb60") || deviceName.startsWith("tp60")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.tp60;
                        } else if (deviceName.startsWith("ds60") || deviceName.startsWith("ml60")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.ds60;
                        } else if (deviceName.startsWith("cp50")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.cp50;
                        } else if (deviceName.startsWith("d50")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.d50;
                        }
                        else if (deviceName.startsWith("s1")) {
                            //连接类型
                            connectType = WwCommon.ConnectType.bluetooth;
                            //设备类型
                            deviceType = WwCommon.DeviceType.s1;
                        }
                        else {
                            // A name matching no prefix leaves the variables untouched and the
                            // scan continues. If no bonded device matches, the result is
                            // bluetooth, unknow and null.
                            continue;
                        }
                        // Reached by every branch from p20 onward. Here a "wb51" name maps to
                        // ds51, and "ds50" maps to hs50, the same as in the Wi-Fi mapping.
                        device = btDevice;
                        break;
                    }
                    // Returned here whenever at least one device is bonded, whether or not any
                    // name matched.
                    wwBoundDevice.setConnectType(connectType);
                    wwBoundDevice.setDeviceType(deviceType);
                    wwBoundDevice.setDevice(device);
                    return wwBoundDevice;
                }
            }
        } else {
            //连接类型
            connectType = WwCommon.ConnectType.unknow;
            //设备类型
            deviceType = WwCommon.DeviceType.unknow;
            // Cleared so the returned object carries no Bluetooth device when the adapter is
            // missing or disabled.
            device = null;

            wwBoundDevice.setConnectType(connectType);
            wwBoundDevice.setDeviceType(deviceType);
            wwBoundDevice.setDevice(device);

            return wwBoundDevice;
        }
        // Reached when the adapter's own name matched h50 or h51, giving serialport with a null
        // device, or when the bonded set is empty.
        wwBoundDevice.setConnectType(connectType);
        wwBoundDevice.setDeviceType(deviceType);
        wwBoundDevice.setDevice(device);


        return wwBoundDevice;
    }

    /**
     * 通过蓝牙广播名称，判断是否需要连接设备
     *
     * @param device
     * @return false：不连接该设备  true：连接该设备
     */
    public static boolean checkDeviceName(BluetoothDevice device) {

        // A null device or an empty name returns false without calling the string overload.
        if (device != null && !TextUtils.isEmpty(device.getName())) {
            return checkDeviceName(device.getName());
        }

        return false;
    }

    /**
     * 通过蓝牙广播名称，判断是否需要连接设备
     *
     * @param name
     * @return false：不连接该设备  true：连接该设备
     */
    public static boolean checkDeviceName(String name) {
        // TextUtils.isEmpty covers both null and "", so neither reaches toLowerCase.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Lowercased so "P70S-01" and "p70s-01" are judged alike.
        String deviceName = name.toLowerCase();
        // The prefix list follows getWwBoundDevice, but the h51 test here does not include
        // "qcom-btd". A name containing only "qcom-btd" therefore returns false here, while the
        // bonded scan classifies it as h51.
        if (deviceName.startsWith("p1200")) {
            return true;
        } else if (deviceName.startsWith("h50 printer") || deviceName.contains("ixvodor h5")) {
            return true;
        } else if (deviceName.startsWith("h50")) {
            return true;
        } else if (deviceName.contains("h51") || deviceName.contains("ixvodor-h51")) {
            return true;
        } else if (deviceName.startsWith("p20")) {
            return true;
        } else if (deviceName.startsWith("p30")) {
            return true;
        } else if (deviceName.startsWith("p31")) {
            return true;
        } else if (deviceName.startsWith("w10") || deviceName.startsWith("ixvodor")) {
            return true;
        } else if (deviceName.startsWith("p50")) {
            return true;
        } else if (deviceName.startsWith("p51")) {
            return true;
        } else if (deviceName.startsWith("p70") && !deviceName.startsWith("p70s")) {
            // Together with the next branch, any name starting with "p70" returns true; the split
            // only matters where a device type is chosen.
            return true;
        } else if (deviceName.startsWith("p70s")) {
            return true;
        } else if (deviceName.startsWith("ds50") || deviceName.startsWith("hs50")
                || deviceName.startsWith("ds51") || deviceName.startsWith("wb51")
                || deviceName.startsWith("tb60") || deviceName.startsWith("tp60")
                || deviceName.startsWith("ds60") || deviceName.startsWith("ml60")) {
            // Several device types share one branch here because only a yes/no answer is needed.
            return true;
        } else if (deviceName.startsWith("cp50")) {
            return true;
        } else if (deviceName.startsWith("d50")) {
            return true;
        }
        else if (deviceName.startsWith("s1")) {
            return true;
        }
        // Any other name, e.g. "headset", is rejected.
        return false;
    }


    /**
     * @Title: getWwWifiDevice
     * @Description: 获得当前连接的WiFi名字
     */
    @SuppressLint("MissingPermission")
    public static WwBoundDevice getWwWifiDevice(Context mContext) {
        // Stays empty when the SSID is unavailable, so it matches no prefix.
        String SSID = "";
        WwBoundDevice wwBoundDevice = new WwBoundDevice();

        //连接类型
        WwCommon.ConnectType connectType = WwCommon.ConnectType.unknow;
        //设备类型
        WwCommon.DeviceType deviceType = WwCommon.DeviceType.unknow;
        // Defaults are stored before any check, so each early return, and the catch path, yields
        // unknow types with an empty device string.
        try {
            wwBoundDevice.setConnectType(connectType);
            wwBoundDevice.setDeviceType(deviceType);
            wwBoundDevice.setDevice("");

            // The guards run in order: missing context, Wi-Fi disabled, then no fine-location
            // permission, which Android requires before it reports the SSID. Each logs to standard
            // output and returns the defaults.
            if (mContext == null) {
                System.out.println("Context为null");
                return wwBoundDevice;
            }
            if (!ixvodorPrinterNetWorkUtil.isEnableWIFIAdapter(mContext)) {
                System.out.println("WiFi未打开");
                return wwBoundDevice;
            }
            if (PermissionsChecker.getInstance().lacksPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
                System.out.println("未获得定位权限");
                return wwBoundDevice;
            }

            // A null SSID becomes "", which falls through to the unrecognized branch. The SSID is
            // fetched a second time when it is not null.
            if (ixvodorPrinterNetWorkUtil.getWifiSSID(mContext) == null) {
                SSID = "";
            } else {
                SSID = ixvodorPrinterNetWorkUtil.getWifiSSID(mContext).toLowerCase();
            }

            // Unlike the Bluetooth scan, there are no h50, h51 or w10 branches, so those names
            // count as unrecognized here.
            if (SSID.startsWith("p1200")) {
                deviceType = WwCommon.DeviceType.p1200;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p20")) {
                deviceType = WwCommon.DeviceType.p20;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p30")) {
                deviceType = WwCommon.DeviceType.p30;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p31")) {
                deviceType = WwCommon.DeviceType.p31;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p50")) {
                deviceType = WwCommon.DeviceType.p50;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p51")) {
                deviceType = WwCommon.DeviceType.p51;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p70") && !SSID.startsWith("p70s")) {
                deviceType = WwCommon.DeviceType.p70;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("p70s")) {
                deviceType = WwCommon.DeviceType.p70s;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("ds50") || SSID.startsWith("hs50")) {
                deviceType = WwCommon.DeviceType.hs50;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("ds51") || SSID.startsWith("wb51")) {
                deviceType = WwCommon.DeviceType.ds51;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("tb60") || SSID.startsWith("tp60")) {
                deviceType = WwCommon.DeviceType.tp60;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("ds60") || SSID.startsWith("ml60")) {
                deviceType = WwCommon.DeviceType.ds60;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("cp50")) {
                deviceType = WwCommon.DeviceType.cp50;
                connectType = WwCommon.ConnectType.wifi;
            } else if (SSID.startsWith("d50")) {
                deviceType = WwCommon.DeviceType.d50;
                connectType = WwCommon.ConnectType.wifi;
            }
            else if (SSID.startsWith("s1")) {
                deviceType = WwCommon.DeviceType.s1;
                connectType = WwCommon.ConnectType.wifi;
            }
            else {
                // 未识别的WiFi不返回其名称
                wwBoundDevice.setConnectType(connectType);
                wwBoundDevice.setDeviceType(deviceType);
                // An empty device string keeps the result the same as the early-return defaults.
                wwBoundDevice.setDevice("");
                return wwBoundDevice;
            }
            wwBoundDevice.setConnectType(connectType);
            wwBoundDevice.setDeviceType(deviceType);
            // The stored SSID is the lowercased copy uppercased again, so the network's own case
            // is not kept, e.g. "P30_Office" is returned as "P30_OFFICE".
            wwBoundDevice.setDevice(SSID.toUpperCase());

        } catch (Exception e) {
            // Any exception is printed, and the object comes back with whatever fields were last
            // set, normally the defaults from the top.
            e.printStackTrace();
        }
        return wwBoundDevice;
    }


}
