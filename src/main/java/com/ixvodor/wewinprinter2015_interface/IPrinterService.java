/*
 * Binder contract with a terminal print service app. It sends one command frame and returns the
 * printer's reply, pushes battery state, reads the printer name, registers an IPrinterClient
 * callback and queries hardware state. Stub dispatches each incoming transaction by code to one of
 * the five abstract methods. Proxy marshals each call into a Parcel for the remote binder. Both
 * sides must write and read arguments in the same order, because Parcels carry values by position
 * and have no field names.
 */
package com.ixvodor.wewinprinter2015_interface;

/**
 * 终端打印服务应用的接口（串口打印机）
 */
public interface IPrinterService extends android.os.IInterface {

    /**
     * Service side: extend this and implement the five methods. For a caller, asInterface returns
     * either this object (same process) or a Proxy.
     */
    public static abstract class Stub extends android.os.Binder implements IPrinterService {
        private static final String DESCRIPTOR = "com.ixvodor.wewinprinter2015_interface.IPrinterService";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION. Changing one on only one side
         * sends calls to the wrong method.
         */
        static final int TRANSACTION_callIxvodorPrinterService = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setBatteryLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getPrinterName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_register = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_queryWorkingDev = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process is returned directly, so calls skip Parcel
            // marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrinterService) {
                return (IPrinterService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers an interface query with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_callIxvodorPrinterService: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray gives a new array, or null if the sender wrote a null frame.
                    byte[] _result = this.callIxvodorPrinterService(data.createByteArray());
                    // writeNoException must come before the result, because Proxy calls
                    // readException before it reads the payload.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_setBatteryLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy writes them: percent first, then
                    // charging.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.setBatteryLevel(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPrinterName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPrinterName();
                    reply.writeNoException();
                    // The name follows the no-exception marker, and a null name arrives as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    // The client binder goes through IPrinterClient.Stub.asInterface. A callback
                    // from another process arrives as a Proxy, one from this process as the
                    // original object, and a null binder as null.
                    this.register(IPrinterClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_queryWorkingDev: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.queryWorkingDev();
                    reply.writeNoException();
                    // The state value follows the no-exception marker in the reply.
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrinterService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on hands over the service
                // reference itself.
                return mRemote;
            }

            @Override
            public byte[] callIxvodorPrinterService(byte[] frame) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Every call writes the interface token first, so the Stub's enforceInterface
                    // accepts the parcel.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(frame);
                    // Flag 0 makes the call synchronous: this thread blocks until the service
                    // replies.
                    mRemote.transact(Stub.TRANSACTION_callIxvodorPrinterService, _data, _reply, 0);
                    // readException rethrows any exception the service reported, before the reply
                    // payload is read.
                    _reply.readException();
                    return _reply.createByteArray();
                } finally {
                    // Parcels are recycled in finally, even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setBatteryLevel(int percent, int charging) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(percent);
                    _data.writeInt(charging);
                    mRemote.transact(Stub.TRANSACTION_setBatteryLevel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPrinterName() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPrinterName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void register(IPrinterClient client) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null client is sent as a null binder, which the Stub turns back into null.
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int queryWorkingDev() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_queryWorkingDev, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    //发送一帧指令，返回打印机应答（无应答时为null）
    public byte[] callIxvodorPrinterService(byte[] frame) throws android.os.RemoteException;

    //回传电量(0-100)及充电状态(1:充电中)
    public void setBatteryLevel(int percent, int charging) throws android.os.RemoteException;

    //打印机名称（H51开头为新协议，H50开头为旧协议）
    public String getPrinterName() throws android.os.RemoteException;

    //注册回调客户端
    public void register(IPrinterClient client) throws android.os.RemoteException;

    //查询硬件工作状态（-1：硬件未工作）
    public int queryWorkingDev() throws android.os.RemoteException;
}
