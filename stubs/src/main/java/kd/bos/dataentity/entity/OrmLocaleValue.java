// Stand-in for the platform's stored multi-language value: the text in the current user's language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
