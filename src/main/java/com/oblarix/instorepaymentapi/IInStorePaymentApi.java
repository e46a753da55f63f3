/*
 * Binder plumbing for a payment service with five calls, on both the caller's side and the
 * service's side. getVersion returns a string in the reply. payment, refund, printHTML and
 * cancelTransaction send their arguments plus a callback binder and return nothing; their results
 * arrive later through IInStorePaymentApiCallback or ICancelTransactionCallback. The Proxy writes
 * arguments in a fixed order and the Stub's onTransact reads them back in that same order, so the
 * two must change together. Every Proxy call uses flags 0, so the caller blocks until the
 * service's onTransact has returned.
 */
package com.oblarix.instorepaymentapi;

/**
 * Client side of the InStore payment service's AIDL: version, sale, refund, ticket printing and
 * cancellation. Results come back through the callbacks passed in each call.
 */
public interface IInStorePaymentApi extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements IInStorePaymentApi
  {
    private static final java.lang.String DESCRIPTOR = "com.oblarix.instorepaymentapi.IInStorePaymentApi";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.oblarix.instorepaymentapi.IInStorePaymentApi interface,
     * generating a proxy if needed.
     */
    public static IInStorePaymentApi asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IInStorePaymentApi))) {
        return ((IInStorePaymentApi)iin);
      }
      return new IInStorePaymentApi.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // INTERFACE_TRANSACTION is answered before the range check and before enforceInterface,
      // because that query carries no interface token.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      // Codes outside the five call codes, 1 to 5, go to Binder's own handling. This check relies
      // on the codes being consecutive, as declared at the end of Stub.
      if (code < TRANSACTION_getVersion || code > TRANSACTION_cancelTransaction) {
        return super.onTransact(code, data, reply, flags);
      }
      // The token is checked once here for all five calls, since every Proxy method writes it
      // first.
      data.enforceInterface(descriptor);
      switch (code)
      {
        case TRANSACTION_getVersion:
        {
          java.lang.String _result = this.getVersion();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_payment:
        {
          // The leading int is the Proxy's null marker. A value of 0 means the request was null
          // and no fields follow; any other value means PaymentRequest fields follow.
          PaymentRequest _arg0 = (0!=data.readInt()) ? PaymentRequest.CREATOR.createFromParcel(data) : null;
          // The callback binder is read after the request, matching the Proxy's write order; a
          // null binder becomes a null callback through asInterface.
          this.payment(_arg0, IInStorePaymentApiCallback.Stub.asInterface(data.readStrongBinder()));
          break;
        }
        case TRANSACTION_refund:
        {
          // Refunds must be read with RefundRequest.CREATOR, which reads the transaction number
          // written after the sale fields; PaymentRequest.CREATOR would leave that string unread.
          RefundRequest _arg0 = (0!=data.readInt()) ? RefundRequest.CREATOR.createFromParcel(data) : null;
          this.refund(_arg0, IInStorePaymentApiCallback.Stub.asInterface(data.readStrongBinder()));
          break;
        }
        case TRANSACTION_printHTML:
        {
          java.lang.String _arg0 = data.readString();
          java.lang.String _arg1 = data.readString();
          this.printHTML(_arg0, _arg1, IInStorePaymentApiCallback.Stub.asInterface(data.readStrongBinder()));
          break;
        }
        // Only TRANSACTION_cancelTransaction (5) reaches this case, because the range check admits
        // codes 1 to 5 and the other four have their own cases.
        default:
        {
          java.lang.String _arg0 = data.readString();
          java.lang.String _arg1 = data.readString();
          this.cancelTransaction(_arg0, _arg1, ICancelTransactionCallback.Stub.asInterface(data.readStrongBinder()));
          break;
        }
      }
      // The four void calls share this reply, which the Proxy's readException in send expects to
      // find.
      reply.writeNoException();
      return true;
    }
    private static class Proxy implements IInStorePaymentApi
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
      @Override public java.lang.String getVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void payment(PaymentRequest request, IInStorePaymentApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        _data.writeInterfaceToken(DESCRIPTOR);
        // Writes 1 followed by the fields, or just 0; the Stub checks this marker before calling
        // createFromParcel.
        if ((request!=null)) {
          _data.writeInt(1);
          request.writeToParcel(_data, 0);
        }
        else {
          _data.writeInt(0);
        }
        // A null callback is sent as a null binder, so the service receives a null callback.
        _data.writeStrongBinder(callback == null ? null : callback.asBinder());
        send(Stub.TRANSACTION_payment, _data);
      }
      @Override public void refund(RefundRequest request, IInStorePaymentApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        _data.writeInterfaceToken(DESCRIPTOR);
        if ((request!=null)) {
          _data.writeInt(1);
          // RefundRequest.writeToParcel writes the six sale fields and then the transaction
          // number.
          request.writeToParcel(_data, 0);
        }
        else {
          _data.writeInt(0);
        }
        _data.writeStrongBinder(callback == null ? null : callback.asBinder());
        send(Stub.TRANSACTION_refund, _data);
      }
      @Override public void printHTML(java.lang.String deviceId, java.lang.String html, IInStorePaymentApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        _data.writeInterfaceToken(DESCRIPTOR);
        _data.writeString(deviceId);
        _data.writeString(html);
        _data.writeStrongBinder(callback == null ? null : callback.asBinder());
        send(Stub.TRANSACTION_printHTML, _data);
      }
      @Override public void cancelTransaction(java.lang.String deviceId, java.lang.String transactionId, ICancelTransactionCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        _data.writeInterfaceToken(DESCRIPTOR);
        _data.writeString(deviceId);
        _data.writeString(transactionId);
        _data.writeStrongBinder(callback == null ? null : callback.asBinder());
        send(Stub.TRANSACTION_cancelTransaction, _data);
      }
      /** Sends a call that returns nothing; the call waits for the remote side to take it. */
      private void send(int code, android.os.Parcel _data) throws android.os.RemoteException
      {
        // send takes ownership of _data and recycles it in finally along with the reply, so
        // callers must not touch the parcel afterwards.
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          mRemote.transact(code, _data, _reply, 0);
          // Rethrows an exception raised in the service's handler; if there was none, the reply
          // holds nothing more to read.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * With FIRST_CALL_TRANSACTION equal to 1, getVersion is 1 and cancelTransaction is 5. The
     * range check and the default case in onTransact depend on this order, so a new call must be
     * numbered after cancelTransaction and the check widened.
     */
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_payment = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_refund = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_printHTML = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_cancelTransaction = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
  }
  public java.lang.String getVersion() throws android.os.RemoteException;
  public void payment(PaymentRequest request, IInStorePaymentApiCallback callback) throws android.os.RemoteException;
  public void refund(RefundRequest request, IInStorePaymentApiCallback callback) throws android.os.RemoteException;
  public void printHTML(java.lang.String deviceId, java.lang.String html, IInStorePaymentApiCallback callback) throws android.os.RemoteException;
  public void cancelTransaction(java.lang.String deviceId, java.lang.String transactionId, ICancelTransactionCallback callback) throws android.os.RemoteException;
}
