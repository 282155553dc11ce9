// Stand-in for the platform's temp-file service: files kept in memory, each reached by its URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.UrlUtil;

public class TempFileCache {

    private final Map<String, byte[]> files = new HashMap<>();

    /** Keeps the file and gives its URL, "tempfile/download.do?id=N&name=NAME"; the stand-in's files do not expire. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = String.valueOf(files.size() + 1);
        try {
            files.put(id, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id + "&name=" + name;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(UrlUtil.getParam(url, "id"));
        if (bytes == null) {
            throw new IllegalArgumentException("no temp file " + url);
        }
        return new ByteArrayInputStream(bytes);
    }
}
