/*
 * Defines a three-method binder interface (status query, password with time-to-live, gateway
 * deployment) together with the code that carries those calls between processes. A caller turns an
 * IBinder into an RmmProvider through Stub.asInterface. That returns the local object when the
 * service runs in the same process, and otherwise wraps the binder in Proxy2. Proxy2 writes the
 * interface token and the arguments into a Parcel and sends them under a numeric transaction code.
 * On the receiving side, Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the concrete method and writes the result back. When the remote side reports a code as
 * unhandled, the proxy can fall back to one process-wide default implementation registered through
 * setDefaultImpl.
 */
package com.galsario.streamer.rmm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RmmProvider extends IInterface {
    String getStatus() throws RemoteException;

    boolean setPassword(String pwd, int ttl) throws RemoteException;

    boolean deployGateway(String gateway, String deployOption) throws RemoteException;

    abstract class Stub extends Binder implements RmmProvider {
        /**
         * Every proxy call writes this as the interface token, and enforceInterface checks it on
         * receipt, so a parcel built for a different descriptor is rejected rather than read with
         * this layout.
         */
        private static final String DESCRIPTOR = "com.galsario.streamer.rmm.IRmmProvider";
        /**
         * These codes are fixed wire identifiers shared by Stub and Proxy2, so renumbering only
         * one side would route calls to the wrong method.
         */
        static final int TRANSACTION_getStatus = 1;
        static final int TRANSACTION_deployGateway = 2;
        static final int TRANSACTION_setPassword = 3;

        public Stub() {
            this.attachInterface((IInterface)this, DESCRIPTOR);
        }

        /**
         * Only the first non-null implementation is kept; a second call, or a null argument,
         * leaves the field unchanged and returns false.
         */
        public static boolean setDefaultImpl(RmmProvider impl) {
            if (Proxy2.sDefaultImpl == null && impl != null) {
                Proxy2.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static RmmProvider asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface finds the object attached in the Stub constructor when
                // caller and service share a process, so calls then run directly without
                // parceling; any other binder gets a proxy.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (RmmProvider)(iin != null && iin instanceof RmmProvider ? (RmmProvider)iin : new Proxy2(obj));
            }
        }

        public static RmmProvider getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is the platform's descriptor query, and it is answered without
                // enforceInterface because that query carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getStatus();
                    // The exception marker must come before the result, because the proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_deployGateway: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result2 = this.deployGateway(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false, and the proxy maps
                    // any non-zero value back to true.
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    boolean _result1 = this.setPassword(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result1 ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder's own handler, which returns false for them; that false
            // is what makes the proxy try the default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy2 implements RmmProvider {
            private IBinder mRemote;
            /**
             * The field is static, so one fallback serves every proxy instance in the process; it
             * is written only through Stub.setDefaultImpl.
             */
            public static RmmProvider sDefaultImpl;

            Proxy2(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public String getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the service did not handle the code, and only
                    // then, with a default registered, is the call answered locally. In every
                    // other case readException rethrows any error the service reported before the
                    // string is read.
                    if(!this.mRemote.transact(TRANSACTION_getStatus, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getStatus();
                    } else {
                        _reply.readException();
                        _result = _reply.readString();
                        return _result;
                    }
                } finally {
                    // Recycling in finally returns both pooled parcels even when readException
                    // throws or the fallback answers.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean setPassword(String pwd, int ttl) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pwd);
                    _data.writeInt(ttl);
                    // This is the same test as in getStatus, written the other way round. For
                    // example, transact returning false with a default registered skips to the
                    // fallback below, while transact returning false with no default still reads
                    // the reply.
                    if(this.mRemote.transact(TRANSACTION_setPassword, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt() != 0;
                        return _result;
                    }
                    return Stub.getDefaultImpl().setPassword(pwd, ttl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean deployGateway(String gatewayAddress, String deployOption) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(gatewayAddress);
                    _data.writeString(deployOption);
                    if(this.mRemote.transact(TRANSACTION_deployGateway, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.readInt() != 0;
                        return _result;
                    }
                    return Stub.getDefaultImpl().deployGateway(gatewayAddress, deployOption);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method returns null or false and there is no binder, so this can be passed to
     * setDefaultImpl as a fallback that answers every call negatively.
     */
    class RmmProviderDefault implements RmmProvider {

        @Override
        public String getStatus() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean setPassword(String pwd, int ttl) throws RemoteException{
            return false;
        }

        @Override
        public boolean deployGateway(String gateway, String deployOption) throws RemoteException {
            return false;
        }
    }
}
