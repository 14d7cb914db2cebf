/*
 * Key-value settings store whose typed get and set methods by string key are all implemented
 * natively; getIntegerForKeyWithDefaultValue takes a fallback value, and flush is a separate
 * native call.
 */
package com.zallavio.magicgifts;

public class UserDefaults {
    public native void setIntegerForKey(String key, int value);
    public native int getIntegerForKey(String key);
    public native int getIntegerForKeyWithDefaultValue(String key, int value);

    public native void setStringForKey(String key, String value);
    public native String getStringForKey(String key);

    public native void flush();

    public native boolean getBooleanForKey(String key);
    public native void setBooleanForKey(String key, boolean value);
}
