package com.galsario.streamer.platform;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

/**
 * Binder interface of the default platform provider.
 */
public interface IDefaultPlatformProvider extends IInterface {

    /**
     * Used to indicate the operation has succeeded
     */
    int RESULT_OK = 0;
    /**
     * Used to indicate the operation has failed
     */
    int RESULT_ERROR = -1;

    /**
     * Used to indicate the operation is not supported
     */
    int RESULT_UNSUPPORTED = -2;

    /**
     * Attach the surface to the provider for the given token.
     *
     * @param token   the token the surface belongs to
     * @param surface the surface instance to attach
     * @param flags   additional flags
     */
    int attachSurface(IBinder token, Surface surface, int flags) throws RemoteException;

    /**
     * Dispatch the input event to the provider.
     *
     * @param inputEvent the event to be dispatched
     * @param flags      additional flags
     */
    int injectInputEvent(InputEvent inputEvent, int flags) throws RemoteException;

    /**
     * Get the current state
     */
    int getState() throws RemoteException;

    /**
     * Get the current orientation
     */
    int getOrientation() throws RemoteException;

    int checkPermission(String permission) throws RemoteException;

    int releaseBinder(IBinder iBinder) throws RemoteException;

    int updateViewport(IBinder token, int displayRotation, Rect displayRect, Rect projectionRect) throws RemoteException;

    IBinder acquireService(String serviceName, IBinder callback) throws RemoteException;

    IAudioRecord openCaptureSession(int sampleRate, int bitsPerSample, int channelCount, int flags) throws RemoteException;

