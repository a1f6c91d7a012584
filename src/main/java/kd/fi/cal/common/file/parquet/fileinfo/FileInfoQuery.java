/*
 * Collects the optional lookup keys of a registered data file through its Builder.
 * FileInfoHelper.getFileInfo turns each key that is set into one equality filter, and a row must
 * match them all.
 */
package kd.fi.cal.common.file.parquet.fileinfo;

/**
 * What a data file is looked up by: its id, the business key, the task key and the description
 * (the function the file belongs to). A null or empty part does not narrow the lookup.
 */
public class FileInfoQuery {
    /**
     * An id of null or 0 is treated as unset.
     */
    private Long id;
    private String bizkey;
    private String taskkey;
    private String descr;

    public static Builder builder() {
        return new Builder();
    }

    public Long getId() {
        return id;
    }

    public String getBizkey() {
        return bizkey;
    }

    public String getTaskkey() {
        return taskkey;
    }

    public String getDescr() {
        return descr;
    }

    public static class Builder {
        /**
         * Every setter writes into this single instance, and build hands it out without copying. A
         * setter called after build therefore still changes the query already returned.
         */
        private final FileInfoQuery query = new FileInfoQuery();

        public Builder id(Long id) {
            query.id = id;
            return this;
        }

        public Builder bizkey(String bizkey) {
            query.bizkey = bizkey;
            return this;
        }

        public Builder taskkey(String taskkey) {
            query.taskkey = taskkey;
            return this;
        }

        public Builder descr(String descr) {
            query.descr = descr;
            return this;
        }

        public FileInfoQuery build() {
            return query;
        }
    }
}
