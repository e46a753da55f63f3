/*
 * Binder plumbing for the service's answers to a caller, with seven methods. The service wraps the
 * callback binder from a payment, refund or printHTML call with asInterface and calls these
 * methods. The Proxy sends each one with FLAG_ONEWAY and no reply parcel, so the sender does not
 * wait, and exceptions in the receiver are not passed back. The caller's Stub subclass receives
 * the calls in onTransact. Five methods carry one string and share the helper texto;
 * onPaymentResult carries a PaymentResponse behind a null marker, and onPrintResult carries an
 * int.
 */
package com.oblarix.instorepaymentapi;

/**
 * Callbacks from the InStore payment service to the caller: the request taken, the final payment
 * result, the printing result and the service's other answers. Each call is one-way.
 */
public interface IInStorePaymentApiCallback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements IInStorePaymentApiCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.oblarix.instorepaymentapi.IInStorePaymentApiCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.oblarix.instorepaymentapi.IInStorePaymentApiCallback
     * interface, generating a proxy if needed.
     */
    public static IInStorePaymentApiCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IInStorePaymentApiCallback))) {
        return ((IInStorePaymentApiCallback)iin);
      }
      return new IInStorePaymentApiCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // INTERFACE_TRANSACTION is answered before the range check and token check, since it carries
      // no token.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      // Only codes 1 to 7, the seven callback codes, are handled here; anything else goes to
      // Binder's own handling.
      if (code < TRANSACTION_onPaymentReceived || code > TRANSACTION_onPaymentAppConfigResponse) {
        return super.onTransact(code, data, reply, flags);
      }
      // Every Proxy method writes the token first, so one check covers all seven cases.
      data.enforceInterface(descriptor);
      switch (code)
      {
        // The cases are matched by value, so their order in the switch does not have to follow the
        // code order.
        case TRANSACTION_onPaymentResult:
          // A nonzero marker means PaymentResponse fields follow; 0 delivers a null response.
          this.onPaymentResult((0!=data.readInt()) ? PaymentResponse.CREATOR.createFromParcel(data) : null);
          // No reply is written: one-way senders pass a null reply parcel, so nothing would read
          // it.
          return true;
        case TRANSACTION_onPrintResult:
          this.onPrintResult(data.readInt());
          return true;
        case TRANSACTION_onPaymentReceived:
          this.onPaymentReceived(data.readString());
          return true;
        case TRANSACTION_onDeviceConfigResponse:
          this.onDeviceConfigResponse(data.readString());
          return true;
        case TRANSACTION_onQrUrlForPinpadResponse:
          this.onQrUrlForPinpadResponse(data.readString());
          return true;
        case TRANSACTION_onMerchantResponse:
          this.onMerchantResponse(data.readString());
          return true;
        // Only onPaymentAppConfigResponse (code 7) reaches this case, because the range check
        // admits 1 to 7 and codes 1 to 6 have their own cases.
        default:
          this.onPaymentAppConfigResponse(data.readString());
          return true;
      }
    }
    private static class Proxy implements IInStorePaymentApiCallback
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
      @Override public void onPaymentReceived(java.lang.String encodedResponse) throws android.os.RemoteException
      {
        texto(Stub.TRANSACTION_onPaymentReceived, encodedResponse);
      }
      @Override public void onPaymentResult(PaymentResponse response) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((response!=null)) {
            // Writes 1 followed by the fields, or just 0, matching the marker the Stub reads.
            _data.writeInt(1);
            response.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // FLAG_ONEWAY with a null reply: transact returns once the data is queued, without
          // waiting for the receiver's handler.
          mRemote.transact(Stub.TRANSACTION_onPaymentResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onPrintResult(int result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(result);
          // One-way like the others, so a failure in the receiver's onPrintResult does not reach
          // this sender.
          mRemote.transact(Stub.TRANSACTION_onPrintResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onDeviceConfigResponse(java.lang.String response) throws android.os.RemoteException
      {
        texto(Stub.TRANSACTION_onDeviceConfigResponse, response);
      }
      @Override public void onQrUrlForPinpadResponse(java.lang.String response) throws android.os.RemoteException
      {
        texto(Stub.TRANSACTION_onQrUrlForPinpadResponse, response);
      }
      @Override public void onMerchantResponse(java.lang.String response) throws android.os.RemoteException
      {
        texto(Stub.TRANSACTION_onMerchantResponse, response);
      }
      @Override public void onPaymentAppConfigResponse(java.lang.String configResponse) throws android.os.RemoteException
      {
        texto(Stub.TRANSACTION_onPaymentAppConfigResponse, configResponse);
      }
      /**
       * texto writes the token and one string. The code decides which method the Stub calls, so it
       * must name one of the five string-reading cases in onTransact.
       */
      private void texto(int code, java.lang.String value) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(value);
          mRemote.transact(code, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Numbered 1 to 7. onPaymentAppConfigResponse must stay last, because the Stub's default case
     * and range check assume it is the highest code.
     */
    static final int TRANSACTION_onPaymentReceived = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onPaymentResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onPrintResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onDeviceConfigResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onQrUrlForPinpadResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onMerchantResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_onPaymentAppConfigResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
  }
  /** The service took the request; carries its own id for it. */
  public void onPaymentReceived(java.lang.String encodedResponse) throws android.os.RemoteException;
  /** The final result of a payment or refund. */
  public void onPaymentResult(PaymentResponse response) throws android.os.RemoteException;
  /** The result of printHTML: 0 printed, negative codes for errors. */
  public void onPrintResult(int result) throws android.os.RemoteException;
  public void onDeviceConfigResponse(java.lang.String response) throws android.os.RemoteException;
  public void onQrUrlForPinpadResponse(java.lang.String response) throws android.os.RemoteException;
  public void onMerchantResponse(java.lang.String response) throws android.os.RemoteException;
  public void onPaymentAppConfigResponse(java.lang.String configResponse) throws android.os.RemoteException;
}
