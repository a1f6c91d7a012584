/*
 * Carries the folder and name read from one cal_fileinfo row by FileInfoHelper.getFileInfo. Both
 * fields are final, so the value cannot change after construction.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * Where a data file lies: its folder (ending with a separator) and its name.
 */
public class FileInfoDTO {
    private final String filepath;
    private final String fileName;

    public FileInfoDTO(String filepath, String fileName) {
        this.filepath = filepath;
        this.fileName = fileName;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getFileName() {
        return fileName;
    }
}
