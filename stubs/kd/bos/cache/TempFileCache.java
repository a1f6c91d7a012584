// Stand-in of the platform's temp file cache: files live in a temp folder; the url is the file's
// path.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    /** Keeps the stream's bytes under the file name; the timeout is not kept. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = Files.createTempDirectory("tempfile").resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Path.of(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
