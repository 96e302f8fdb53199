/*
 * Binder interface through which the service pushes events to a client: status changes, alerts
 * with a type and message, single log lines and a full log reset. Stub runs in the receiving
 * process; it checks the interface token, reads the arguments for each transaction code, calls the
 * matching method and writes the no-exception marker. Proxy runs in the sending process, writes
 * the token and arguments in the same order, and waits for the reply before returning. asInterface
 * chooses between the local object and a Proxy, and Default ignores every event.
 */
package app.calrenix.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IServiceCallback extends IInterface {
    void onServiceAlert(int type, String message) throws RemoteException;

    void onServiceResetLogs(List<String> messages) throws RemoteException;

    void onServiceStatusChanged(int status) throws RemoteException;

    void onServiceWriteLog(String message) throws RemoteException;

    String DESCRIPTOR = "app.calrenix.vpn.IServiceCallback";

    abstract class Stub extends Binder implements IServiceCallback {
        /**
         * Codes do not follow declaration order. Above FIRST_CALL_TRANSACTION, status is 0, alert
         * 1, write log 2 and reset logs 3; Proxy and Stub share these constants, so any change
         * must reach both sides.
         */
        static final int TRANSACTION_onServiceAlert = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onServiceResetLogs = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onServiceStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onServiceWriteLog = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * attachInterface lets queryLocalInterface return this object, so a callback in the same
         * process is called directly rather than through a Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it is local, and otherwise a
         * Proxy that forwards each event over the binder.
         */
        public static IServiceCallback asInterface(IBinder _binder) {
            if (_binder == null) return null;
            IInterface _iface = _binder.queryLocalInterface(DESCRIPTOR);
            if (_iface != null && _iface instanceof IServiceCallback) {
                return (IServiceCallback) _iface;
            }
            return new Stub.Proxy(_binder);
        }

        @Override
        public boolean onTransact(int _code, android.os.Parcel _data, android.os.Parcel _reply, int _flags) throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION carry no token, so only user call codes
            // are checked.
            if (_code >= IBinder.FIRST_CALL_TRANSACTION && _code <= IBinder.LAST_CALL_TRANSACTION) {
                _data.enforceInterface(DESCRIPTOR);
            }
            switch (_code) {
                case INTERFACE_TRANSACTION: {
                    _reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onServiceStatusChanged: {
                    // Arguments are read in the order the Proxy wrote them.
                    int status = _data.readInt();
                    onServiceStatusChanged(status);
                    _reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceAlert: {
                    // For an alert the type comes before the message; reading them the other way
                    // round would decode the wrong bytes.
                    int type = _data.readInt();
                    String message = _data.readString();
                    onServiceAlert(type, message);
                    _reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceWriteLog: {
                    String message = _data.readString();
                    onServiceWriteLog(message);
                    _reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onServiceResetLogs: {
                    // createStringArrayList builds a new list from the parcel; a list that
                    // writeStringList wrote as null comes back as null.
                    List<String> messages = _data.createStringArrayList();
                    onServiceResetLogs(messages);
                    _reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which returns false for
            // unknown codes.
            return super.onTransact(_code, _data, _reply, _flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each event is sent as a synchronous call with flags 0, so transact waits for the
         * receiver, and readException rethrows any exception it reported.
         */
        private static class Proxy implements IServiceCallback {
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
            public void onServiceStatusChanged(int status) throws RemoteException {
                // Both parcels are pooled and recycled in finally, even if transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    mRemote.transact(Stub.TRANSACTION_onServiceStatusChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onServiceAlert(int type, String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // The token comes first, then the type, then the message, matching the order
                    // Stub reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onServiceAlert, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onServiceWriteLog(String message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onServiceWriteLog, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onServiceResetLogs(List<String> messages) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The list is written with its size first, so the receiver can rebuild it with
                    // createStringArrayList.
                    _data.writeStringList(messages);
                    mRemote.transact(Stub.TRANSACTION_onServiceResetLogs, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Ignores every event, and asBinder returns null, so this object cannot be sent across a
     * binder.
     */
    class Default implements IServiceCallback {
        @Override
        public void onServiceAlert(int type, String message) throws RemoteException {
        }

        @Override
        public void onServiceResetLogs(List<String> messages) throws RemoteException {
        }

        @Override
        public void onServiceStatusChanged(int status) throws RemoteException {
        }

        @Override
        public void onServiceWriteLog(String message) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
