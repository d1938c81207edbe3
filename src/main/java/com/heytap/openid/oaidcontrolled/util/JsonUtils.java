/*
 * Thin helpers around one shared Gson instance for converting between objects and JSON. It also
 * offers a quick test of whether a string looks like JSON.
 */
package com.heytap.openid.oaidcontrolled.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JsonUtils {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String str, Class<T> cls) throws JsonSyntaxException {
        return gson.fromJson(str, cls);
    }

    /**
     * Builds the TypeToken from a runtime Type, so generic targets such as a List of some class
     * can be parsed.
     */
    public static <T> T fromJson(String str, Type type) throws JsonSyntaxException {
        return (T) gson.fromJson(str, TypeToken.get(type));
    }

    /**
     * A cheap check, not a parse: "a{b}c" or even "}{" passes, while null, "" and "[1]" fail.
     */
    public static boolean isJSONString(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return str.contains("{") && str.contains("}");
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
