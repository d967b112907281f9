/*
 * Reads, writes and removes key/value settings in Android SharedPreferences. Each category is its
 * own preferences file opened in private mode, and a null category falls back to DefaultCategory.
 * Getters return a fixed fallback (null, -1 or false) for a null key, a missing key or a read
 * error, so a stored -1 or false looks like absence unless containsConfig is checked. saveConfigs
 * picks the storage type from each value's runtime class and stores bitmaps and other serializable
 * objects as Base64 strings, which getBitmapConfig and getSerializableConfig decode back.
 */
package com.calvoria.ha.webapp.scorpio.misc;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;

import static android.content.Context.MODE_PRIVATE;

// 用于持久化存储相关内容
public class PersistentMgr {
    /**
     * Eagerly created shared instance; it holds no mutable state, so all state lives in the
     * preferences files.
     */
    private static PersistentMgr instance = new PersistentMgr();

    public final static String DefaultCategory = "LifeSmart";

    public static PersistentMgr instance() {
        return instance;
    }

    /**
     * Lets callers tell a missing key from a stored value that equals a getter's fallback, e.g. an
     * int stored as -1.
     */
    public boolean containsConfig(String category, String key) {
        if (key == null)
            return false;

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        return sp.contains(key);
    }

    public String getStringConfig(String category, String key) {
        if (key == null)
            return null;

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        try {
            // SharedPreferences throws ClassCastException when the key holds a non-string value;
            // the catch below turns that into null.
            return sp.getString(key, null);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public int getIntConfig(String category, String key) {
        if (key == null)
            return -1;

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        try {
            // -1 is returned for a missing key, a key of another type and a stored -1 alike.
            return sp.getInt(key, -1);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return -1;
    }

    public long getLongConfig(String category, String key) {
        if (key == null)
            return -1;

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        try {
            return sp.getLong(key, -1);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return -1;
    }

    public float getFloatConfig(String category, String key) {
        if (key == null) {
            return -1;
        }

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        try {
            // A value saved from a Double is read back here, because saveConfigs narrows doubles
            // to float.
            return sp.getFloat(key, -1);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return -1;
    }

    public boolean getBooleanConfig(String category, String key) {
        if (key == null)
            return false;

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        try {
            return sp.getBoolean(key, false);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }

    public Bitmap getBitmapConfig(String category, String key) {
        if (key == null) {
            return null;
        }

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        // The empty default sends a missing key and an empty stored string down the same
        // null-return path.
        String imageBase64 = sp.getString(key, "");
        if(imageBase64 == null || imageBase64.isEmpty()){
            return null;
        }
        // 将Base64位编码的图片进行解码，通过解码后的字符串数组加载成一张图片
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(imageBase64.getBytes(), Base64.DEFAULT));
        // decodeStream returns null when the decoded bytes are not a readable image.
        return BitmapFactory.decodeStream(bais);
    }

    public Serializable getSerializableConfig(String category, String key) {
        if (key == null) {
            return null;
        }

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        String encodedString = sp.getString(key, "");
        if (encodedString == null || encodedString.length() == 0) {
            return null;
        }

        try {
            // Convert from Base64 to object
            byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);

            // Expects the serialization stream written by saveConfigs; bad Base64, a corrupt
            // stream or an unknown class lands in the catch and yields null.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decodedBytes));
            return (Serializable) ois.readObject();
        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    // 保存配置
    public void saveConfigs(String category, Map<String,Object> map) {
        // A null or empty map returns before any file is opened, so nothing is committed.
        if (map == null || map.isEmpty()) {
            return;
        }

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : map.keySet()) {
            Object value = map.get(key);

            // Branch order matters: Boolean, the boxed numbers and String are all Serializable, so
            // they must be matched before the Serializable branch to keep their native types. A
            // null value matches no branch and is skipped, leaving any existing key in place.
            if(value instanceof Boolean){
                editor.putBoolean(key, (Boolean) value);
            } else if(value instanceof Integer){
                editor.putInt(key, (Integer) value);
            } else if(value instanceof Long){
                editor.putLong(key, (Long) value);
            } else if(value instanceof Float){
                editor.putFloat(key, (Float) value);
            } else if(value instanceof Double){
                // Narrowed because SharedPreferences has no double type; 0.1 comes back as the
                // nearest float, not the exact double.
                editor.putFloat(key, (float)((Double)value).doubleValue());
            } else if(value instanceof Bitmap){
                Bitmap bitmap = (Bitmap) value;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 80 is lossy and drops transparency, so the bitmap read back
                // differs from the one saved.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                String imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                editor.putString(key, imageBase64);
            } else if(value instanceof String){
                editor.putString(key, (String) value);
            } else if(value instanceof Serializable){
                // Serializable to String using Base64 format
                String encodedString = null;
                try {
                    // Convert to byte array
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(value);
                    oos.close();

                    // Convert to a Base64 String
                    encodedString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                } catch(Exception exp) {
                    exp.printStackTrace();
                }

                // If serialization fails only this key is left unchanged; the other entries are
                // still written.
                if (encodedString != null) {
                    editor.putString(key, encodedString);
                }
            } else{
                if (value != null) {
                    editor.putString(key, value.toString());
                }
            }
        }
        // commit writes synchronously on the calling thread, storing all entries of this call
        // together.
        editor.commit();
    }

    public void clearConfigs(String category, HashSet<String> keyList) {
        if (keyList == null || keyList.isEmpty()) {
            return;
        }

        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : keyList) {
            editor.remove(key);
        }
        editor.commit();
    }

    public void clearAllConfigs(String category) {
        // Remove all configurations
        if (category == null) {
            category = DefaultCategory;
        }
        SharedPreferences sp = MiscUtils.getContext().getSharedPreferences(category, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Only this category's file is emptied; other categories keep their keys.
        editor.clear();
        editor.commit();
    }
}
