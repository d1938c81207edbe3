/*
 * Holds a token, an ssoid and a device id and carries them across Android Parcels. writeToParcel
 * writes the three strings in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order. The no-argument constructor keeps the preset field values,
 * while the three-argument constructor and the setters replace them.
 */
package com.heytap.osec.kms;

import android.os.Parcel;
import android.os.Parcelable;

public final class SiginAccountTest implements Parcelable
{
    /**
     * Android looks up this public static field by its name when unmarshalling; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<SiginAccountTest> CREATOR;
    private  String token = "testuser-2020-01-01-12:00:00";
    private  String ssoid = "testuser";
    private  String deviceId = "000000000000000";

    static {
        CREATOR = new Creator<SiginAccountTest>() {
            @Override
            public SiginAccountTest createFromParcel(Parcel parcel) {
                return new SiginAccountTest(parcel);
            }

            @Override
            public SiginAccountTest[] newArray(int size) {
                return new SiginAccountTest[size];
            }
        };
    }

    public SiginAccountTest() {
    }

    /**
     * Must read in the order writeToParcel writes (token, ssoid, deviceId); reordering either side
     * silently swaps field values.
     */
    public SiginAccountTest(Parcel parcel) {
        this.token = parcel.readString();
        this.ssoid = parcel.readString();
        this.deviceId = parcel.readString();
    }

    public SiginAccountTest(String token, String ssoid, String deviceId) {
        this.token = token;
        this.ssoid = ssoid;
        this.deviceId = deviceId;
    }

    /**
     * Zero, because the parcel carries only strings and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getSsoid() {
        return this.ssoid;
    }

    public String getToken() {
        return this.token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSsoid(String ssoid) {
        this.ssoid = ssoid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.token);
        parcel.writeString(this.ssoid);
        parcel.writeString(this.deviceId);
    }
}
