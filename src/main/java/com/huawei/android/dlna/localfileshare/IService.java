/*
 * Carries the four calls of the file-observer service across Binder between processes. A client
 * turns the service's IBinder into an IService with Stub.asInterface: inside the service's own
 * process it gets the Stub itself, elsewhere it gets a Proxy that packs each call into a Parcel
 * with the interface token and its argument, sends it under a transaction code and reads back the
 * reply. On the service side, Stub.onTransact checks the token, unpacks the argument in the same
 * order, calls the matching abstract method and writes a no-exception reply. Proxy and Stub must
 * agree on the descriptor, the codes and the order of the written values.
 */
package com.huawei.android.dlna.localfileshare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface of DMSShareFileObserverService: watches shared folders and reports their
 * changes to the registered callbacks.
 */
public interface IService extends IInterface {
    /**
     * Starts watching a path.
     *
     * @param fileABSName the absolute path to watch
     * @throws RemoteException informs that connection to remote is broken
     */
    void startFileObserver(String fileABSName) throws RemoteException;

    /**
     * Stops watching a path.
     *
     * @param fileABSName the absolute path watched so far
     * @throws RemoteException informs that connection to remote is broken
     */
    void stopFileObserver(String fileABSName) throws RemoteException;

    /**
     * Adds a callback that receives the changes.
     *
     * @param cb the callback
     * @throws RemoteException informs that connection to remote is broken
     */
    void registerCallback(ICallback cb) throws RemoteException;

    /**
     * Removes a callback.
     *
     * @param cb the callback
     * @throws RemoteException informs that connection to remote is broken
     */
    void unregisterCallback(ICallback cb) throws RemoteException;

    /**
     * Implementation of the interface when there is a Transaction.
     */
    abstract class Stub extends Binder implements IService {
        /**
         * The token written at the start of each call and checked by enforceInterface; a call
         * carrying another descriptor is rejected.
         */
        private static final String DESCRIPTOR = "com.huawei.android.dlna.localfileshare.IService";

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process finds it and asInterface can skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Accesses the service interface.
         *
         * @param obj the binder of the service
         * @return the service interface
         */
        public static IService asInterface(android.os.IBinder obj) {
            // A null binder, as from a service that is not bound, gives a null interface rather
            // than a Proxy.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the Stub only when the binder lives in this process; for
            // a remote binder it is null, and the calls go through a Proxy.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IService) {
                return (IService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the codes below are handled here; any other goes to Binder.onTransact.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers with the descriptor, so a caller can ask which interface this binder
                    // implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startFileObserver: {
                    // Throws SecurityException when the token is not this descriptor, before the
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    startFileObserver(_arg0);
                    // Writes the header that the Proxy's readException expects before it treats
                    // the call as done.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopFileObserver: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    stopFileObserver(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback _arg0;
                    // The callback arrives as a binder; asInterface wraps it so the service can
                    // call back into the client's process.
                    _arg0 = ICallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ICallback _arg0;
                    _arg0 = ICallback.Stub.asInterface(data.readStrongBinder());
                    unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION in declaration order. The Proxy sends
         * these same constants, so renumbering one side alone would route calls to the wrong
         * method.
         */
        static final int TRANSACTION_startFileObserver = (IBinder.FIRST_CALL_TRANSACTION) + 0;
        static final int TRANSACTION_stopFileObserver = (IBinder.FIRST_CALL_TRANSACTION) + 1;
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION) + 2;
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION) + 3;

        /**
         * Client-side implementation for a service in another process; mRemote is the service's
         * binder, and every call goes through transact.
         */
        private static class Proxy implements IService {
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
            public void startFileObserver(String fileABSName) throws RemoteException {
                // Both parcels come from a pool and go back in finally, also when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileABSName);
                    // Flags 0 make a two-way call: the thread blocks until the service has run
                    // startFileObserver and replied.
                    mRemote.transact(Stub.TRANSACTION_startFileObserver, _data, _reply, 0);
                    // Rethrows an exception that the service wrote into the reply, or returns
                    // quietly when it wrote the no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopFileObserver(String fileABSName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileABSName);
                    mRemote.transact(Stub.TRANSACTION_stopFileObserver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ICallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of failing on asBinder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ICallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
