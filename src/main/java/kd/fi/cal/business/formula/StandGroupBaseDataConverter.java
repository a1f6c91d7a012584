/*
 * Builds a dataset of group-detail rows in two passes. It reads the long numbers of the given
 * groups from the group entity, which it finds from the detail entity's metadata. It then scans
 * the standard's detail rows, keeps the ids whose group lies at or below one of those numbers, and
 * queries the chosen fields for just those ids. The detail entity and the base data field are
 * fixed at construction.
 */
package kd.fi.cal.business.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;

/**
 * Reads the base data classified by a group standard: the rows of a group detail entity (for
 * example bd_materialgroupdetail: standard, group, material) whose group is one of the given
 * groups or below one of them (its long number equals theirs or starts with theirs followed by the
 * level separator, read from the group entity).
 */
public class StandGroupBaseDataConverter {
    private final String detailEntity;
    private final String baseDataField;

    public StandGroupBaseDataConverter(String detailEntity, String baseDataField) {
        this.detailEntity = detailEntity;
        this.baseDataField = baseDataField;
    }

    public DataSet getBaseDataDs(Long standardId, Set<Long> groupIds, String selectFields) {
        List<String> prefixes = new ArrayList<>();
        // The detail entity's group field must be a base-data property; the entity it points to is
        // where the long numbers are read.
        String groupEntity = ((BasedataProp) EntityMetadataCache.getDataEntityType(detailEntity).findProperty("group")).getBaseEntityId();
        for (DynamicObject group : QueryServiceHelper.query(groupEntity, "longnumber",
                new QFilter[] {new QFilter("id", "in", groupIds)})) {
            prefixes.add(group.getString("longnumber"));
        }
        List<Long> detailIds = new ArrayList<>();
        // Every detail row of the standard is read and matched in memory, so the match reaches any
        // depth below a chosen group.
        for (DynamicObject row : QueryServiceHelper.query(detailEntity, "id,group.longnumber as lnum," + baseDataField,
                new QFilter[] {new QFilter("standard", "=", standardId)})) {
            String lnum = row.getString("lnum");
            // Rows whose group has no long number are skipped; with no given groups nothing
            // matches, and the final query gets an empty id list.
            if (lnum != null && prefixes.stream().anyMatch(p -> FallPriceHelper.isGroupOrBelow(lnum, p))) {
                detailIds.add(row.getLong("id"));
            }
        }
        // The class name serves as the dataset's algo key, and no order is set.
        return QueryServiceHelper.queryDataSet(getClass().getName(), detailEntity, selectFields,
                new QFilter[] {new QFilter("id", "in", detailIds)}, null);
    }
}
