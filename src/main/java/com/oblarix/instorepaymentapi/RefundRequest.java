/*
 * A sale plus the transactionNumber of the sale being refunded. writeToParcel appends that number
 * after the parent's six fields, and the Parcel constructor reads it after super(in), so the
 * layout is the sale's layout plus one trailing string.
 */
package com.oblarix.instorepaymentapi;

import android.os.Parcel;

/** A refund sent to the InStore payment service: a sale's fields plus the number of the sale refunded. */
public class RefundRequest extends PaymentRequest {

    private String transactionNumber;

    public RefundRequest() { }

    private RefundRequest(Parcel in) {
        super(in);
        transactionNumber = in.readString();
    }

    public void setTransactionNumber(String transactionNumber) { this.transactionNumber = transactionNumber; }
    public String getTransactionNumber() { return transactionNumber; }

    @Override public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(transactionNumber);
    }

    /**
     * Declared separately from the parent's CREATOR; the Stub's refund case uses this one so that
     * the trailing transaction number is read.
     */
    public static final Creator<RefundRequest> CREATOR = new Creator<RefundRequest>() {
        @Override public RefundRequest createFromParcel(Parcel in) { return new RefundRequest(in); }
        @Override public RefundRequest[] newArray(int size) { return new RefundRequest[size]; }
    };
}
