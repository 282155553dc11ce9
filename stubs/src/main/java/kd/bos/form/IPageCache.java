// Stand-in for the platform's page cache: texts kept for one open form.
package kd.bos.form;

public interface IPageCache {

    /** The page id of the form the cache is kept for. */
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);
}
