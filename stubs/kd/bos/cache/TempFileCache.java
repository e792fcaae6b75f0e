// Stand-in for the form platform (host): saves content as a file under java.io.tmpdir and returns its file: URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try (InputStream content = in) {
            Path dir = Files.createTempDirectory("kdtempfile");
            Path file = dir.resolve(name);
            Files.copy(content, file);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
