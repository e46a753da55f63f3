/*
 * Parcelable carrying the service's final answer, which the service fills with setters and sends
 * through onPaymentResult. writeToParcel and the private Parcel constructor use the same field
 * order: transactionType, amount, result, status, transactionNumber, additionalData.
 * describeContents returns 0, because the parcel carries no file descriptors.
 */
package com.oblarix.instorepaymentapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The final answer of the InStore payment service to a sale or refund: its type, amount in cents,
 * result (100 accepted, 101 not accepted), status code, transaction number and card data as JSON.
 */
public class PaymentResponse implements Parcelable {

    private String transactionType;
    private long amount;
    private int result;
    private int status;
    private String transactionNumber;
    private String additionalData;

    public PaymentResponse() { }

    /**
     * Private, so only CREATOR rebuilds instances from a parcel. The two ints must stay in the
     * order result then status, as written by writeToParcel; swapping them would deliver 100 as
     * the status instead of the result.
     */
    private PaymentResponse(Parcel in) {
        transactionType = in.readString();
        amount = in.readLong();
        result = in.readInt();
        status = in.readInt();
        transactionNumber = in.readString();
        additionalData = in.readString();
    }

    public String getTransactionType() { return transactionType; }
    public long getAmount() { return amount; }
    public int getResult() { return result; }
    public int getStatus() { return status; }
    public String getTransactionNumber() { return transactionNumber; }
    public String getAdditionalData() { return additionalData; }

    public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
    public void setAmount(long amount) { this.amount = amount; }
    public void setResult(int result) { this.result = result; }
    public void setStatus(int status) { this.status = status; }
    public void setTransactionNumber(String transactionNumber) { this.transactionNumber = transactionNumber; }
    public void setAdditionalData(String additionalData) { this.additionalData = additionalData; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionType);
        out.writeLong(amount);
        out.writeInt(result);
        out.writeInt(status);
        out.writeString(transactionNumber);
        out.writeString(additionalData);
    }

    @Override public int describeContents() { return 0; }

    /**
     * Used by the callback Stub's onPaymentResult case once the marker int is nonzero.
     */
    public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {
        @Override public PaymentResponse createFromParcel(Parcel in) { return new PaymentResponse(in); }
        @Override public PaymentResponse[] newArray(int size) { return new PaymentResponse[size]; }
    };
}
