// Stand-in internals: the page cache of one open form.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();
    private final String pageId;

    PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }
}
