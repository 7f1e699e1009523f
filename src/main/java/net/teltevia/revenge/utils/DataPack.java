package net.teltevia.revenge.utils;

import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The fields of one request. getData gives them as the "Data" form param: the JSON object of
 * the fields, encrypted under the login key.
 */
public class DataPack {

    private final HashMap<String, String> mData = new HashMap<>();

    public void put(String key, String value) {
        mData.put(key, value);
    }

    public String get(String key) {
        return mData.get(key);
    }

    /**
     * Returns "" when the fields can't be encrypted.
     */
    public String getData(String key) {
        try {
            return EncryptionUtils.encrypt(key, new JSONObject(mData).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
