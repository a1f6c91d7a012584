// Stand-in of the platform's temp file cache: saves a file in the file service, gives its url.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    /**
     * The timeout is ignored here, unlike the platform's cache, which lets the file expire.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        return FileServiceFactory.getAttachmentFileService().upload(fileName, in);
    }
}
