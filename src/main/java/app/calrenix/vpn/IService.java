/*
 * Binder interface for a service that reports an integer status and keeps callbacks registered by
 * clients. Stub is the receiving side: it checks the interface token on incoming calls, matches
 * the transaction code, calls the method and writes the reply. Proxy is the calling side: it packs
 * arguments with the same descriptor and codes, sends them and unpacks the reply. asInterface
 * chooses between the local object and a Proxy, and Default does nothing, reporting status 0.
 */
package app.calrenix.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IService extends IInterface {
    int getStatus() throws RemoteException;

    void registerCallback(IServiceCallback serviceCallback) throws RemoteException;

    void unregisterCallback(IServiceCallback serviceCallback) throws RemoteException;

    /**
     * Token that every Proxy call writes first and Stub checks; if the two sides use different
     * strings, enforceInterface rejects the call.
     */
    String DESCRIPTOR = "app.calrenix.vpn.IService";

    abstract class Stub extends Binder implements IService {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and Stub read the same
         * constants; renumbering only one side would send calls to the wrong method.
         */
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * attachInterface lets queryLocalInterface hand back this object for callers in the same
         * process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that sends each call over the binder.
         */
        public static IService asInterface(IBinder _binder) {
            if (_binder == null) return null;
            IInterface _iface = _binder.queryLocalInterface(DESCRIPTOR);
            if (_iface != null && _iface instanceof IService) {
                return (IService) _iface;
            }
            return new Stub.Proxy(_binder);
        }

        @Override
        public boolean onTransact(int _code, android.os.Parcel _data, android.os.Parcel _reply, int _flags) throws RemoteException {
            // Only user call codes carry the token; system codes such as INTERFACE_TRANSACTION
            // arrive without one, so they skip the check.
            if (_code >= IBinder.FIRST_CALL_TRANSACTION && _code <= IBinder.LAST_CALL_TRANSACTION) {
                _data.enforceInterface(DESCRIPTOR);
            }
            switch (_code) {
                case INTERFACE_TRANSACTION: {
                    _reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    int status = getStatus();
                    _reply.writeNoException();
                    _reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // The callback arrives as a binder and becomes a local object or a Proxy
                    // through IServiceCallback's asInterface.
                    IServiceCallback callback = IServiceCallback.Stub.asInterface(_data.readStrongBinder());
                    registerCallback(callback);
                    _reply.writeNoException();
                    return true;
                }
                // No reply is written, because the Proxy sends this call one-way without a reply
                // parcel.
                case TRANSACTION_unregisterCallback: {
                    IServiceCallback callback = IServiceCallback.Stub.asInterface(_data.readStrongBinder());
                    unregisterCallback(callback);
                    return true;
                }
            }
            return super.onTransact(_code, _data, _reply, _flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getStatus() throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    // readException rethrows an exception the service wrote in place of the
                    // no-exception marker; the status int is read only after that check.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IServiceCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IServiceCallback callback) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply parcel is
                    // obtained and no remote exception reaches the caller.
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing: status is always 0, callbacks are ignored and asBinder returns null.
     */
    class Default implements IService {
        @Override
        public int getStatus() throws RemoteException {
            return 0;
        }

        @Override
        public void registerCallback(IServiceCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IServiceCallback callback) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
