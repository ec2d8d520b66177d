/*
 * Exercises the API's classic Bluetooth, BLE and Wi-Fi printer searches and records every listener
 * callback as a string in found, such as "success[P51-TEST]". Classic discovery is driven by
 * broadcasting ACTION_FOUND and ACTION_DISCOVERY_FINISHED once isScanning is true. BLE results are
 * pushed straight into the scan callback that the search registered with the shadow scanner. Wi-Fi
 * results are preset on the shadow WifiManager. Each test waits for a set number of callbacks,
 * then compares the whole sequence, including the failure types for an empty classic search and
 * for a scan refused with a SecurityException.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {
    /**
     * Reset after each test so one search's state does not reach the next.
     */
    private final IxvodorKit kit = new IxvodorKit();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks may be added from the helpers' threads while the test thread
     * polls the size through waitFor.
     */
    private final List<String> found = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws Exception {
        kit.reset();
    }

    /**
     * Shared by both classic-search tests; each callback appends its kind followed by the device
     * names.
     */
    private final BluetoothSearchHelper.SearchBluetoothListener listener = new BluetoothSearchHelper.SearchBluetoothListener() {
        public void onSearchBluetoothSuccess(List<BluetoothDevice> devices) {
            found.add("success" + names(devices));
        }

        public void onSearchBluetoothFailed(BluetoothSearchHelper.BluetoothErrorType type) {
            found.add("failed:" + type);
        }

        public void onSearchBluetoothOver(List<BluetoothDevice> devices) {
            found.add("over" + names(devices));
        }
    };

    private static BluetoothDevice printer() {
        // Same address and name on every call, so the classic and BLE tests report an identical
        // "P51-TEST".
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("P51-TEST");
        return device;
    }

    /**
     * Accepts both lists: anything that is not a BluetoothDevice is cast to a Wi-Fi ScanResult and
     * named by its SSID.
     */
    private static String names(List<?> devices) {
        List<String> names = new ArrayList<>();
        for (Object device : devices) {
            names.add(device instanceof BluetoothDevice ? ((BluetoothDevice) device).getName() : ((android.net.wifi.ScanResult) device).SSID);
        }
        return names.toString();
    }

    @Test
    public void classicBluetoothSearchReportsPrintersAndAnEmptySearch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        kit.api.doSearchBluetooth(app, listener);
        // Waiting for isScanning lets the search set itself up before the broadcasts below are
        // sent.
        IxvodorKit.waitFor("scanning", kit.api::isScanning);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer()));
        // One ACTION_FOUND yields one success callback listing that printer.
        IxvodorKit.waitFor("found", () -> found.size() == 1);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Discovery finishing yields an over callback that still lists the printer found during
        // this search.
        IxvodorKit.waitFor("over", () -> found.size() == 2);

        // The second search finds nothing. Its finish is reported as
        // failed:SEARCH_BLUETOOTH_CANCEL, not as over with an empty list, so found grows by one to
        // 3.
        kit.api.doSearchBluetooth(app, listener);
        IxvodorKit.waitFor("scanning", kit.api::isScanning);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        IxvodorKit.waitFor("empty search", () -> found.size() == 3);
        assertEquals("[success[P51-TEST], over[P51-TEST], failed:SEARCH_BLUETOOTH_CANCEL]", found.toString());
    }

    /** An adapter that refuses to scan, as without the scan permission. */
    @Implements(BluetoothAdapter.class)
    public static class ScanRefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Replaces startDiscovery for the one test that names this shadow in its Config.
         */
        @Implementation
        protected boolean startDiscovery() {
            // The exception stands in for a missing scan permission; the search turns it into
            // BLUETOOTH_ADAPTER_ERROR, as the next test expects.
            throw new SecurityException("Need android.permission.BLUETOOTH_SCAN permission");
        }
    }

    @Test
    @Config(shadows = ScanRefusingAdapter.class)
    public void classicBluetoothSearchReportsARefusedScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        kit.api.doSearchBluetooth(app, listener);
        // The list is checked as soon as the first callback lands, so exactly the refusal must be
        // in it at that point.
        IxvodorKit.waitFor("the refusal", () -> !found.isEmpty());
        assertEquals("[failed:BLUETOOTH_ADAPTER_ERROR]", found.toString());
    }

    @Test
    public void bleSearchReportsScannedPrinters() {
        // LE support and an enabled GPS provider are switched on, along with the adapter, before
        // the BLE search starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        kit.api.doSearchBluetoothBLE(app, new BluetoothBLESearchHelper.SearchBluetoothBLEListener() {
            public void onSearchBluetoothSuccess(List<BluetoothDevice> devices) {
                found.add("success" + names(devices));
            }

            public void onSearchBluetoothOver(List<BluetoothDevice> devices) {
                found.add("over" + names(devices));
            }

            public void onSearchBluetoothFailed(BluetoothBLESearchHelper.BluetoothBLEErrorType type) {
                found.add("failed:" + type);
            }
        });
        // Waits both for isScanning and for a registered scan callback, because the test must take
        // hold of that callback to inject a result.
        IxvodorKit.waitFor("scanning", () -> kit.api.isScanning() && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Takes the first registered callback; a result fed to it stands for one seen over the
        // air.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A result with no scan record and RSSI -50 is enough for the search to report the device
        // by name.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(printer(), null, -50, 0));
        IxvodorKit.waitFor("found", () -> found.size() == 1);
        // Stopping the search yields over, listing the device found so far.
        kit.api.doStopSearch();
        IxvodorKit.waitFor("over", () -> found.size() == 2);
        assertEquals("[success[P51-TEST], over[P51-TEST]]", found.toString());
    }

    @Test
    public void wifiSearchReportsPrinterNetworks() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Three results: the blank SSID is dropped, and the two P51-TEST entries with different
        // BSSIDs are reported once, as the expected "[P51-TEST]" shows.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("P51-TEST", "00:11:22:33:44:66", "", -50, 2412),
                ShadowScanResult.newInstance("", "00:11:22:33:44:77", "", -60, 2412),
                ShadowScanResult.newInstance("P51-TEST", "00:11:22:33:44:88", "", -70, 2412)));
        // This listener appends the same kinds of strings as the Bluetooth listeners, using the
        // SSID as the name.
        kit.api.doSearchWifi(app, new WifiSearchHelper.SearchWifiListener() {
            public void onSearchWifiSuccess(List<android.net.wifi.ScanResult> networks) {
                found.add("success" + names(networks));
            }

            public void onSearchWifiFailed(WifiSearchHelper.WifiErrorType type) {
                found.add("failed:" + type);
            }

            public void onSearchWifiOver(List<android.net.wifi.ScanResult> networks) {
                found.add("over" + names(networks));
            }
        });
        // No trigger is needed from the test: the preset scan results alone produce both success
        // and over.
        IxvodorKit.waitFor("over", () -> found.size() == 2);
        assertEquals("[success[P51-TEST], over[P51-TEST]]", found.toString());
    }
}
