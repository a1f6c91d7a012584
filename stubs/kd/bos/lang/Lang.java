// Stand-in of the platform's language of the current request: one, Chinese (zh_CN).
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }
}
