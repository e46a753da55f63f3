/*
 * Delivers a single string result through Binder, either inside one process or between processes.
 * Stub is the receiving end and dispatches each incoming onResult transaction to the subclass.
 * Proxy is the sending end and parcels the string for the remote binder. asInterface chooses
 * between them according to whether the binder answers queryLocalInterface for DESCRIPTOR. When
 * the remote transact reports it did not handle the call, Proxy hands the string to a process-wide
 * default implementation, which can be set only once.
 */
package com.oblarix.instorepaymentapi;

@SuppressWarnings("ALL")
public interface SetInducedOfflineCallback extends android.os.IInterface
{
  /** Default implementation for SetInducedOfflineCallback. */
  class Default implements SetInducedOfflineCallback
  {
    /**
     * A no-op result handler whose asBinder is null, so it can only serve in-process, for example
     * as the registered fallback.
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
  public static abstract class Stub extends android.os.Binder implements com.oblarix.instorepaymentapi.SetInducedOfflineCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.oblarix.instorepaymentapi.SetInducedOfflineCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching under DESCRIPTOR is what makes asInterface return this object directly inside
      // its own process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.oblarix.instorepaymentapi.SetInducedOfflineCallback interface,
     * generating a proxy if needed.
     */
    public static SetInducedOfflineCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Returns this same object when the binder is local, so no marshaling takes place.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof SetInducedOfflineCallback))) {
        return ((SetInducedOfflineCallback)iin);
      }
      return new SetInducedOfflineCallback.Stub.Proxy(obj);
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
          // Throws SecurityException if the sender's interface token does not match DESCRIPTOR, so
          // a parcel meant for another interface is never decoded.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onResult(_arg0);
          // The caller's readException reads this header; it is skipped if onResult throws.
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes other than the two handled here use Binder's default behavior.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements SetInducedOfflineCallback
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
          // The token must come before the string, because the receiver checks it with
          // enforceInterface before it reads the argument.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(responseString);
          // Flag 0 makes the call synchronous, so it waits for the remote onResult to finish.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
          // A false status means the remote side did not handle this transaction, so the string is
          // passed to the default implementation instead, if one was set.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onResult(responseString);
            return;
          }
          // An exception reported by the remote side is rethrown here.
          _reply.readException();
        }
        finally {
          // Returns both pooled parcels whether the call succeeds, falls back or throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      public static SetInducedOfflineCallback sDefaultImpl;
    }
    static final int TRANSACTION_onResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Throws if a default is already stored. A null argument leaves the slot empty and returns
     * false, so a later non-null call can still succeed.
     */
    public static boolean setDefaultImpl(SetInducedOfflineCallback impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static SetInducedOfflineCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onResult(java.lang.String responseString) throws android.os.RemoteException;
}
