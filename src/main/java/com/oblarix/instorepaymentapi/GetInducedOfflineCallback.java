/*
 * Carries one string result across Binder IPC to a callback. Stub receives incoming transactions
 * and hands them to the local onResult. Proxy is what asInterface returns for a binder in another
 * process: it packs the string into a Parcel and sends it. Both sides must agree on DESCRIPTOR and
 * TRANSACTION_onResult, because the receiving side checks the token that Proxy writes. A fallback
 * registered once through setDefaultImpl is used by Proxy only when the remote transact returns
 * false.
 */
package com.oblarix.instorepaymentapi;

public interface GetInducedOfflineCallback extends android.os.IInterface
{
  /** Default implementation for GetInducedOfflineCallback. */
  class Default implements GetInducedOfflineCallback
  {
    /**
     * Ignores the result, and asBinder returns null, so this instance cannot itself be sent to
     * another process.
     */
    @Override public void onResult(java.lang.String responseCode) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements GetInducedOfflineCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.oblarix.instorepaymentapi.GetInducedOfflineCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets queryLocalInterface return this same object in its own
      // process, so asInterface never wraps it in a Proxy there.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.oblarix.instorepaymentapi.GetInducedOfflineCallback interface,
     * generating a proxy if needed.
     */
    public static GetInducedOfflineCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A non-null local interface means the binder lives in this process, so calls go straight to
      // the object without parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof GetInducedOfflineCallback))) {
        return ((GetInducedOfflineCallback)iin);
      }
      return new GetInducedOfflineCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onResult:
        {
          // Rejects a parcel whose interface token is not DESCRIPTOR, throwing SecurityException
          // before any argument is read.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onResult(_arg0);
          // Writes the header that the caller's readException consumes; an exception thrown by
          // onResult means this line is never reached.
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Any other code goes to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements GetInducedOfflineCallback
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
      @Override public void onResult(java.lang.String responseString) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(responseString);
          // Flags 0 make this a synchronous call that blocks until the remote onResult returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
          // transact returns false when the remote side did not handle the code, and in that case
          // the registered fallback receives the result locally.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onResult(responseString);
            return;
          }
          // Rethrows on this side any exception that the remote side recorded in the reply.
          _reply.readException();
        }
        finally {
          // Both parcels come from a pool and go back to it on every path, including when an
          // exception is thrown.
          _reply.recycle();
          _data.recycle();
        }
      }
      public static GetInducedOfflineCallback sDefaultImpl;
    }
    static final int TRANSACTION_onResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Only the first non-null implementation is kept: a second call after one is stored throws,
     * and passing null stores nothing and returns false.
     */
    public static boolean setDefaultImpl(GetInducedOfflineCallback impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static GetInducedOfflineCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onResult(java.lang.String responseString) throws android.os.RemoteException;
}
