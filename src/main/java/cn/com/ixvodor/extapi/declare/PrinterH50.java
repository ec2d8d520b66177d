/*
 * Hands a list of label print maps to a separate print service by binding to it. PrintContent_H50
 * packs label size, gap, copy count and the list into an Intent, resolves it to an installed
 * service and binds. When binding completes, the callback calls the remote method once, unbinds
 * and shows the returned text as a toast. connState 1 marks an unbound connection, so Close and
 * the callback never unbind twice.
 */
package cn.com.ixvodor.extapi.declare;

import Jack.WewinPrinterHelper.IService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PrinterH50 {
	
	private Context context;
	private ServiceConnection conn;
	private IService iService;
	/**
	 * Reset to 0 on each bind request, set to 1 once unbound.
	 */
	private int connState = 0;
	private  String result;
	
	/**
	 * Returns 0 when no service matches the Intent and 3 once binding is requested; the print
	 * result arrives later through the callback, not this return value.
	 */
	public int PrintContent_H50(ArrayList<HashMap<String,Object>> list,int printCount,Context context_,int modelWidth,int modelHeight,int ddfGap) {
		context = context_;
		Intent printService = new Intent("android.intent.action.SEND_MULTIPLE");
		printService.setAction("com.ixvodor.server.Printer");
		//标签纸的长与宽、缝隙
		printService.putExtra("modelWidth", modelWidth);
		printService.putExtra("modelHeight", modelHeight);
		printService.putExtra("printCount", printCount);
		printService.putExtra("ddfGap", ddfGap);
		printService.putExtra("printHashtable", list);
		ResolveInfo helper = context.getPackageManager().resolveService(printService, 0);
		if (helper != null) {
			// An explicit component is set because bindService rejects implicit Intents on newer
			// Android versions.
			printService.setClassName(helper.serviceInfo.packageName, helper.serviceInfo.name);
		} else {
			return 0;
		}
		connState = 0;
		conn = conn();
		context.bindService(printService, conn, Context.BIND_AUTO_CREATE);
		return 3;
	}
	
	
	private void unBindServiceConnect() {
		//注销打印机信息
		if(context != null && conn != null && connState != 1) {
			context.unbindService(conn);
			conn = null;
			connState = 1;
		}
	}
	
	
	public void Close() {
		this.unBindServiceConnect();
	}

	/**
	 * 创建打印服务连接
	 */
	private ServiceConnection conn() {
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				iService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					iService = IService.Stub.asInterface(service);
					if (iService != null) {
							// 获得打印结果
						result = iService.callMethodInService();
					} 
					else {
						result = "访问打印接口为空";
					}
				} 
				catch (RemoteException e) {
					result = e.getMessage();
				}
				finally {
					// Runs before the toast so the connection is released even when the remote
					// call throws.
					unBindServiceConnect();
				}
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
		};
		return conn;
	}

	/**
	 * 设置图片
	 */
	public static HashMap<String,Object> GetPrintHashMap(Bitmap bmp) {
		// 这里只设置图片与坐标
		// 打印参数集合
		HashMap<String, Object> printHashtable = new HashMap<String, Object>();
		// Builds a single image entry under the image key at left 5, top 10 with no rotation,
		// holding the bitmap as PNG bytes.
		ArrayList<Object> imgAlist = new ArrayList<Object>();
		// 图片参数
		HashMap<String, Object> imgHash = new HashMap<String, Object>();
		// 坐标
		imgHash.put("left", 5);
		imgHash.put("top", 10);
		// 旋转角度
		imgHash.put("rotate", 0);
		imgHash.put("img", Bitmap2Bytes(bmp));
		imgAlist.add(imgHash);
		printHashtable.put("image", imgAlist);
		return printHashtable;
	}

	// 把一个位图转化成字节数组
	private static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
}
