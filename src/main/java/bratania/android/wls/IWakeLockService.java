/*
 * Defines a Binder contract through which a client registers or unregisters event listeners, reads
 * a service state integer and reads typed values by string key from a service, possibly in another
 * process. The serving side subclasses Stub: its onTransact checks the interface token, reads the
 * arguments in the order the Proxy wrote them, calls the matching abstract method, then writes a
 * no-exception header followed by the result. The calling side uses Proxy: each method writes the
 * token and arguments, makes a blocking transact with that method's code, reads the exception
 * header and then the result, and recycles both parcels. asInterface chooses between the local
 * object and a Proxy, so both sides must agree on the descriptor, the transaction codes and the
 * write/read order.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * This service defines a common interface for <b>wake lock service</b>s. All
 * low-level functions like acquire/release are hidden here.
 * <p>
 * A service who implements this {@code IWakeLockService AIDL} will work as a
 * common <b>wake lock service</b>: acquire wake lock according to request and
 * release after finish, notifies clients if received any update message.
 */
public interface IWakeLockService extends IInterface {

    /**
     * Registers an {@link IWakeLockServiceEventListener} to receive events from
     * this service.
     * 
     * @param l
     *            the listener to register.
     * @return {@code true} if successfully registered.
     * @throws RemoteException
     */
    boolean registerEventListener(IWakeLockServiceEventListener l)
            throws RemoteException;

    /**
     * Unregisters an {@link IWakeLockServiceEventListener}.
     * 
     * @param l
     *            the listener to unregister.
     * @return {@code true} if successfully unregistered.
     * @throws RemoteException
     */
    boolean unregisterEventListener(IWakeLockServiceEventListener l)
            throws RemoteException;

    /**
     * Gets current service state.
     * 
     * @return current service state.
     * @throws RemoteException
     */
    int getServiceState() throws RemoteException;

    /**
     * Gets a boolean value. The return value may not be valid immediately
     * depending on implementation.
     * 
     * @param key
     *            the key.
     * @return a boolean.
     * @throws RemoteException
     */
    boolean getBooleanValue(String key) throws RemoteException;

    /**
     * Gets a float value. The return value may not be valid immediately
     * depending on implementation.
     * 
     * @param key
     *            the key.
     * @return a float.
     * @throws RemoteException
     */
    float getFloatValue(String key) throws RemoteException;

    /**
     * Gets a double value. The return value may not be valid immediately
     * depending on implementation.
     * 
     * @param key
     *            the key.
     * @return a double.
     * @throws RemoteException
     */
    double getDoubleValue(String key) throws RemoteException;

    /**
     * Gets an integer value. The return value may not be valid immediately
     * depending on implementation.
     * 
     * @param key
     *            the key.
     * @return an integer.
     * @throws RemoteException
     */
    int getIntValue(String key) throws RemoteException;

    /**
     * Gets a long value. The return value may not be valid immediately
     * depending on implementation.
     * 
     * @param key
     *            the key.
     * @return a long.
     * @throws RemoteException
     */
    long getLongValue(String key) throws RemoteException;

    /**
     * Gets a string. The return value may not be valid immediately depending on
     * implementation.
     * 
     * @param key
     *            the key.
     * @return a string.
     * @throws RemoteException
     */
    String getStringValue(String key) throws RemoteException;

    /**
     * Gets a character sequence. The return value may not be valid immediately
     * depending on implementation.
     * 
     * @param key
     *            the key.
     * @return a character sequence.
     * 
     * @throws RemoteException
     */
    CharSequence getCharSequenceValue(String key) throws RemoteException;

    /**
     * Gets a bundle. The return value may not be valid immediately depending on
     * implementation.
     * 
     * @param key
     *            the key.
     * @return a {@link Bundle}.
     * @throws RemoteException
     */
    Bundle getBundleValue(String key) throws RemoteException;

