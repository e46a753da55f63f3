/*
 * Parcelable that carries a sale. Setters fill the fields, writeToParcel writes them in the order
 * deviceId, transactionId, paymentApp, amount, currencyCode, otherData, and the Parcel constructor
 * reads them back in that order. The constructor is protected so that RefundRequest can read these
 * six fields first and then its own.
 */
package com.oblarix.instorepaymentapi;

import android.os.Parcel;
import android.os.Parcelable;

/** A sale sent to the InStore payment service: amount in cents, currency and the order data. */
public class PaymentRequest implements Parcelable {

    private String deviceId;
    private String transactionId;
    private String paymentApp;
    /**
     * A long, written with writeLong; for example, 1250 cents is 12.50 in the chosen currency.
     */
    private long amount;
    private String currencyCode;
    private String otherData;

    public PaymentRequest() { }

    /**
     * The read order must match writeToParcel exactly: swapping two strings would silently assign
     * them to the wrong fields, and moving the long would misread everything after it.
     */
    protected PaymentRequest(Parcel in) {
        deviceId = in.readString();
        transactionId = in.readString();
        paymentApp = in.readString();
        amount = in.readLong();
        currencyCode = in.readString();
        otherData = in.readString();
    }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public void setPaymentApp(String paymentApp) { this.paymentApp = paymentApp; }
    public void setAmount(long amount) { this.amount = amount; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public void setOtherData(String otherData) { this.otherData = otherData; }

    public String getPaymentApp() { return paymentApp; }
    public long getAmount() { return amount; }
    public String getOtherData() { return otherData; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        out.writeString(transactionId);
        out.writeString(paymentApp);
        out.writeLong(amount);
        out.writeString(currencyCode);
        out.writeString(otherData);
    }

    @Override public int describeContents() { return 0; }

    /**
     * Used by the service's onTransact for payment after the null marker int.
     */
    public static final Creator<PaymentRequest> CREATOR = new Creator<PaymentRequest>() {
        @Override public PaymentRequest createFromParcel(Parcel in) { return new PaymentRequest(in); }
        @Override public PaymentRequest[] newArray(int size) { return new PaymentRequest[size]; }
    };
}
