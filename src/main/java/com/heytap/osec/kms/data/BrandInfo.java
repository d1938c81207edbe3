/*
 * Captures hardware name, model, product and brand from Build, plus the IsRootUtil root check,
 * once at construction. It hands them on either as an OmkmsService.DeviceInfo message or as a
 * readable string. The constructor overwrites the field initializers' "unknown" values.
 */
package com.heytap.osec.kms.data;

import android.os.Build;

import com.heytap.osec.kms.utils.IsRootUtil;

import omkmsservice.OmkmsService;

public class BrandInfo {

    private String hardwareName = "unknown";

    private String model = "unknown";

    private String product = "unknown";

    private String brand = "unknown";
    /**
     * Package-private, unlike the other fields, so code in this package can read or change it
     * directly without the getter.
     */
    boolean rootStatus = false;

    public BrandInfo() {
        this.hardwareName = Build.HARDWARE;
        this.model = Build.MODEL;
        this.product = Build.PRODUCT;
        this.brand = Build.BRAND;
        this.rootStatus = IsRootUtil.isDeviceRooted();
    }

    public String getBrand() {
        return this.brand;
    }

    /**
     * Builds a fresh message from the current field values on every call, so a change to
     * rootStatus made before the call is reflected in the result.
     */
    public OmkmsService.DeviceInfo getDeviceInfo() {
        return OmkmsService.DeviceInfo.newBuilder()
                .setBrand(this.brand)
                .setProduct(this.product)
                .setHardwareName(this.hardwareName)
                .setModel(this.model)
                .setIsRoot(this.rootStatus)
                .build();
    }

    public String getHardwareName() {
        return this.hardwareName;
    }

    public String getModel() {
        return this.model;
    }

    public String getProduct() {
        return this.product;
    }

    public boolean isRootStatus() {
        return this.rootStatus;
    }

    /**
     * Example output: BrandInfo{hardwareName='hw', model='m1', product='p1', brand='b1',
     * rootStatus=false}.
     */
    public String toString() {
        StringBuilder builder=new StringBuilder();
        builder.append("BrandInfo{hardwareName='");
        builder.append(hardwareName).append('\'');
        builder.append(", model='");
        builder.append(model);
        builder.append('\'');
        builder.append(", product='");
        builder.append(product);
        builder.append('\'');
        builder.append(", brand='");
        builder.append(brand);
        builder.append('\'');
        builder.append(", rootStatus=");
        builder.append(rootStatus);
        builder.append('}');
        return builder.toString();
    }
}
