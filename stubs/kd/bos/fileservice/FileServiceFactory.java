// Stand-in of the platform's file service factory: one file service over a temp folder; a url is
// the file's path relative to that folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class FileServiceFactory {
    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "kd-files");

    private static final FileService SERVICE = new FileService() {
        public InputStream getInputStream(String url) {
            try {
                return Files.newInputStream(ROOT.resolve(url));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public String upload(String fileName, InputStream in) {
            String url = UUID.randomUUID() + "/" + fileName;
            try {
                Files.createDirectories(ROOT.resolve(url).getParent());
                Files.copy(in, ROOT.resolve(url), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        }
    };

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }
}
