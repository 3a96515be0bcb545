/*
 * Binder interface for one remote call, showResult, that passes an int option and a path string
 * across processes. Stub is the receiving side: onTransact checks the interface token, reads the
 * int and then the string, and calls the subclass's showResult. Proxy is the calling side: it
 * writes the token, the int and the string in that order, sends the transaction and waits for the
 * reply. asInterface returns the local Stub when the binder lives in the same process and
 * otherwise wraps it in a Proxy, so callers use one type either way.
 */
package com.huawei.android.dlna.localfileshare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote callback interface used to report a result.
 */
public interface ICallback extends IInterface {
    /**
     * Reports a result.
     *
     * @param option the result option
     * @param targetList the target path
     * @throws RemoteException informs that connection to remote is broken
     */
    void showResult(int option, String targetList) throws RemoteException;

    /**
     * Implementation of the interface when there is a Transaction.
     */
    abstract class Stub extends Binder implements ICallback {
        /**
         * Token written by Proxy and checked by enforceInterface; both sides must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.huawei.android.dlna.localfileshare.ICallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Accesses the callback interface.
         *
         * @param obj the interface of the callback
         * @return the callback interface
         */
        public static ICallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the Stub when the binder is local, so calls then skip
            // parceling altogether.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallback) {
                return (ICallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_showResult:
                    // Reads must follow the Proxy's write order, int then string, or the values
                    // are misread.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    showResult(_arg0, _arg1);
                    // Writes the no-exception marker that readException on the calling side
                    // expects.
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The only call code; Proxy and Stub both use this constant.
         */
        static final int TRANSACTION_showResult = (IBinder.FIRST_CALL_TRANSACTION) + 0;

        private static class Proxy implements ICallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void showResult(int option, String targetList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(option);
                    _data.writeString(targetList);
                    // Flags 0 make the call synchronous, so it waits for the reply; readException
                    // rethrows an exception reported by the remote side.
                    mRemote.transact(Stub.TRANSACTION_showResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
