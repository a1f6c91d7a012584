// Stand-in of the platform's bill data model: it knows whether its data came from an import.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    boolean isFromImport();
}
