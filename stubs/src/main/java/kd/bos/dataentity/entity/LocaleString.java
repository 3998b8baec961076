// Host stand-in: a text kept per language, as the platform's LocaleString; plain, in memory.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public String getLocaleValue() {
        String text = get(DEFAULT_LANG);
        return text != null || isEmpty() ? text : values().iterator().next();
    }

    public void setLocaleValue(String text) {
        put(DEFAULT_LANG, text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
