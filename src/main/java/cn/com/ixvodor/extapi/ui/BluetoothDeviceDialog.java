/*
 * Shows a modal dialog that runs a Bluetooth search through the shared printer API and lists the
 * matching devices, then reports the user's pick or cancellation to a callback. getInstance() must
 * be called first, because it stores the API and context in static fields that show() and close()
 * read. show() builds a fresh dialog and starts a search each time. Search results refill the
 * shared devices list, which the list adapter also holds. close() stops the search, swaps in an
 * empty list and dismisses the dialog.
 */
package cn.com.ixvodor.extapi.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.com.ixvodor.extapi.imp.IBluetoothDeviceSelectedCallback;
import cn.com.ixvodor.extapi.permissions.PermissionsChecker;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.WwBoundDeviceUtils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceDialog {

    /**
     * Created once; later getInstance() calls only replace the static context and API, which every
     * instance method reads.
     */
    private static volatile BluetoothDeviceDialog instance;
    private static Context context;
    private List<BluetoothDevice> devices = new ArrayList<>();
    private AlertDialog alertDialog = null;
    private static ixvodorPrinterOperateAPI operateApi;

    private BluetoothDeviceDialog(Context context){
        this.context = context;
    }

    /**
     * Overwrites the stored API and context on every call, even when the instance already exists,
     * so the most recent caller's context builds the next dialog.
     */
    public static BluetoothDeviceDialog getInstance(ixvodorPrinterOperateAPI api, Context context) {
        operateApi = api;
        BluetoothDeviceDialog.context = context;
        if (BluetoothDeviceDialog.instance == null) {
            synchronized (BluetoothDeviceDialog.class) {
                if (BluetoothDeviceDialog.instance == null) {
                    BluetoothDeviceDialog.instance = new BluetoothDeviceDialog(BluetoothDeviceDialog.context);
                }
            }
        }
        return BluetoothDeviceDialog.instance;
    }

    /**
     * Needs getInstance() to have set a non-null context and API; a new dialog and a new search
     * are created on each call.
     */
    public void show(IBluetoothDeviceSelectedCallback callback) {
        if(context == null){
            ToastUtils.show("context为空，不能初始化蓝牙搜索列表");
            return;
        }
        int dialogWidth;
        int w = UIUtils.getScreenWidth(context);
        if(w>0){
            // The dialog takes 85% of the screen width, e.g. 1080 px gives Math.round(918.0) = 918
            // px.
            dialogWidth = Math.round(w*0.85f);
        }else{
            // A value of -2 is WRAP_CONTENT, used when no positive screen width is reported.
            dialogWidth = -2;
        }
        alertDialog = initBluetoothDeviceDialog(callback);
        alertDialog.show();
        // The size is applied after show() so it replaces the window size the dialog had when
        // shown.
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = -2;
        alertDialog.getWindow().setAttributes(params);
    }

    private AlertDialog initBluetoothDeviceDialog(IBluetoothDeviceSelectedCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        LinearLayout mLayout = new LinearLayout(context);
        mLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        mLayout.setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        // The adapter keeps the list object that devices refers to now; the search callback below
        // writes through the devices field, and close() replaces that field with a new list.
        final BluetoothDeviceAdapter adapter = new BluetoothDeviceAdapter(context, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(callback!=null){
                    // The click position indexes devices directly, which matches the adapter's
                    // rows while both refer to the same list.
                    callback.OnSelected(devices.get(position));
                }
                close();
            }
        });
        mLayout.addView(listView);

        RelativeLayout bottomLayout = new RelativeLayout(context);
        bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1,-2));
        final ProgressBar progressBar = new ProgressBar(context);
        // The width of 70 is in pixels, not dp.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(70,-2);
        progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setPadding(20,0,0,0);
        bottomLayout.addView(progressBar);

        Button button = new Button(context);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(-2,-2);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(buttonParams);
        button.setText("取消");
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback!=null){
                    callback.OnCancel();
                }
                close();
            }
        });
        bottomLayout.addView(button);

        mLayout.addView(bottomLayout);

        builder.setView(mLayout);

        // Only shows a warning; the search below still starts without the location permission.
        if(PermissionsChecker.getInstance().lacksPermissions(Manifest.permission.ACCESS_FINE_LOCATION)){
            ToastUtils.show("蓝牙搜索，需要开启定位权限");
        }
        // The search starts while the dialog is being built, before it is shown, so results may
        // arrive first.
        operateApi.doSearchBluetooth(context, new BluetoothSearchHelper.SearchBluetoothListener() {
            @Override
            public void onSearchBluetoothFailed(BluetoothSearchHelper.BluetoothErrorType errorType) {
                System.out.println(errorType);
            }

            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDevice> list) {
                // Each success callback rebuilds the list from the full result, keeping only
                // devices that pass checkDeviceName().
                devices.clear();
                for(BluetoothDevice bluetoothDevice:list){
                    if(WwBoundDeviceUtils.checkDeviceName(bluetoothDevice)){
                        devices.add(bluetoothDevice);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSearchBluetoothOver(List<BluetoothDevice> list) {
                // The list is left as it is when the search ends; only the spinner is hidden.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        return builder.create();
    }

    /**
     * Requires show() to have run first, since it dismisses alertDialog; the new empty list means
     * the next show() starts with no stale devices.
     */
    public void close() {
        operateApi.doStopSearch();
        devices.clear();
        devices = null;
        devices = new ArrayList<>();
        alertDialog.dismiss();
    }

}
