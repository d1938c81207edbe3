/*
 * Binder interface with one call, getOpenId, which takes a package name, a signature and a type
 * and returns a string. Proxy writes the three strings into a Parcel and sends transaction 1. On
 * the serving side, Stub.onTransact reads them back in the same order, calls the implementation
 * and writes the reply. asInterface returns the object itself when the binder lives in this
 * process and a Proxy otherwise. Default answers null to both methods.
 */
package com.heytap.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenID extends IInterface {
    String DESCRIPTOR = "com.heytap.openid.IOpenID";

    String getOpenId(String packageName, String signature, String type) throws RemoteException;

    public abstract class Stub extends Binder implements IOpenID {
        static final int TRANSACTION_getOpenId = 1;

        public Stub() {
            attachInterface(this, IOpenID.DESCRIPTOR);
        }

        public static IOpenID asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IOpenID.DESCRIPTOR);
            // A local object that is not an IOpenID also falls back to a Proxy.
            return (localInterface == null || !(localInterface instanceof IOpenID)) ? new Proxy(binder) : (IOpenID) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in this range are ordinary calls, so the caller's interface token is checked
            // before any argument is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IOpenID.DESCRIPTOR);
            }
            // This is Binder's interface-descriptor query; it is answered with DESCRIPTOR alone,
            // with no exception header.
            if (code == 1598968902) {
                reply.writeString(IOpenID.DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // These three reads must match the write order in Proxy.getOpenId: package name,
                // then signature, then type.
                String openId = getOpenId(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(openId);
                return true;
            }
        }

        public static class Proxy implements IOpenID {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IOpenID.DESCRIPTOR;
            }

            @Override // com.heytap.openid.IOpenID
            public String getOpenId(String packageName, String signature, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IOpenID.DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(signature);
                    data.writeString(type);
                    // Flags 0 makes this a blocking call. readException rethrows any exception the
                    // remote side reported before the string is read.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public static class Default implements IOpenID {
        @Override // com.heytap.openid.IOpenID, android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.heytap.openid.IOpenID
        public String getOpenId(String packageName, String signature, String type) throws RemoteException {
            return null;
        }
    }
}
