package kd.fi.pa.export.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;

/**
 * A file the user uploaded to import: its content, read from the temp-file service.
 */
public class ImportFile {

    private final byte[] content;

    private ImportFile(byte[] content) {
        this.content = content;
    }

    /** The attachment of that temp-file URL; the content tells its kind, not the name. */
    public static ImportFile createTempAttachmentFile(String url, String name) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            // The file is read whole into memory so the temp-file stream closes here and
            // getInputStream can be called more than once.
            return new ImportFile(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream() {
        // Each call gives a new stream that starts at the first byte.
        return new ByteArrayInputStream(content);
    }
}
