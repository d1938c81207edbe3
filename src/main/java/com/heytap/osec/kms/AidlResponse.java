/*
 * Carries the result of an SMS-code step across a binder boundary as a small mutable value. A
 * sender builds it with the no-argument constructor and chained setters, then writeToParcel
 * flattens it. The receiving side rebuilds it through CREATOR, which calls the Parcel constructor.
 */
package com.heytap.osec.kms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the SMS-code steps, sent through IKmsCallback.onSmsCodeResponse. Setters return this,
 * so calls chain. The parcel holds errorCode, erroMessage, requestId, lastTime in that order.
 */
public final class AidlResponse implements Parcelable {
    /**
     * CREATOR is what the binder stubs use to turn the flattened fields back into an object;
     * newArray only sizes an empty array.
     */
    public static final Creator<AidlResponse> CREATOR = new Creator<AidlResponse>() {
        @Override
        public AidlResponse createFromParcel(Parcel parcel) {
            return new AidlResponse(parcel);
        }

        @Override
        public AidlResponse[] newArray(int size) {
            return new AidlResponse[size];
        }
    };
    private int errorCode;
    private String erroMessage;
    private String requestId;
    private long lastTime;

    public AidlResponse() {
    }

    /**
     * Reads must follow the write order in writeToParcel exactly, field by field and type by type;
     * one mismatch shifts every later read.
     */
    public AidlResponse(Parcel parcel) {
        this.errorCode = parcel.readInt();
        this.erroMessage = parcel.readString();
        this.requestId = parcel.readString();
        this.lastTime = parcel.readLong();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public AidlResponse setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErroMessage() {
        return erroMessage;
    }

    public AidlResponse setErroMessage(String erroMessage) {
        this.erroMessage = erroMessage;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public AidlResponse setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public long getLastTime() {
        return lastTime;
    }

    public AidlResponse setLastTime(long lastTime) {
        this.lastTime = lastTime;
        return this;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.erroMessage);
        parcel.writeString(this.requestId);
        parcel.writeLong(this.lastTime);
    }
}
