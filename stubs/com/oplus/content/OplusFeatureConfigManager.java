// Stand-in for the vendor framework's feature configuration. A feature is present when it is listed in
// the system property oplus.stub.features (comma-separated feature names).
package com.oplus.content;

import android.os.SystemProperties;

import java.util.Arrays;

public class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String feature) {
        return Arrays.asList(SystemProperties.get("oplus.stub.features", "").split(",")).contains(feature);
    }
}
