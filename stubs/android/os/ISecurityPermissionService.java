// Stand-in for the vendor framework's binder interface of the "security_permission" service (not in
// AOSP). AIDL-shaped: Stub.asInterface gives null for a null binder, the local object when the service
// lives in this process, otherwise a proxy that transacts with it.
package android.os;

public interface ISecurityPermissionService extends IInterface {
    boolean isEcmRestricted(String packageName, String permission) throws RemoteException;

    void showEcmDialogInApp(String packageName, String permission) throws RemoteException;

    abstract class Stub extends Binder implements ISecurityPermissionService {
        static final String DESCRIPTOR = "android.os.ISecurityPermissionService";
        static final int TRANSACTION_isEcmRestricted = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_showEcmDialogInApp = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecurityPermissionService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISecurityPermissionService) {
                return (ISecurityPermissionService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_isEcmRestricted || code == TRANSACTION_showEcmDialogInApp) {
                data.enforceInterface(DESCRIPTOR);
                String pkg = data.readString();
                String perm = data.readString();
                if (code == TRANSACTION_isEcmRestricted) {
                    boolean r = isEcmRestricted(pkg, perm);
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                } else {
                    showEcmDialogInApp(pkg, perm);
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISecurityPermissionService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, String packageName, String permission) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(permission);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isEcmRestricted(String packageName, String permission) throws RemoteException {
                Parcel reply = call(TRANSACTION_isEcmRestricted, packageName, permission);
                boolean r = reply.readInt() != 0;
                reply.recycle();
                return r;
            }

            @Override
            public void showEcmDialogInApp(String packageName, String permission) throws RemoteException {
                call(TRANSACTION_showEcmDialogInApp, packageName, permission).recycle();
            }
        }
    }
}
