package com.galsario.streamer.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written binder interface for audio capture. Transaction codes and parcel layout must match
 * on both ends.
 */
public interface IAudioRecord extends IInterface {
    void start() throws RemoteException;
    void release() throws RemoteException;
    int read(byte[] audioData, int offsetInBytes, int sizeInBytes) throws RemoteException;
    void stop() throws RemoteException;

    /**
     * Does nothing: read always returns 0 bytes and asBinder returns null.
     */
    class NoOpAudioRecord implements IAudioRecord {
        @Override
        public void start() throws RemoteException { }

        @Override
        public void stop() throws RemoteException { }

        @Override
        public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) throws RemoteException {
            return 0;
        }

        @Override
        public void release() throws RemoteException { }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IAudioRecord {
        /**
         * Codes are positional from FIRST_CALL_TRANSACTION. Reordering them breaks calls between
         * processes that use different orderings.
         */
        static final int TRANSACTION_START = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_READ = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_STOP = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_RELEASE = IBinder.FIRST_CALL_TRANSACTION + 3;

        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IAudioRecord";

        public Stub() {
            // attachInterface lets queryLocalInterface return this object in-process, so
            // asInterface skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAudioRecord asInterface(IBinder iBinder) {
            if (null == iBinder) {
                return null;
            }

            IInterface iface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (null != iface && iface instanceof IAudioRecord) {
                return (IAudioRecord) iface;
            }

            // The binder is in another process, so calls are marshalled through Proxy.
            return new Proxy(iBinder);
        }

        private static class Proxy implements IAudioRecord {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Fallback used when transact returns false. setDefaultImpl sets it at most once.
             */
            public static IAudioRecord sDefaultImpl;

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, blocking until the remote returns.
                    boolean remoteReturn = remote.transact(Stub.TRANSACTION_START, data, reply, 0);
                    if (remoteReturn == false && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().start();
                        return;
                    }
                    // Rethrows any exception the remote wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean remoteReturn = remote.transact(Stub.TRANSACTION_STOP, data, reply, 0);
                    if (remoteReturn == false && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().stop();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the array length crosses to the remote, not its contents, and -1 marks
                    // null. For example, a 4096-byte buffer sends 4096 and the remote allocates
                    // new byte[4096].
                    if (null == audioData) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(audioData.length);
                    }

                    data.writeInt(offsetInBytes);
                    data.writeInt(sizeInBytes);

                    boolean remoteReturn = remote.transact(Stub.TRANSACTION_READ, data, reply, 0);
                    if (remoteReturn == false && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().read(audioData, offsetInBytes, sizeInBytes);
                    }
                    reply.readException();

                    int _result = reply.readInt();
                    // Copies the returned buffer back into audioData, whose length must equal the
                    // one sent.
                    reply.readByteArray(audioData);

                    return _result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way call: it returns without waiting and has no reply, so remote
                    // exceptions are never seen here.
                    boolean remoteReturn = remote.transact(TRANSACTION_RELEASE, data, null, FLAG_ONEWAY);
                    if (remoteReturn == false && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().release();
                        return;
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_START: {
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_READ: {
                    data.enforceInterface(DESCRIPTOR);

                    int sizeInBytes1 = data.readInt();
                    // Allocates a fresh buffer of the sent length; a negative length passes null
                    // to read.
                    byte[] audioData = (sizeInBytes1 < 0) ? null : new byte[sizeInBytes1];

                    int offsetInBytes = data.readInt();
                    int sizeInBytes2 = data.readInt();

                    int _result = read(audioData, offsetInBytes, sizeInBytes2);

                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The whole buffer is written back even when _result is smaller or negative.
                    reply.writeByteArray(audioData);
                    return true;
                }
                case TRANSACTION_STOP: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RELEASE: {
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written, matching the FLAG_ONEWAY call from Proxy.
                    release();
                    return true;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    // Answers descriptor queries without enforceInterface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        /**
         * The first non-null implementation wins. Later calls, and null, return false.
         */
        public static boolean setDefaultImpl(IAudioRecord impl) {
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAudioRecord getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
