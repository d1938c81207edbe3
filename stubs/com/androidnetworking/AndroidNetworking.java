// Stand-in for the Fast-Android-Networking library (com.amitshekhar.android:android-networking), which is
// not served. Only what IdentifyManager calls: post(url).addApplicationJsonBody(obj).build().executeForString(),
// done as a real, synchronous HTTP POST with HttpURLConnection (see ANRequest).
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
