/*
 * Pairs with, unpairs from and sets a PIN on a Bluetooth device by looking up methods on the
 * device's runtime class by name through reflection and invoking them. createBond and removeBond
 * pass any lookup or invoke failure on to the caller, while setPin catches its own errors.
 */
package cn.com.ixvodor.extapi.declare;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

public class BluetoothHelper {
	
	//与设备配对
    public static boolean createBond(BluetoothDevice btDev)
            throws Exception
    {
        Class<?>  classDevice = btDev.getClass();
        Method    createBondMethod = classDevice.getMethod("createBond");
        // The invoked method's Boolean result is unboxed and returned; a missing method or failed
        // invoke throws out of this method.
        Boolean   returnValue = (Boolean) createBondMethod.invoke(btDev);
        return returnValue.booleanValue();
    }
    
    public static boolean removeBond(BluetoothDevice btDev)
            throws Exception
    {
        Class<?> btDeviceInstance = btDev.getClass();
        Method removeBondMethod = btDeviceInstance.getMethod("removeBond");
        Boolean result = (Boolean) removeBondMethod.invoke(btDev);
        return result.booleanValue();
    }
    
    public static boolean setPin(BluetoothDevice btDevice, String str) throws Exception {
		boolean result = false;
		try {
			// getDeclaredMethod only finds a method declared on the runtime class itself, whereas
			// getMethod above also searches public inherited methods.
			Method setPin = btDevice.getClass().getDeclaredMethod("setPin",	byte[].class);
			// The PIN string is turned into bytes with the platform default charset.
			Object returnValue = (Boolean) setPin.invoke(btDevice, new Object[] { str.getBytes() });
			Log.e("returnValue", "setPin:" + returnValue);
			result = (Boolean) returnValue;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every exception is printed and swallowed, so any failure comes back as false instead of
		// being thrown.
		return result;
	}
    	
}
