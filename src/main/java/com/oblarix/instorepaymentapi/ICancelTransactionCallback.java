/*
 * Binder plumbing for one callback method that carries an int result between processes.
 * asInterface wraps a received IBinder as either the local Stub itself or a Proxy. The Proxy
 * writes the interface token and the int into a Parcel and transacts it; the receiving Stub's
 * onTransact checks the token, reads the int and calls onTransactionCancel. DESCRIPTOR and the
 * transaction code must be the same on both sides.
 */
package com.oblarix.instorepaymentapi;

/**
 * Binder callback that carries the result code of a cancelTransaction request back to the caller.
 */
public interface ICancelTransactionCallback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements ICancelTransactionCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.oblarix.instorepaymentapi.ICancelTransactionCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object when the binder is
      // in the same process, so asInterface skips the Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.oblarix.instorepaymentapi.ICancelTransactionCallback
     * interface, generating a proxy if needed.
     */
    public static ICancelTransactionCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A non-null local interface means caller and stub share a process, so calls go straight to
      // the object without any parcelling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ICancelTransactionCallback))) {
        return ((ICancelTransactionCallback)iin);
      }
      return new ICancelTransactionCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onTransactionCancel:
        {
          // enforceInterface throws if the token written by the Proxy's writeInterfaceToken names
          // another interface.
          data.enforceInterface(descriptor);
          this.onTransactionCancel(data.readInt());
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements ICancelTransactionCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onTransactionCancel(int result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(result);
          // Flags 0 make the call synchronous: transact waits until the remote onTransact has run
          // and written its reply.
          mRemote.transact(Stub.TRANSACTION_onTransactionCancel, _data, _reply, 0);
          // Rethrows here an exception that the remote side recorded in the reply; after
          // writeNoException there is nothing to rethrow.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * FIRST_CALL_TRANSACTION is 1, so this code is 1, and it is the only code the Stub's switch
     * handles besides INTERFACE_TRANSACTION.
     */
    static final int TRANSACTION_onTransactionCancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void onTransactionCancel(int result) throws android.os.RemoteException;
}
