// Stand-in of the platform's multi-language text: one text, the current language's.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }


    public String getLocaleValue() {
        return value;
    }

    public String toString() {
        return value == null ? "" : value;
    }
}
