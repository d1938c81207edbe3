package com.heytap.osec.kms.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device-account claim for a certificate request: which device of which account asks for a
 * certificate on which public key. toString gives it as JSON text.
 */
public class GenCsrDeviceAccount {
    private final String deviceId;
    private final String ssoid;
    private final String pemPublicKey;

    public GenCsrDeviceAccount(String deviceId, String ssoid, String pemPublicKey) {
        this.deviceId = deviceId;
        this.ssoid = ssoid;
        this.pemPublicKey = pemPublicKey;
    }

    @Override
    public String toString() {
        Map<String, String> claim = new LinkedHashMap<>();
        claim.put("device_id", deviceId);
        claim.put("ssoid", ssoid);
        claim.put("public_key", pemPublicKey);
        return new JSONObject(claim).toString();
    }
}
