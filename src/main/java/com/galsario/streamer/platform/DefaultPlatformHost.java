package com.galsario.streamer.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galsario.streamer.remote.host.AppHost;
import com.galsario.streamer.remote.host.CaptureHost;
import com.galsario.streamer.remote.host.InputHost;
import com.galsario.streamer.remote.host.InputService;
import com.galsario.streamer.remote.host.ServiceHost;

import java.util.List;

/**
 * Binder interface to the platform host: the Stub receives calls in the serving process and Proxy2
 * forwards them from a client, so both sides must agree on the descriptor and the transaction
 * codes.
 */
public interface DefaultPlatformHost extends IInterface {
    abstract class Stub extends Binder implements DefaultPlatformHost {
        /**
         * Written as the interface token by every proxy call and checked by enforceInterface on
         * receipt, so a change here must be made on both sides at once or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IDefaultPlatformHost";

        /**
         * These codes are the wire protocol. Renumbering or reordering them makes an older peer
         * dispatch a call to the wrong method.
         */
        static final int TRANSACTION_getState = 1;
        static final int TRANSACTION_getFlags = 2;
        static final int TRANSACTION_registerListener = 3;
        static final int TRANSACTION_getVersion = 4;
        static final int TRANSACTION_getCapabilityList = 5;
        static final int TRANSACTION_getAppHost = 6;
        static final int TRANSACTION_getCaptureHost = 7;
        static final int TRANSACTION_getServiceHost = 8;
        static final int TRANSACTION_getProcessHost = 9;
        static final int TRANSACTION_getInputHost = 10;

