/*
 * Defines the two results pushed back to a registered client and the binder code that carries
 * them. The client subclasses Stub and passes it to registerCallBack. The other side wraps the
 * binder with asInterface and calls the Proxy, whose transactions land in the client's
 * Stub.onTransact. Each call flattens one parcelable, and the receiving switch rebuilds it with
 * that class's CREATOR.
 */
package com.heytap.osec.kms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback a KMS client registers with IKmsDaemonService.registerCallBack. Both calls are one-way:
 * the service does not wait for the client. A non-null parcelable is written as 1 and its fields,
 * null as 0.
 */
public interface IKmsCallback extends IInterface {
    String DESCRIPTOR = "com.heytap.osec.kms.IKmsCallback";

    void onReqKmsInstanceResponse(OsecKeyStore osecKeyStore) throws RemoteException;

    void onSmsCodeResponse(AidlResponse aidlResponse) throws RemoteException;

    public abstract class Stub extends Binder implements IKmsCallback {
        /**
         * Codes start at 1, which is FIRST_CALL_TRANSACTION. Proxy and onTransact must use the
         * same number for each method.
         */
        static final int TRANSACTION_onReqKmsInstanceResponse = 1;
        static final int TRANSACTION_onSmsCodeResponse = 2;

        public Stub() {
            attachInterface(this, IKmsCallback.DESCRIPTOR);
        }

        /**
         * A binder from the same process returns the local Stub itself, so calls run directly
         * without parceling. A remote binder is wrapped in a Proxy, and a null binder gives null.
         */
        public static IKmsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IKmsCallback.DESCRIPTOR);
            return (localInterface instanceof IKmsCallback) ? (IKmsCallback) localInterface : new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the method range check the token that writeInterfaceToken put first. A
            // mismatch makes enforceInterface throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IKmsCallback.DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(IKmsCallback.DESCRIPTOR);
                    return true;
                case TRANSACTION_onReqKmsInstanceResponse:
                    // The leading int is the null marker the Proxy wrote, and the parcelable's
                    // fields follow only when it is non-zero. Nothing goes into reply, since the
                    // call is one-way.
                    onReqKmsInstanceResponse(data.readInt() != 0 ? OsecKeyStore.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onSmsCodeResponse:
                    onSmsCodeResponse(data.readInt() != 0 ? AidlResponse.CREATOR.createFromParcel(data) : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IKmsCallback {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IKmsCallback.DESCRIPTOR;
            }

            @Override
            public void onReqKmsInstanceResponse(OsecKeyStore osecKeyStore) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IKmsCallback.DESCRIPTOR);
                    if (osecKeyStore != null) {
                        data.writeInt(1);
                        osecKeyStore.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // With FLAG_ONEWAY and a null reply, transact returns once the data is queued.
                    // The sender never waits on the client's handler, and an exception in that
                    // handler does not come back here.
                    this.mRemote.transact(TRANSACTION_onReqKmsInstanceResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSmsCodeResponse(AidlResponse aidlResponse) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IKmsCallback.DESCRIPTOR);
                    if (aidlResponse != null) {
                        data.writeInt(1);
                        aidlResponse.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_onSmsCodeResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
