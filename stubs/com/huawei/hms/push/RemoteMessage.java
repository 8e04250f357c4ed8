package com.huawei.hms.push;

import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the push SDK's data message: built from the pushed string map. */
public class RemoteMessage {

    private final Map<String, String> dataOfMap;

    public RemoteMessage(Map<String, String> dataOfMap) {
        this.dataOfMap = dataOfMap;
    }

    /** The data as a JSON object. */
    public String getData() {
        return new JSONObject(dataOfMap).toString();
    }

    public Map<String, String> getDataOfMap() {
        return dataOfMap;
    }
}