        /**
         * Attaching this object under DESCRIPTOR is what lets asInterface find it through
         * queryLocalInterface and skip the proxy in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only the first non-null implementation is accepted; later calls return false and never
         * replace it, and null is always refused.
         */
        public static boolean setDefaultImpl(DefaultPlatformHost impl) {
            if (Stub.Proxy2.sDefaultImpl == null && impl != null) {
                Stub.Proxy2.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns null for a null binder. In the serving process the local Stub is returned as is,
         * so calls are direct and nothing is marshalled; otherwise calls go through a new Proxy2.
         */
        public static DefaultPlatformHost asInterface(IBinder binder) {
            if (binder == null)
                return null;

            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof DefaultPlatformHost)
                return (DefaultPlatformHost) iin;
            else
                return new Stub.Proxy2(binder);
        }

        public static DefaultPlatformHost getDefaultImpl() {
            return Stub.Proxy2.sDefaultImpl;
        }

        /**
         * Every reply is written as the no-exception marker, then the result. Proxy2 reads them in
         * the same order, so the two must change together.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without an interface token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getFlags();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null callback arrives as a null binder, and asInterface then passes null
                    // to registerListener.
                    IDefaultPlatformProviderClient _arg0 = IDefaultPlatformProviderClient.Stub.asInterface(data.readStrongBinder());
                    IDefaultPlatformProvider _result = this.registerListener(_arg0);
                    reply.writeNoException();
                    // A null result is sent as a null binder, which the proxy turns back into
                    // null.
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCapabilityList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = this.getCapabilityList();
                    reply.writeNoException();
                    // A null list is written so that createStringArrayList on the other side
                    // yields null rather than an empty list.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getAppHost: {
                    data.enforceInterface(DESCRIPTOR);
                    AppHost _result = this.getAppHost();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getCaptureHost: {
                    data.enforceInterface(DESCRIPTOR);
                    CaptureHost _result = this.getCaptureHost();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getServiceHost: {
                    data.enforceInterface(DESCRIPTOR);
                    ServiceHost _result = this.getServiceHost();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getProcessHost: {
                    data.enforceInterface(DESCRIPTOR);
                    InputService _result = this.getProcessHost();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getInputHost: {
                    data.enforceInterface(DESCRIPTOR);
                    InputHost _result = this.getInputHost();
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
                // Unknown codes fall through to Binder, which handles the framework's own codes
                // and otherwise reports the call as not handled.
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy2 implements DefaultPlatformHost {
            private IBinder mRemote;
            /**
             * Shared by all proxies, and set only through Stub.setDefaultImpl.
             */
            public static DefaultPlatformHost sDefaultImpl;

            Proxy2(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this proxy, so passing the result on hands over
                // the real remote object.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call that waits for the reply.
                    boolean _status = this.mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    // transact returns false when the remote did not handle the code. Only then,
                    // and only if a default implementation is set, is the call served locally
                    // instead. With no default set, the reply is read as usual.
                    if (_status || Stub.getDefaultImpl() == null) {
                        // Rethrows an exception written by the remote side. This must come before
                        // reading the result because the marker precedes it in the reply.
                        reply.readException();
                        _result = reply.readInt();
                        return _result;
                    } else {
                        return Stub.getDefaultImpl().getState();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getFlags() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getFlags, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        _result = reply.readInt();
                        return _result;
                    } else {
                        return Stub.getDefaultImpl().getFlags();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IDefaultPlatformProvider registerListener(IDefaultPlatformProviderClient callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of failing here.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_registerListener, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return IDefaultPlatformProvider.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return Stub.getDefaultImpl().registerListener(callback);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        _result = reply.readString();
                        return _result;
                    } else {
                        return Stub.getDefaultImpl().getVersion();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getCapabilityList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getCapabilityList, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Builds a fresh list from the reply, or null if the remote returned null.
                        _result = reply.createStringArrayList();
                        return _result;
                    } else {
                        return Stub.getDefaultImpl().getCapabilityList();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AppHost getAppHost() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getAppHost, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The returned host is wrapped through its own asInterface, so a null
                        // binder gives null, and a binder living in this process gives the local
                        // object.
                        return AppHost.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return Stub.getDefaultImpl().getAppHost();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CaptureHost getCaptureHost() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getCaptureHost, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return CaptureHost.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return Stub.getDefaultImpl().getCaptureHost();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ServiceHost getServiceHost() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getServiceHost, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return ServiceHost.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return Stub.getDefaultImpl().getServiceHost();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public InputService getProcessHost() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getProcessHost, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return InputService.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return Stub.getDefaultImpl().getProcessHost();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public InputHost getInputHost() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getInputHost, data, reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return InputHost.Stub.asInterface(reply.readStrongBinder());
                    } else {
                        return Stub.getDefaultImpl().getInputHost();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Values returned by getState.
     */
    int STATE_STOPPED = 0;
    int STATE_STARTED = 1;
    /**
     * Bit flags for getFlags. Each is a distinct power of two so they combine with OR; for example
     * FLAG_ENABLED | FLAG_SECURE is 5. Test a bit with (flags & FLAG_SECURE) != 0.
     */
    int FLAG_NONE = 0;

    int FLAG_ENABLED = 1;
    int FLAG_EXTENDED = 2;
    int FLAG_SECURE = 4;
    int FLAG_PERSISTENT = 8;

    /**
     * Zero means success; the failure results are negative.
     */
    int RESULT_OK = 0;
    int RESULT_ERROR = (-0x1);
    int RESULT_CANCELLED = (-0x2);

    /**
     * Capability identifiers in string form; only their string values matter, so changing a value
     * changes the capability it names.
     */
    String REBOOT_CAP = "com.galsario.cap.reboot";
    String INJECT_EVENT_CAP = "com.galsario.cap.injectevent";
    String AUDIO_CAP = "com.galsario.cap.audio";
    String VIDEO_CAP = "com.galsario.cap.video";
    String SERIAL_NO_CAP = "com.galsario.cap.serialno";
    String IMEI_CAP = "com.galsario.cap.imei";
    String BLUETOOTH_LIST_CAP = "com.galsario.cap.bluetoothlist";
    String APP_INSTALL_CAP = "com.galsario.cap.appinstall";
    String APP_UNINSTALL_CAP = "com.galsario.cap.appuninstall";
    String LAUNCH_APP_CAP = "com.galsario.cap.launchapp";
    String PROCESS_LIST_CAP = "com.galsario.cap.processlist";
    String PROCESS_KILL_CAP = "com.galsario.cap.processkill";
    String SERVICE_LIST_CAP = "com.galsario.cap.servicelist";
    String FILE_PUSH_CAP = "com.galsario.cap.filepush";

    int getState() throws RemoteException;

    int getFlags() throws RemoteException;

    IDefaultPlatformProvider registerListener(IDefaultPlatformProviderClient callback) throws RemoteException;

    String getVersion() throws RemoteException;

    List<String> getCapabilityList() throws RemoteException;

    com.galsario.streamer.remote.host.AppHost getAppHost() throws RemoteException;

    com.galsario.streamer.remote.host.CaptureHost getCaptureHost() throws RemoteException;

    com.galsario.streamer.remote.host.ServiceHost getServiceHost() throws RemoteException;

    com.galsario.streamer.remote.host.InputService getProcessHost() throws RemoteException;

    com.galsario.streamer.remote.host.InputHost getInputHost() throws RemoteException;

    /**
     * No-op implementation: every method returns 0 or null, and no remote call is made.
     */
    class DefaultImpl implements DefaultPlatformHost {
        @Override
        public int getState() throws RemoteException {
            // 0 equals STATE_STOPPED.
            return 0;
        }

        @Override
        public int getFlags() throws RemoteException {
            // 0 equals FLAG_NONE.
            return 0;
        }

        @Override
        public IDefaultPlatformProvider registerListener(IDefaultPlatformProviderClient callback) throws RemoteException {
            return null;
        }

        @Override
        public String getVersion() throws RemoteException {
            return null;
        }

        @Override
        public List<String> getCapabilityList() throws RemoteException {
            return null;
        }

        @Override
        public AppHost getAppHost() throws RemoteException {
            return null;
        }

        @Override
        public CaptureHost getCaptureHost() throws RemoteException {
            return null;
        }

        @Override
        public ServiceHost getServiceHost() throws RemoteException {
            return null;
        }

        @Override
        public InputService getProcessHost() throws RemoteException {
            return null;
        }

        @Override
        public InputHost getInputHost() throws RemoteException {
            return null;
        }

        /**
         * Returns null, so this object cannot be sent across a binder call.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
