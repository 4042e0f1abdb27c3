/*
 * Reads AppSettings values as text, long, Integer or boolean, each from the system property first
 * and otherwise from the setting's default.
 */
package org.lordelio.settings;

public class AppProp {

    /**
     * The system property of the setting, else its default, else null.
     */
    public static String get(AppSettings setting) {
        String value = System.getProperty(setting.getPropertyKey());
        if (value == null && setting.getDefaultValue() != null) {
            value = setting.getDefaultValue().toString();
        }
        return value;
    }

    public static long getLong(AppSettings setting) {
        // Needs a set property or a default, because a null from get fails at trim.
        return Long.parseLong(get(setting).trim());
    }

    public static Integer getInteger(AppSettings setting) {
        String value = get(setting);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        // Any text other than true, in any case, gives false.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }
}
