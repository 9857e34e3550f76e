package com.galsario.streamer.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client callback interface of the default platform provider.
 */
public interface IDefaultPlatformProviderClient extends IInterface {
    /**
     * Notifies the client that the size changed from the previous width and height
     * to the new ones.
     */
    void onSizeChanged(int previousWidth, int previousHeight, int width, int height) throws RemoteException;

    /**
     * Local-side IPC implementation stub.
     */
    abstract class Stub extends Binder implements IDefaultPlatformProviderClient {

        /**
         * Must match the remote side exactly; enforceInterface rejects calls that carry any other
         * token.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IDefaultPlatformProviderClient";

        /**
         * The only transaction of this interface. Proxy and stub must agree on its number.
         */
        static final int TRANSACTION_onSizeChanged = 1;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Used by the impl. Note, impl can only be set once.
         */
        public static boolean setDefaultImpl(IDefaultPlatformProviderClient impl) {
            // Set once per process. The first non-null implementation is kept, and later calls
            // return false without replacing it.
            if (Proxy2.sDefaultImpl == null && impl != null) {
                Proxy2.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Used by the impl.
         */
        public static IDefaultPlatformProviderClient getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * Cast an IBinder object into an IDefaultPlatformProviderClient interface,
         * generating a proxy if needed.
         */
        public static IDefaultPlatformProviderClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the stub itself when it lives in this process, so the callback runs directly
            // without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDefaultPlatformProviderClient))) {
                return ((IDefaultPlatformProviderClient) iin);
            }
            return new Proxy2(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSizeChanged: {
                    data.enforceInterface(DESCRIPTOR);

                    // Read in the order the proxy wrote them: previous width, previous height, new
                    // width, new height.
                    int previousWidth = data.readInt();
                    int previousHeight = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    this.onSizeChanged(previousWidth, previousHeight, width, height);
                    // The reply carries only the status header; there is no return value.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy2 implements IDefaultPlatformProviderClient {
            /**
             * Implementation used when the remote transaction fails
             */
            public static IDefaultPlatformProviderClient sDefaultImpl;
            private IBinder mRemote;

            Proxy2(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onSizeChanged(int previousWidth, int previousHeight, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(previousWidth);
                    data.writeInt(previousHeight);
                    data.writeInt(width);
                    data.writeInt(height);
                    // Synchronous call with flags 0: the caller blocks until the client's
                    // onSizeChanged returns or throws.
                    boolean success = mRemote.transact(TRANSACTION_onSizeChanged, data, reply, 0);
                    // The fallback is used only when the remote reports the code as unhandled. It
                    // then receives the same four values.
                    if (!success && getDefaultImpl() != null) {
                        getDefaultImpl().onSizeChanged(previousWidth, previousHeight, width, height);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op callback that can be registered as a fallback through Stub.setDefaultImpl.
     */
    class DefaultImpl implements IDefaultPlatformProviderClient {
        @Override
        public void onSizeChanged(int previousWidth, int previousHeight, int width, int height) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
