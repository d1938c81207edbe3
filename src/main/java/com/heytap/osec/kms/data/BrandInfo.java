package com.heytap.osec.kms.data;

import android.os.Build;

import com.heytap.osec.kms.utils.IsRootUtil;

import omkmsservice.OmkmsService;

/**
 * Device identity read from Build at construction and converted into the protobuf DeviceInfo.
 */
public class BrandInfo {

    /**
     * The "unknown" defaults are always replaced in the constructor.
     */
    private String hardwareName = "unknown";

    private String module = "unknown";

    private String product = "unknown";

    private String brand = "unknown";
    boolean rootStatus = false;

    public BrandInfo() {
        this.hardwareName = Build.HARDWARE;
        // The field named module holds Build.MODEL and is sent as the model field of DeviceInfo.
        this.module = Build.MODEL;
        this.product = Build.PRODUCT;
        this.brand = Build.BRAND;
        this.rootStatus = IsRootUtil.isDeviceRooted();
    }

    public String getBrand() {
        return this.brand;
    }

    /**
     * Builds a new message on each call from the values fixed at construction.
     */
    public OmkmsService.DeviceInfo getDeviceInfo() {
        return OmkmsService.DeviceInfo.newBuilder()
                .setBrand(this.brand)
                .setProduct(this.product)
                .setHardwareName(this.hardwareName)
                .setModel(this.module)
                .setIsRoot(this.rootStatus)
                .build();
    }

    public String getHardwareName() {
        return this.hardwareName;
    }

    public String getModule() {
        return this.module;
    }

    public String getProduct() {
        return this.product;
    }

    public boolean isRootStatus() {
        return this.rootStatus;
    }

    /**
     * Example output: BrandInfo{hardwareName='hw', module='m1', product='p1', brand='b1',
     * rootStatus=false}.
     */
    public String toString() {
        StringBuilder builder=new StringBuilder();
        builder.append("BrandInfo{hardwareName='");
        builder.append(hardwareName).append('\'');
        builder.append(", module='");
        builder.append(module);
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