    /**
     * A local implementation stub class.
     */
    abstract class Stub extends Binder implements IDefaultPlatformProvider {
        /**
         * Every proxy call writes this string as its interface token, and enforceInterface checks
         * it on the receiving side. Both processes must use exactly this string, or every
         * transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.platform.IDefaultPlatformProvider";
        /**
         * Transaction codes are the wire contract between proxy and stub. Renumbering them on one
         * side only makes the stub run the wrong method or fall through to the default case. Give
         * new methods new numbers instead of reusing old ones.
         */
        static final int TRANSACTION_acquireService = 1;
        static final int TRANSACTION_attachSurface = 2;
        static final int TRANSACTION_updateViewport = 3;
        static final int TRANSACTION_releaseBinder = 4;
        static final int TRANSACTION_injectInputEvent = 5;
        static final int TRANSACTION_getState = 6;
        static final int TRANSACTION_getOrientation = 7;
        static final int TRANSACTION_openCaptureSession = 8;
        static final int TRANSACTION_checkPermission = 9;
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface in the same process find
            // it through queryLocalInterface and call it directly, without parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Used by the impl. Note, impl can only be set once.
         */
        public static boolean setDefaultImpl(IDefaultPlatformProvider impl) {
            // The first non-null implementation wins. Later calls, and any call with null, return
            // false and leave the current fallback in place. The field is static, so the fallback
            // is shared by every proxy in the process.
            if (Proxy2.sDefaultImpl == null && impl != null) {
                Proxy2.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Used by the impl.
         */
        public static IDefaultPlatformProvider getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * Cast an IBinder object into an IDefaultPlatformProvider interface,
         * generating a proxy if needed.
         */
        public static IDefaultPlatformProvider asInterface(IBinder obj) {
            // A null binder yields a null interface, not a proxy.
            if (obj == null) {
                return null;
            }
            // In the stub's own process this finds the stub itself, so calls bypass the binder.
            // Otherwise the binder is remote and gets wrapped in a proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDefaultPlatformProvider))) {
                return ((IDefaultPlatformProvider) iin);
            }
            return new Proxy2(obj);
        }

        /**
         * Handles an incoming remote transaction.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read values in the same order and with the same types as the matching
            // proxy method wrote them. One mismatch shifts every later read.
            switch (code) {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_acquireService: {
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String serviceName = data.readString();
                    IBinder binder = data.readStrongBinder();

                    IBinder serviceBinder = this.acquireService(serviceName, binder);

                    // The status header goes before the result, because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeStrongBinder(serviceBinder);
                    return true;
                }
                case TRANSACTION_checkPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String permission = data.readString();

                    int result = this.checkPermission(permission);

                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_releaseBinder:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = data.readStrongBinder();

                    int result = this.releaseBinder(binder);

                    reply.writeNoException();
                    reply.writeInt(result);

                    return true;
                }
                case TRANSACTION_updateViewport:{
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    int displayRotation = data.readInt();
                    Rect displayRect = null;
                    // A nullable parcelable is preceded by an int marker. With 0 the value is null
                    // and nothing follows; with any other value the object follows. The proxy
                    // writes 1 or 0.
                    if (0 != data.readInt()) {
                        displayRect = Rect.CREATOR.createFromParcel(data);
                    }

                    Rect projectionRect = null;
                    // Second, independent marker, read after the display rect exactly as the proxy
                    // writes them.
                    if (0 != data.readInt()) {
                        projectionRect = Rect.CREATOR.createFromParcel(data);
                    }

                    int result = this.updateViewport(token, displayRotation, displayRect, projectionRect);

                    reply.writeNoException();
                    reply.writeInt(result);

                    return true;

                }
                case TRANSACTION_attachSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder token = data.readStrongBinder();
                    Surface surface = null;
                    if (0 != data.readInt()) {
                        surface = Surface.CREATOR.createFromParcel(data);
                    }
                    // The flags come after the optional surface, matching the proxy's write order.
                    int surfaceFlags = data.readInt();

                    int result = this.attachSurface(token, surface, surfaceFlags);

                    reply.writeNoException();
                    reply.writeInt(result);

                    return true;
                }
                case TRANSACTION_injectInputEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    InputEvent inputEvent = null;
                    if (0 != data.readInt()) {
                        // The same 0/nonzero marker convention used for rects and surfaces.
                        inputEvent = InputEvent.CREATOR.createFromParcel(data);
                    }
                    int eventFlags = data.readInt();

                    int result = this.injectInputEvent(inputEvent, eventFlags);

                    reply.writeNoException();
                    reply.writeInt(result);

                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);

                    int state = this.getState();

                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                }
                case TRANSACTION_getOrientation: {
                    data.enforceInterface(DESCRIPTOR);

                    int orientation = this.getOrientation();

                    reply.writeNoException();
                    reply.writeInt(orientation);
                    return true;
                }
                case TRANSACTION_openCaptureSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int sampleRate = data.readInt();
                    int bitsPerSample = data.readInt();
                    int channelCount = data.readInt();
                    int captureFlags = data.readInt();

                    IAudioRecord iAudioRecord = this.openCaptureSession(sampleRate, bitsPerSample, channelCount, captureFlags);

                    reply.writeNoException();
                    // When there is no capture session, a null binder is sent in its place.
                    reply.writeStrongBinder((iAudioRecord != null) ? (iAudioRecord.asBinder()) : (null));
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder.onTransact. When it returns false, the
                    // proxy takes that as the signal to use the default implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy that marshals the calls with the TRANSACTION_xxx codes
         * to the remote interface
         */
        private static class Proxy2 implements IDefaultPlatformProvider {
            /**
             * Implementation used when the remote transaction fails
             */
            public static IDefaultPlatformProvider sDefaultImpl;
            private IBinder mRemote;

            Proxy2(IBinder remote) {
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
            public int attachSurface(IBinder token, Surface surface, int flags) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally on every path,
                // including the fallback return and thrown exceptions.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int ret;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(token);
                    // Mirrors the stub's read: 1 followed by the surface, or 0 alone for null.
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);

                    // transact returns false when the remote does not handle the code, and only
                    // then is the default implementation used. A failed transport throws
                    // RemoteException instead and skips the fallback.
                    boolean success = mRemote.transact(TRANSACTION_attachSurface, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().attachSurface(token, surface, flags);
                    }
                    // Rethrows any exception the stub reported instead of writeNoException, before
                    // the result is read.
                    reply.readException();
                    ret = reply.readInt();

                    return ret;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int injectInputEvent(InputEvent inputEvent, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (inputEvent != null) {
                        data.writeInt(1);
                        inputEvent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);

                    boolean success = mRemote.transact(TRANSACTION_injectInputEvent, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().injectInputEvent(inputEvent, flags);
                    }
                    reply.readException();
                    result = reply.readInt();

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    boolean success = mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().getState();
                    }
                    reply.readException();
                    result = reply.readInt();

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getOrientation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean success = mRemote.transact(TRANSACTION_getOrientation, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().getOrientation();
                    }
                    reply.readException();
                    result = reply.readInt();

                    return result;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkPermission(String permission) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null permission string is carried through as null and read back by
                    // readString on the stub side.
                    data.writeString(permission);

                    boolean success = mRemote.transact(TRANSACTION_checkPermission, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().checkPermission(permission);
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder acquireService(String serviceName, IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder binder;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceName);
                    // The callback binder travels as a strong reference, so the remote side can
                    // keep it and call back later.
                    data.writeStrongBinder(callback);

                    boolean success = mRemote.transact(TRANSACTION_acquireService, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().acquireService(serviceName, callback);
                    }
                    reply.readException();
                    binder = reply.readStrongBinder();

                    return binder;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int releaseBinder(IBinder iBinder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(iBinder);

                    boolean success = mRemote.transact(TRANSACTION_releaseBinder, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().releaseBinder(iBinder);
                    }
                    reply.readException();
                    result = reply.readInt();

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int updateViewport(IBinder token, int displayRotation, Rect displayRect, Rect projectionRect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(token);
                    data.writeInt(displayRotation);

                    // Display rect first, then projection rect, each with its own null marker, in
                    // the order the stub reads them.
                    if (displayRect != null) {
                        data.writeInt(1);
                        displayRect.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (projectionRect != null) {
                        data.writeInt(1);
                        projectionRect.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean success = mRemote.transact(TRANSACTION_updateViewport, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().updateViewport(token, displayRotation, displayRect, projectionRect);
                    }
                    reply.readException();
                    result = reply.readInt();

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IAudioRecord openCaptureSession(int sampleRate, int bitsPerSample, int channelCount,
                                                   int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IAudioRecord iAudioRecord;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Four ints in this exact order. The stub reads them back as sample rate, bits
                    // per sample, channel count and flags.
                    data.writeInt(sampleRate);
                    data.writeInt(bitsPerSample);
                    data.writeInt(channelCount);
                    data.writeInt(flags);

                    boolean success = mRemote.transact(TRANSACTION_openCaptureSession, data, reply, 0);
                    if (!success && getDefaultImpl() != null) {
                        return getDefaultImpl().openCaptureSession(sampleRate, bitsPerSample, channelCount, flags);
                    }
                    reply.readException();
                    // The remote sends a null binder when it opened no session.
                    iAudioRecord = IAudioRecord.Stub.asInterface(reply.readStrongBinder());

                    return iAudioRecord;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation. Every int method returns 0, which equals RESULT_OK, and every
     * binder-returning method returns null. It can be registered as the proxy fallback through
     * Stub.setDefaultImpl.
     */
    class DefaultImpl implements IDefaultPlatformProvider {
        @Override
        public int attachSurface(IBinder token, Surface surface, int flags) throws RemoteException {
            return 0;
        }

        @Override
        public int injectInputEvent(InputEvent inputEvent, int flags) throws RemoteException {
            return 0;
        }

        @Override
        public int getState() throws RemoteException {
            return 0;
        }

        @Override
        public int getOrientation() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be sent across processes.
            return null;
        }

        @Override
        public int checkPermission(String permission) throws RemoteException {
            return 0;
        }

        @Override
        public IBinder acquireService(String serviceName, IBinder callback) throws RemoteException {
            return null;
        }

        @Override
        public int releaseBinder(IBinder iBinder) throws RemoteException {
            return 0;
        }

        @Override
        public int updateViewport(IBinder token, int displayRotation, Rect displayRect, Rect projectionRect) throws RemoteException {
            return 0;
        }

        @Override
        public IAudioRecord openCaptureSession(int sampleRate, int bitsPerSample, int channelCount, int flags) throws RemoteException {
            return null;
        }
    }
}
