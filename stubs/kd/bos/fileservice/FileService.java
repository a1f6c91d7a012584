// Stand-in of the platform's file service: files live in one temp folder (see FileServiceFactory).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String url);

    /** Stores the stream under a new url and returns it. */
    String upload(String fileName, InputStream in);
}
