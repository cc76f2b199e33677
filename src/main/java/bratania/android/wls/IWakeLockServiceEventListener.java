/*
 * Defines a Binder callback contract that delivers service state changes and Message objects to a
 * listener, usually in another process. The receiving side subclasses Stub, whose onTransact
 * checks the token, decodes the argument and calls onStateChanged or onMessage. The Proxy sends
 * both callbacks with FLAG_ONEWAY and a null reply parcel, so the sender does not wait for the
 * listener and gets nothing back from it, not even an exception. IWakeLockService hands these
 * listeners across processes as binders and rebuilds them with this asInterface.
 */
package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This interface defines {@code AIDL} for a listener who wants to listen to
 * events from {@link IWakeLockService}.
 * 
 * @see IWakeLockService
 */
public interface IWakeLockServiceEventListener extends IInterface {

    /**
     * Callback.
     * 
     * @param state
     *            current service state.
     * @throws RemoteException
     */
    void onStateChanged(int state) throws RemoteException;

    /**
     * Callback when received a message.
     * 
     * @param msg
     *            received message.
     * @throws RemoteException
     */
    void onMessage(Message msg) throws RemoteException;

    /**
     * Stub class.
     */
    public abstract static class Stub extends Binder
            implements IWakeLockServiceEventListener {

        /**
         * Token written by the Proxy and checked by onTransact; it also lets queryLocalInterface
         * find a listener that lives in the same process.
         */
        private final static String DESCRIPTOR = "bratania.android.wls.IWakeLockServiceEventListener";

        /**
         * Create a Stub object.
         */
        public Stub() {
            // Lets asInterface hand back this object directly when the binder is local.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link IBinder} object into an
         * {@link IWakeLockServiceEventListener} interface, generating a proxy
         * if needed.
         * 
         * @param obj
         *            the {@link IBinder} object.
         * @return An {@link IWakeLockServiceEventListener} interface.
         */
        public static IWakeLockServiceEventListener asInterface(IBinder obj) {
            // A null binder gives a null listener, which is how a null argument to
            // registerEventListener reaches the service.
            if ((obj == null))
                return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)
                    && (iin instanceof IWakeLockServiceEventListener)))
                return ((IWakeLockServiceEventListener) iin);

            // A remote listener is wrapped so its callbacks become one-way transactions.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data,
                final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:

                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onStateChanged:
                    data.enforceInterface(DESCRIPTOR);

                    // Nothing is written to reply, which matches the Proxy's one-way calls that
                    // pass no reply parcel.
                    this.onStateChanged(data.readInt());
                    return true;

                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);

                    // Reads the presence flag written by the Proxy: 0 gives a null Message, any
                    // other value means the Message follows.
                    final Message v1 = (0 != data.readInt())
                            ? Message.CREATOR.createFromParcel(data)
                            : null;
                    this.onMessage(v1);
                    return true;

            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The order of these codes must match on both sides; a peer with different numbering would
         * call the wrong callback.
         */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION
                + 0);
        static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION
                + 1);

        public static class Proxy
                implements IWakeLockServiceEventListener {

            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so re-sending this Proxy passes the original listener
                // object.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(final int state)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // With FLAG_ONEWAY, transact returns once the call is dispatched and does not
                    // wait for onStateChanged to run; errors in the listener are not reported to
                    // this caller.
                    mRemote.transact(TRANSACTION_onStateChanged, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(final Message msg)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 before a Message and 0 for null, the flag the Stub reads before
                    // calling Message.CREATOR.
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onMessage, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }
}
