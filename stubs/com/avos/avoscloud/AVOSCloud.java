// Stand-in for the AVOSCloud SDK and the cloud behind it, neither of which can be had here.
// The cloud is one local JSON data file: for each class name a list of records, typed values
// written as {"__type": "Pointer" | "File" | "Date" | "GeoPoint", ...}; files are the records of
// "_File", read from their url (absolute, or a path beside the data file). The file is the one the
// system property avoscloud.data names, else the sample in stubs/data. Answers come later on the
// main thread, never inside the call, as from a server.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AVOSCloud {
    public static final String DATA_PROPERTY = "avoscloud.data";
    static final String SAMPLE_DATA = "stubs/data/cloud.json";

    static boolean debugLogEnabled;
    static JSONObject data = new JSONObject();
    static File dataFolder;
    /**
     * Set when the data file cannot be read; every query then answers with it, as an unreachable
     * server would.
     */
    static Exception unreachable;

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    /**
     * The context, applicationId and clientKey are ignored here. The SDK uses them to reach its
     * cloud service.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        File file = new File(System.getProperty(DATA_PROPERTY, SAMPLE_DATA)).getAbsoluteFile();
        dataFolder = file.getParentFile();
        try {
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            unreachable = null;
        } catch (IOException | JSONException e) {
            data = new JSONObject();
            unreachable = e;
        }
        log("cloud data: " + file + (unreachable == null ? "" : " cannot be read: " + unreachable));
    }

    static JSONArray records(String className) {
        JSONArray records = data.optJSONArray(className);
        return records == null ? new JSONArray() : records;
    }

    static JSONObject find(String className, String objectId) {
        JSONArray records = records(className);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && objectId.equals(record.optString("objectId"))) {
                return record;
            }
        }
        return null;
    }

    static void answerLater(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static void log(String message) {
        if (debugLogEnabled) {
            Log.d("AVOSCloud", message);
        }
    }
}
