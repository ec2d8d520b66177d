/*
 * Wraps the default Bluetooth adapter so it can pair with one remote device by MAC address and
 * open an RFCOMM serial link to it. It then exchanges raw bytes or encoded text over the socket's
 * streams. connect opens the socket and caches its input and output streams, which every send and
 * receive method needs and which close releases. The isconnect flag is shared state: connect does
 * not set it true itself, socketIsClosed recomputes it from the adapter state and the cached
 * streams, and close clears it. Failures are printed and turned into return values instead of
 * being thrown.
 */
package cn.com.ixvodor.extapi.declare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public class Bluetooth {
	//蓝牙SPP固定UUID
	protected final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Read and written without locking; set by set_isConnect, recomputed by socketIsClosed and
	 * cleared by close.
	 */
	private volatile boolean isconnect;
	/**
	 * Set true at the start of every connect call; otherwise changed only through
	 * set_discoveryFinished.
	 */
	private volatile boolean _discoveryFinished;
    /**
     * Null when the platform returns no default adapter, which hasAdapter reports.
     */
    private final BluetoothAdapter btAdapt;
    private BluetoothDevice btDev;
    private BluetoothSocket btSocket;
    protected byte mInputMode;
    protected byte mOutputMode;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    
    
    /**
     * 状态搜索 还是 配对
     */
    public enum chkType {
    	//搜索完毕
    	Search,
        //配对ok
        Bound
    }
    
    
    public Boolean isConnect() {
    	return isconnect;
    }
    
    public void set_isConnect(boolean value) {
    	this.isconnect = value;
    }
    
    public Bluetooth() {
    	//初始化本地蓝牙对象
        this.btAdapt = BluetoothAdapter.getDefaultAdapter();  
    }
    
    public Boolean hasAdapter() {
    	if(this.btAdapt == null) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }
    
    public BluetoothAdapter adapter() {
    	return this.btAdapt;
    }
    
    public boolean is_discoveryFinished() {
    	return _discoveryFinished;
    }
    
    public void set_discoveryFinished(boolean value) {
    	_discoveryFinished = value;
	}
    
    
    /**
     * Returns an empty string when the device is already bonded or createBond reports success,
     * otherwise a user-facing error message. Discovery is cancelled first because an active scan
     * slows pairing and connecting.
     */
    public String BoundDevice(String val){
    	if(this.btAdapt !=null ) {
    		this.btAdapt.cancelDiscovery();
    	}
        if (BluetoothAdapter.checkBluetoothAddress(val)) {
        	this.btDev = this.btAdapt.getRemoteDevice(val);
            if (this.btDev != null) {
            	try {
            		if (this.btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if (!BluetoothHelper.createBond(this.btDev))  {
                            return "配对打印机失败！";
                        }
                    }
            		return "";
            	}
            	catch(Exception ex) {
            		System.out.println(ex);
            		return "系统异常，配对蓝牙设备请求失败！";
            	}
            }
            else {
            	return "创建远程蓝牙设备对象失败！";
            }
        }
        else {
        	return "获取远程蓝牙设备Mac地址失败！";
        }
    }
    
    /**
     * Returns true and clears isconnect when Bluetooth is off or turning off, or when the socket
     * or either stream is missing. Otherwise it sets isconnect true, so calling it after connect
     * is what marks the link as connected.
     */
    public boolean socketIsClosed(){
        if (!btAdapt.isEnabled() || btAdapt.getState() == BluetoothAdapter.STATE_TURNING_OFF || btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
            // 蓝牙连接断开后的操作
        	this.isconnect = false;
        }
        else if (this.btSocket == null || this.inStream == null || this.outStream == null) {
        	this.isconnect = false;
        }
        else {
        	this.isconnect = true;
        }
        return !this.isconnect;
    }
	    
    
    /**
     * Returns true for a newly opened socket, or when isconnect is already true for the same
     * address. An open link to another address is closed first, and any failure, including an
     * invalid address, ends in close so no stale streams stay cached.
     */
    public boolean connect(String address){
    	set_discoveryFinished(true);
    	boolean linkState = false;
    	if(btAdapt !=null ) {
    		btAdapt.cancelDiscovery();
    	}
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			// The same address while connected skips this and reaches the else branch below, which
			// reuses the open socket.
			if (isconnect && btDev != null && !address.equalsIgnoreCase(btDev.getAddress())) {
				close();
			}
			btDev = btAdapt.getRemoteDevice(address);
			try {
				if (!isconnect) {
					if (btDev != null) {
						UUID uuid = java.util.UUID.fromString(SPP_UUID);
						btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
						// Blocks until the RFCOMM channel is up or throws; the streams are fetched
						// only after it succeeds.
						btSocket.connect();
						outStream = btSocket.getOutputStream();
						inStream = btSocket.getInputStream();
						linkState = true;
						System.out.println("连接成功！");
					}
				}
				else {
					linkState = true;
				}
			}catch (Exception e) {
				System.out.println("连接失败，原因："+e);
			}
		}
		if(!linkState) {
			close();
		}
	    return linkState;
    }
    
    
    public void openBluetooth(){
    	if(btAdapt !=null ) {
    		if (!btAdapt.isEnabled()) {
    			// enable and disable only request the change; the adapter switches state
    			// asynchronously.
    			btAdapt.enable();
    		}
        }
    }
    
    
    public void closeBluetooth(){
    	if(btAdapt !=null ) {
    		if (btAdapt.isEnabled()) {
    			btAdapt.disable();
    		}
    	}
    }
    
    
    
    public BluetoothDevice connectDevice() {
    	return btDev;
    }
    
    

    //关闭该链接
    public void close(){
    	// The socket is closed before the streams; an exception at any step skips the rest and
    	// sets isconnect back to true.
    	this.isconnect = false;
        try {
        	if(btAdapt !=null ) {
        		btAdapt.cancelDiscovery();
        	}
        	if (btSocket != null) {
	        	btSocket.close();
	        	btSocket = null;
        	}
        	if (inStream != null) {
        		inStream.close();
        		inStream = null;
        	}
        	if (outStream != null) {
        		outStream.close();
        		outStream = null;
        	}
	    } catch (Exception e) {
		    this.isconnect = true;
		    System.out.println("关闭连接失败，原因："+e);
	    }
    }
    
    
    /**
     * Reads one reply frame whose first byte must be 0x66 and whose second byte is the total frame
     * length, header included. For example, header 0x66, 0x0A reads 8 more bytes into positions 2
     * to 9 and returns a 10-byte array. A wrong first byte, no stream or no data returns null.
     */
    @SuppressWarnings("deprecation")
	public byte[] ReceiveData() {
    	byte[] redata = null;
    	try {
    		if (this.inStream == null) {
    			return redata;
    		}
    		else {
    			int nret = 0;
        		int bytes_in = 0;
        		int datalen = 0;
        		long tm = 0;
        		byte[] buffer = new byte[256];
    			Date d1 = new Date();  
    			tm = d1.getTime();
    			L1:
    		   	while (bytes_in < 1) {
    		   		if (this.socketIsClosed() || !this.isConnect()) {
    		   			break L1;
    		        }
    				// 等待数据，超过5秒则放弃
    				while (this.inStream.available() == 0) {
    					Date d2 = new Date();
    					long now = d2.getTime();
    					// Integer division makes this true only once at least 6000 ms have passed,
    					// e.g. 5999 ms gives 5 and keeps waiting; availability is polled every 50
    					// ms.
    					if (((now - tm)/1000) > 5) {
    						break L1;
    					}
    					Thread.sleep(50);
    				}
    				
    				// Asks for just the two header bytes, which may arrive as one.
    				bytes_in = this.inStream.read(buffer, 0, 2);
    				if (bytes_in > 0) {
    					break L1;
    				}
    			}
    		   	
    		   	if (bytes_in > 0) {
    		   		if (buffer[0] != (byte)0x66) {
    		   			return redata;
    		   		}
    		   		if (bytes_in == 1) {
    		   			Thread.sleep(500);
    		   			// Waits 500 ms for the length byte when only the start byte had arrived.
    		   			bytes_in += this.inStream.read(buffer, 1, 1);//至少要2个字节
    		   		}

    		   		// Requests the rest of the frame; a length byte of 2 requests zero bytes.
    		   		nret = bytes_in + this.inStream.read(buffer, 2, (buffer[1] & 0xFF) - 2 );
    		   		// Keeps reading with 500 ms pauses until the total equals the length byte,
    		   		// since one read can return a partial frame.
    		   		while ( nret != (buffer[1] & 0xFF)) {
    		   			Thread.sleep(500);
    		   			bytes_in = this.inStream.read(buffer, nret, (buffer[1] & 0xFF) - nret);
    		   			nret += bytes_in;
    		   		}
    		   		datalen = (buffer[1] & 0xFF);
    		   		redata = new byte[datalen];
    		   		System.arraycopy(buffer, 0, redata, 0, datalen);
    		   	}
    		}
    	}catch (Exception e) {
    		System.out.println("接收信息失败，原因："+e);
        }
        return redata;
    }

    
    /**
     * 发送数据
     */
    public int SendData(byte[] data) {
    	// Data over 4096 bytes is written in 4096-byte chunks with 5 ms pauses: 10000 bytes go out
    	// as 4096, 4096, then the 1808-byte tail from offset 8192, while 4096 bytes or fewer go in
    	// one write. Returns data.length, or -1 for a missing stream or null data; a write failure
    	// also closes the link.
    	int nret = -1;
    	try {
    		if (this.outStream != null && data != null ) {
    				if (data.length > 4096) {
    					int k = data.length;
    					int position = 0;
    					L1:
    					while (position < data.length) {
    						if (k >= 4096) {
    							this.outStream.write(data, position, 4096);
    							position += 4096;
    							k -= 4096;
    							Thread.sleep(5);
    						}
    						else {
    							break L1;
    						}
    					}
    					
    					if (k > 0) {
    						Thread.sleep(5);
    						this.outStream.write(data, data.length - k, k);
    					}
        			}
        			else {
        				this.outStream.write(data, 0, data.length);
        			}
    				nret = data.length;
    				this.outStream.flush();
    			}
		} catch (Exception e) {
			nret = -1;
			this.close();
			System.out.println("发送信息失败，原因："+e);
		}
    	return nret;
    }
    
    public enum charsetType {
    	GB2312,
    	GBK,
        UTF8
    }
    
    public int SendData(String data,charsetType charset) {
    	int nret = -1;
    	try {
    		if (this.outStream != null) {
    			// GB2312 and GBK override this default; UTF8 keeps it.
    			String encoding = "UTF-8";
    			switch (charset) {
                case GB2312:
                	encoding = "GB2312";
                    break;
                case GBK:
                    encoding = "GBK";
                    break;
    			}
    			byte[] data_array = data.getBytes(encoding);
    			this.outStream.write(data_array);
    			nret = data_array.length;
    			this.outStream.flush();
    		}
		} catch (Exception e) {
    		// Unlike the byte[] overload, a failure here leaves the connection open.
    		nret = -1;
    		System.out.println("发送信息失败，原因："+e);
        }
    	return nret;
    }

    
    
    /**
     * The read buffer is sized to the encoded byte length of the builder's current text, so the
     * caller presizes it by filling the builder; an empty builder reads zero bytes. The builder's
     * content is replaced by the decoded bytes read, and the read count or -1 is returned.
     */
    public int ReceiveData(StringBuilder data,charsetType charset) {
    	int nret = -1;
    	try {
    		if (this.inStream != null) {
    			String encoding = "UTF-8";
    			switch (charset) {
                case GB2312:
                	encoding = "GB2312";
                    break;
                case GBK:
                    encoding = "GBK";
                    break;
    			}
    			byte[] data_array = data.toString().getBytes(encoding);
    			nret = this.inStream.read(data_array);
    			// Math.max turns an end-of-stream result of -1 into an empty string instead of a
    			// negative length.
    			data.replace(0, data.length(), new String(data_array, 0, Math.max(nret, 0), encoding));
    			
    		}
		} catch (Exception e) {
    		nret = -1;
    		System.out.println("接收信息失败，原因："+e);
        }
    	return nret;
    }

}
