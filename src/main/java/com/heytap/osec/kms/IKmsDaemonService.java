/*
 * Declares the service's nine calls and carries them over binder. A client wraps the service
 * binder with asInterface and calls the Proxy, which writes the interface token and the arguments,
 * sends a blocking transaction and reads the result. In the service, Stub.onTransact checks the
 * token, reads the arguments back, runs the method, then writes writeNoException plus any return
 * value. A void method returns nothing but a possible exception.
 */
package com.heytap.osec.kms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of KmsDaemonService. DESCRIPTOR and the transaction codes (1 to 9, in the order
 * the methods are declared here) must be the same on both sides. Strings are read in the order the
 * Proxy writes them; a binder argument travels as a strong binder (null allowed).
 */
public interface IKmsDaemonService extends IInterface {
    String DESCRIPTOR = "com.heytap.osec.kms.IKmsDaemonService";

    int registerCallBack(IKmsCallback callback) throws RemoteException;

    int unregisterCallBack(IKmsCallback callback) throws RemoteException;

    void reqKmsInstance(String lskf, String lskfVersion, String ssoid, String deviceId, String token) throws RemoteException;

    void setSmsCode(String smsCode, String callingPkgName) throws RemoteException;

    void reSendSmsCode() throws RemoteException;

    String getAppKey(String ssoid, String deviceId, String token) throws RemoteException;

    int clearLocalData() throws RemoteException;

    int clearPartialData() throws RemoteException;

    void updateLskf(String keyQualityType, String keyComplexity, String keyLength, String oldPIN, String newPIN, IKmsResponse response) throws RemoteException;

    public abstract class Stub extends Binder implements IKmsDaemonService {
        /**
         * These numbers are part of the wire contract. A peer that numbers the methods differently
         * would run a different method for the same code.
         */
        static final int TRANSACTION_registerCallBack = 1;
        static final int TRANSACTION_unregisterCallBack = 2;
        static final int TRANSACTION_reqKmsInstance = 3;
        static final int TRANSACTION_setSmsCode = 4;
        static final int TRANSACTION_reSendSmsCode = 5;
        static final int TRANSACTION_getAppKey = 6;
        static final int TRANSACTION_clearLocalData = 7;
        static final int TRANSACTION_clearPartialData = 8;
        static final int TRANSACTION_updateLskf = 9;

        public Stub() {
            attachInterface(this, IKmsDaemonService.DESCRIPTOR);
        }

        /**
         * In the same process this returns the service object itself, so arguments are passed
         * without parceling and callbacks are not wrapped.
         */
        public static IKmsDaemonService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IKmsDaemonService.DESCRIPTOR);
            return (localInterface instanceof IKmsDaemonService) ? (IKmsDaemonService) localInterface : new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface consumes the token and leaves the parcel at the first argument, so
            // it must run before any read below.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(IKmsDaemonService.DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(IKmsDaemonService.DESCRIPTOR);
                    return true;
                // Each case writes writeNoException before any result, because the Proxy's
                // readException consumes that header first. The result must then be written as the
                // type the Proxy reads.
                case TRANSACTION_registerCallBack: {
                    // The callback arrives as a binder. asInterface turns it into a Proxy to the
                    // client's Stub, or into the Stub itself in the same process; a null callback
                    // stays null.
                    int ret = registerCallBack(IKmsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_unregisterCallBack: {
                    int ret = unregisterCallBack(IKmsCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_reqKmsInstance:
                    // Java evaluates arguments left to right, so the five reads take the strings
                    // in the order the Proxy wrote them: lskf, lskfVersion, ssoid, deviceId,
                    // token.
                    reqKmsInstance(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSmsCode:
                    setSmsCode(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reSendSmsCode:
                    reSendSmsCode();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAppKey: {
                    String ret = getAppKey(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(ret);
                    return true;
                }
                case TRANSACTION_clearLocalData: {
                    int ret = clearLocalData();
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_clearPartialData: {
                    int ret = clearPartialData();
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_updateLskf:
                    // The binder is read after the five strings because the Proxy writes it last.
                    // A null binder becomes a null response object, which updateLskf receives as
                    // it is.
                    updateLskf(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(),
                            IKmsResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IKmsDaemonService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IKmsDaemonService.DESCRIPTOR;
            }

            /**
             * Every request starts with the interface token, which the Stub's enforceInterface
             * checks before reading arguments.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(IKmsDaemonService.DESCRIPTOR);
                return data;
            }

            /**
             * Sends data, recycles it and returns the reply after rethrowing any exception the
             * remote side wrote. The caller reads the result and recycles the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // With flag 0 the transaction is synchronous: this thread waits until the
                    // service's onTransact has filled reply.
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // This runs on both paths, so a caller must not touch data after passing it to
                    // call.
                    data.recycle();
                }
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // For example, clearLocalData's Stub writes writeNoException and then an int.
                    // call has already consumed the header, so readInt gets the int.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int registerCallBack(IKmsCallback callback) throws RemoteException {
                Parcel data = request();
                // This sends the callback's binder, not the object. For a Stub, asBinder is the
                // Stub itself, so the service can call back into this process.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return callInt(TRANSACTION_registerCallBack, data);
            }

            @Override
            public int unregisterCallBack(IKmsCallback callback) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return callInt(TRANSACTION_unregisterCallBack, data);
            }

            @Override
            public void reqKmsInstance(String lskf, String lskfVersion, String ssoid, String deviceId, String token) throws RemoteException {
                Parcel data = request();
                data.writeString(lskf);
                data.writeString(lskfVersion);
                data.writeString(ssoid);
                data.writeString(deviceId);
                data.writeString(token);
                // The reply carries no value, but it still goes through call so that an exception
                // the service wrote is rethrown here before the reply is recycled.
                call(TRANSACTION_reqKmsInstance, data).recycle();
            }

            @Override
            public void setSmsCode(String smsCode, String callingPkgName) throws RemoteException {
                Parcel data = request();
                data.writeString(smsCode);
                data.writeString(callingPkgName);
                call(TRANSACTION_setSmsCode, data).recycle();
            }

            @Override
            public void reSendSmsCode() throws RemoteException {
                call(TRANSACTION_reSendSmsCode, request()).recycle();
            }

            @Override
            public String getAppKey(String ssoid, String deviceId, String token) throws RemoteException {
                Parcel data = request();
                data.writeString(ssoid);
                data.writeString(deviceId);
                data.writeString(token);
                Parcel reply = call(TRANSACTION_getAppKey, data);
                try {
                    // This gives null when the service returned null, because writeString(null)
                    // reads back as null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int clearLocalData() throws RemoteException {
                return callInt(TRANSACTION_clearLocalData, request());
            }

            @Override
            public int clearPartialData() throws RemoteException {
                return callInt(TRANSACTION_clearPartialData, request());
            }

            @Override
            public void updateLskf(String keyQualityType, String keyComplexity, String keyLength, String oldPIN, String newPIN, IKmsResponse response) throws RemoteException {
                Parcel data = request();
                data.writeString(keyQualityType);
                data.writeString(keyComplexity);
                data.writeString(keyLength);
                data.writeString(oldPIN);
                data.writeString(newPIN);
                // Unlike the callback given to registerCallBack, this binder is passed with each
                // call, so each updateLskf can carry its own response object.
                data.writeStrongBinder(response != null ? response.asBinder() : null);
                call(TRANSACTION_updateLskf, data).recycle();
            }
        }
    }
}
