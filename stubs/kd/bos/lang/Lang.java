// Stand-in of the platform's language: the one language of this process.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The locale of the language ("zh_CN"). */
    public java.util.Locale getLocale() {
        return java.util.Locale.SIMPLIFIED_CHINESE;
    }

    public static Lang get() {
        return zh_CN;
    }
}
