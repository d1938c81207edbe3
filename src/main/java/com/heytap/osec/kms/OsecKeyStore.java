/*
 * Reports the state of a key store instance to a client over binder. A sender fills a fresh object
 * with chained setters, and writeToParcel flattens its four fields. CREATOR rebuilds them through
 * the Parcel constructor.
 */
package com.heytap.osec.kms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the KMS instance, sent through IKmsCallback.onReqKmsInstanceResponse. Setters return
 * this, so calls chain. The parcel holds errorCode, errorMessage, available, keySize in that order.
 */
public final class OsecKeyStore implements Parcelable {
    public static final Creator<OsecKeyStore> CREATOR = new Creator<OsecKeyStore>() {
        @Override
        public OsecKeyStore createFromParcel(Parcel parcel) {
            return new OsecKeyStore(parcel);
        }

        @Override
        public OsecKeyStore[] newArray(int size) {
            return new OsecKeyStore[size];
        }
    };
    private int errorCode;
    private String errorMessage;
    private boolean available;
    private int keySize;

    public OsecKeyStore() {
    }

    /**
     * Reads must follow writeToParcel's order: int, string, int, int. A new field has to be added
     * at the same position on both sides.
     */
    public OsecKeyStore(Parcel parcel) {
        this.errorCode = parcel.readInt();
        this.errorMessage = parcel.readString();
        // available travels as an int. writeToParcel writes 1 for true and 0 for false, and any
        // non-zero int reads back as true.
        this.available = parcel.readInt() != 0;
        this.keySize = parcel.readInt();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public OsecKeyStore setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public OsecKeyStore setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public boolean isAvailable() {
        return available;
    }

    public OsecKeyStore setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    public int getKeySize() {
        return keySize;
    }

    public OsecKeyStore setKeySize(int keySize) {
        this.keySize = keySize;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.errorMessage);
        parcel.writeInt(this.available ? 1 : 0);
        parcel.writeInt(this.keySize);
    }
}
