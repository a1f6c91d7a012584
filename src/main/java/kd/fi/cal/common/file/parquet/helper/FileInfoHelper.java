/*
 * Looks up one registered data file by whichever query keys are set and returns only its folder
 * and name.
 */
package kd.fi.cal.common.file.parquet.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;

/**
 * The register of the module's data files (cal_fileinfo: id, bizkey, taskkey, descr, filepath,
 * filename).
 */
public class FileInfoHelper {

    /**
     * The file that the query names; null when none is registered.
     */
    public static FileInfoDTO getFileInfo(FileInfoQuery query) {
        List<QFilter> filters = new ArrayList<>();
        // An id of 0 is skipped like null, so it never filters for id 0.
        if (query.getId() != null && query.getId() != 0L) {
            filters.add(new QFilter("id", "=", query.getId()));
        }
        addIfSet(filters, "bizkey", query.getBizkey());
        addIfSet(filters, "taskkey", query.getTaskkey());
        addIfSet(filters, "descr", query.getDescr());
        // Only filepath and filename are read, and every key that is set must match.
        DynamicObject file = QueryServiceHelper.queryOne("cal_fileinfo", "filepath,filename", filters.toArray(new QFilter[0]));
        return file == null ? null : new FileInfoDTO(file.getString("filepath"), file.getString("filename"));
    }

    private static void addIfSet(List<QFilter> filters, String field, String value) {
        // Null and empty strings both leave the field unfiltered.
        if (value != null && !value.isEmpty()) {
            filters.add(new QFilter(field, "=", value));
        }
    }
}
