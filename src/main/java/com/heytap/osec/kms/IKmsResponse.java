/*
 * Carries one AidlResponse back to the client that called IKmsDaemonService.updateLskf. The client
 * passes a Stub subclass as the last argument. The other side wraps the binder with asInterface
 * and calls onResponse on the Proxy, and the client's Stub.onTransact rebuilds the object and runs
 * the handler.
 */
package com.heytap.osec.kms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way answer a client hands to IKmsDaemonService.updateLskf. A non-null AidlResponse is
 * written as 1 and its fields, null as 0.
 */
public interface IKmsResponse extends IInterface {
    String DESCRIPTOR = "com.heytap.osec.kms.IKmsResponse";

    void onResponse(AidlResponse response) throws RemoteException;

    public abstract class Stub extends Binder implements IKmsResponse {
        static final int TRANSACTION_onResponse = 1;

        public Stub() {
            attachInterface(this, IKmsResponse.DESCRIPTOR);
        }

        public static IKmsResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IKmsResponse.DESCRIPTOR);
            return (localInterface instanceof IKmsResponse) ? (IKmsResponse) localInterface : new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IKmsResponse.DESCRIPTOR);
            }
            // With a single method, an if chain replaces the switch. The interface query gets the
            // descriptor, any other code except 1 goes to Binder's default handling, and only code
            // 1 reaches onResponse.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IKmsResponse.DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_onResponse) {
                return super.onTransact(code, data, reply, flags);
            }
            // No reply is written, because onResponse is sent one-way and the caller is not
            // waiting for one.
            onResponse(data.readInt() != 0 ? AidlResponse.CREATOR.createFromParcel(data) : null);
            return true;
        }

        public static class Proxy implements IKmsResponse {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IKmsResponse.DESCRIPTOR;
            }

            @Override
            public void onResponse(AidlResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IKmsResponse.DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // transact does not wait for the client's handler, so the caller is not held
                    // by a slow client. Nothing here tells whether the handler ran.
                    this.mRemote.transact(TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
