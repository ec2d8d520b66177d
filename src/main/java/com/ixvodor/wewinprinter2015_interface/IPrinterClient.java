/*
 * Binder interface through which a remote print service sends error text back to a client. Stub is
 * the receiving side: it unpacks each transaction and calls callIxvodorPrinterClient on the local
 * implementation. Proxy packs the string into a Parcel and sends it to a remote binder.
 * asInterface picks which of the two a caller gets, so calls within one process skip marshalling.
 */
package com.ixvodor.wewinprinter2015_interface;

/**
 * 打印服务回调客户端接口（打印服务应用通过该接口回传异常信息）
 */
public interface IPrinterClient extends android.os.IInterface {

    /**
     * Subclass this and implement callIxvodorPrinterClient to receive messages. The constructor
     * registers the object under DESCRIPTOR so that local lookups find it.
     */
    public static abstract class Stub extends android.os.Binder implements IPrinterClient {
        private static final String DESCRIPTOR = "com.ixvodor.wewinprinter2015_interface.IPrinterClient";
        /**
         * Transaction code. Proxy and onTransact must use the same value, or the call falls
         * through to Binder's default handling.
         */
        static final int TRANSACTION_callIxvodorPrinterClient = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterClient asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder that lives in this process returns its own object, which avoids a Proxy and
            // any Parcel copy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrinterClient) {
                return (IPrinterClient) iin;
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
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_callIxvodorPrinterClient:
                    // Rejects any parcel whose interface token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.callIxvodorPrinterClient(data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPrinterClient {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void callIxvodorPrinterClient(String errMsg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(errMsg);
                    mRemote.transact(Stub.TRANSACTION_callIxvodorPrinterClient, _data, _reply, 0);
                    // Rethrows any exception the remote side reported in the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    //打印服务回传的异常信息
    public void callIxvodorPrinterClient(String errMsg) throws android.os.RemoteException;
}