    /**
     * Stub class.
     */
    public abstract static class Stub extends Binder implements
            IWakeLockService {

        /**
         * Used as the interface token the Proxy writes and onTransact checks, and as the key for
         * queryLocalInterface; if the two sides hold different strings, every call except
         * INTERFACE_TRANSACTION fails the token check.
         */
        private final static String DESCRIPTOR = "bratania.android.wls.IWakeLockService";

        /**
         * Create a Stub object.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface return it directly to callers in the same process, so their calls skip
            // parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link IBinder} object into an {@link IWakeLockService}
         * interface, generating a proxy if needed.
         * 
         * @param obj
         *            the {@link IBinder} object.
         * @return An {@link IWakeLockService} interface.
         */
        public static IWakeLockService asInterface(IBinder obj) {
            // A null binder yields a null interface rather than a Proxy, so callers must handle
            // null.
            if ((obj == null))
                return null;

            // queryLocalInterface is non-null only for a binder attached in this process under the
            // same descriptor; in that case the implementation is returned and called directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWakeLockService)))
                return ((IWakeLockService) iin);

            // Any other binder is wrapped in a new Proxy that marshals each call through transact;
            // each asInterface call on a remote binder creates a fresh Proxy.
            return (new Proxy(obj));
        }

        @Override
        public IBinder asBinder() {
            return (this);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data,
                final Parcel reply, final int flags) throws RemoteException {
            // Every method case first enforces the token, then reads arguments in Proxy order, and
            // writes writeNoException before the result because the Proxy calls readException
            // before reading any value.
            switch (code) {
                case INTERFACE_TRANSACTION:

                    // Answers a descriptor query; this case does not check a token.
                    reply.writeString(DESCRIPTOR);
                    return (true);

                case TRANSACTION_registerEventListener:
                    // enforceInterface consumes the token written by writeInterfaceToken and
                    // throws if it names another interface, so no arguments are read for a
                    // mismatched caller.
                    data.enforceInterface(DESCRIPTOR);

                    // A listener from this process comes back as its own Stub object, one from
                    // another process is wrapped in a listener Proxy, and a null binder reaches
                    // the implementation as a null listener.
                    final boolean v1 = this.registerEventListener(IWakeLockServiceEventListener.Stub
                            .asInterface(data
                                    .readStrongBinder()));
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt((v1 ? 1 : 0));
                    return (true);

                case TRANSACTION_unregisterEventListener:
                    data.enforceInterface(DESCRIPTOR);

                    final boolean v2 = this.unregisterEventListener(IWakeLockServiceEventListener.Stub
                            .asInterface(data
                                    .readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt((v2 ? 1 : 0));
                    return (true);

                case TRANSACTION_getServiceState:
                    data.enforceInterface(DESCRIPTOR);

                    // This case reads nothing after the token, matching the Proxy, which writes no
                    // argument for getServiceState.
                    final int v3 = this.getServiceState();
                    reply.writeNoException();
                    reply.writeInt(v3);
                    return (true);

                case TRANSACTION_getBooleanValue:
                    data.enforceInterface(DESCRIPTOR);

                    // The key may arrive as null if the caller passed null, and it is handed to
                    // the implementation unchanged.
                    final boolean val_0 = this.getBooleanValue(data
                            .readString());
                    reply.writeNoException();
                    reply.writeInt(val_0 ? 1 : 0);
                    return (true);

                case TRANSACTION_getFloatValue:
                    data.enforceInterface(DESCRIPTOR);

                    final float val_1 = this.getFloatValue(data.readString());
                    reply.writeNoException();
                    // The float is written raw and read back with readFloat, so the types on both
                    // sides must match for the stream to stay aligned.
                    reply.writeFloat(val_1);
                    return (true);

                case TRANSACTION_getDoubleValue:
                    data.enforceInterface(DESCRIPTOR);

                    final double val_2 = this.getDoubleValue(data.readString());
                    reply.writeNoException();
                    reply.writeDouble(val_2);
                    return (true);

                case TRANSACTION_getIntValue:
                    data.enforceInterface(DESCRIPTOR);

                    final int val_3 = this.getIntValue(data.readString());
                    reply.writeNoException();
                    reply.writeInt(val_3);
                    return (true);

                case TRANSACTION_getLongValue:
                    data.enforceInterface(DESCRIPTOR);

                    final long val_4 = this.getLongValue(data.readString());
                    reply.writeNoException();
                    reply.writeLong(val_4);
                    return (true);

                case TRANSACTION_getCharSequenceValue:
                    data.enforceInterface(DESCRIPTOR);

                    final CharSequence val_5 = this
                            .getCharSequenceValue(data
                                    .readString());
                    reply.writeNoException();
                    // Nullable objects are sent with an int presence flag: 1 followed by the
                    // payload, or only 0 for null; for example, a null result leaves the reply
                    // holding just the no-exception header and 0.
                    if (val_5 != null) {
                        reply.writeInt(1);
                        // Written in the form that TextUtils.CHAR_SEQUENCE_CREATOR reads on the
                        // Proxy side.
                        TextUtils.writeToParcel(val_5, reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return (true);

                // Case order in the switch does not matter, only the code values; getStringValue
                // uses code +9 even though it is declared before getCharSequenceValue (+8).
                case TRANSACTION_getStringValue:
                    data.enforceInterface(DESCRIPTOR);

                    final String val_6 = this.getStringValue(data.readString());
                    reply.writeNoException();
                    // writeString encodes null itself, so, unlike CharSequence and Bundle, no
                    // presence flag precedes the string.
                    reply.writeString(val_6);
                    return (true);

                case TRANSACTION_getBundleValue:
                    data.enforceInterface(DESCRIPTOR);

                    final Bundle val_7 = this.getBundleValue(data.readString());
                    reply.writeNoException();
                    if (val_7 != null) {
                        reply.writeInt(1);
                        // Read back on the Proxy side by Bundle.CREATOR after the flag 1.
                        val_7.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return (true);

            }
            // Codes not matched above fall through to Binder.onTransact, which handles the
            // framework's own codes.
            return (super.onTransact(code, data, reply, flags));
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy; a peer
         * process built with different numbering would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_registerEventListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterEventListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getServiceState = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getBooleanValue = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getFloatValue = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getDoubleValue = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getIntValue = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getLongValue = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getCharSequenceValue = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getStringValue = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getBundleValue = (IBinder.FIRST_CALL_TRANSACTION + 10);

        /**
         * Runs in the calling process and turns each interface method into a blocking transaction
         * on the remote binder.
         */
        public static class Proxy implements IWakeLockService {

            /**
             * Every call goes through this binder; asBinder returns it, so passing this Proxy on
             * over Binder sends the remote object, not the Proxy.
             */
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return (mRemote);
            }

            /**
             * Not part of the interface; it only exposes the same descriptor that is written as
             * the token.
             */
            public String getInterfaceDescriptor() {
                return (DESCRIPTOR);
            }

            @Override
            public boolean registerEventListener(final IWakeLockServiceEventListener l)
                    throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, so they are released
                // even when transact or readException throws.
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub side turns back
                    // into a null listener.
                    _data.writeStrongBinder((l != null ? l.asBinder() : null));
                    // Flags 0 makes the call synchronous: the thread waits until the Stub has
                    // filled _reply.
                    mRemote.transact(TRANSACTION_registerEventListener, _data, _reply, 0);
                    // Rethrows an exception the Stub side wrote in place of the no-exception
                    // header; it must run before readInt because the header comes first in the
                    // reply.
                    _reply.readException();
                    // Any nonzero int is true, matching the 1/0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // _result is set only inside try, so this line is reached only when the
                // transaction and reads succeed; otherwise the exception propagates after finally.
                return (_result);
            }

            @Override
            public boolean unregisterEventListener(final IWakeLockServiceEventListener l)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((l != null ? l.asBinder() : null));
                    mRemote.transact(TRANSACTION_unregisterEventListener, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public int getServiceState() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No argument is written after the token, matching the Stub case, which reads
                    // none.
                    mRemote.transact(TRANSACTION_getServiceState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public boolean getBooleanValue(final String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null key is allowed and is written as a null string, which the Stub reads
                    // back as null.
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getBooleanValue, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public float getFloatValue(final String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                float _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getFloatValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public double getDoubleValue(final String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                double _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getDoubleValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readDouble();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public int getIntValue(final String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getIntValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public long getLongValue(String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getLongValue, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public CharSequence getCharSequenceValue(final String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                CharSequence _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getCharSequenceValue, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag the Stub wrote: 0 gives null, any other value means
                    // a CharSequence payload follows.
                    if (0 != _reply.readInt())
                        _result = TextUtils.CHAR_SEQUENCE_CREATOR
                                .createFromParcel(_reply);
                    else
                        _result = null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public String getStringValue(String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getStringValue, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null when the Stub wrote a null string, so no flag is
                    // needed here.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

            @Override
            public Bundle getBundleValue(String key) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(TRANSACTION_getBundleValue, _data, _reply, 0);
                    _reply.readException();
                    // Same presence flag scheme as for CharSequence: 0 gives null, otherwise a
                    // Bundle is read with Bundle.CREATOR.
                    if (0 != _reply.readInt())
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    else
                        _result = null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return (_result);
            }

        }

    }
}
