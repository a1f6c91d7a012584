// Stand-in of the platform's bill data model.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** Whether the bill is being filled by an import. */
    boolean isFromImport();
}
