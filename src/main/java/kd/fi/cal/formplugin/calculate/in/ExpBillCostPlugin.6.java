package kd.fi.cal.formplugin.calculate.in;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CalStatusEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {

    private String COSTACCOUNT = "costaccount";
    private String YEAR = "year";
    private String PERIODNUM = "periodnum";
    private String ONLYISINITBILL = "onlyisinitbill";
    private String BILLSTATUS = "billstatus";
    private String ACCOUNTTYPE = "accounttype";

    /**
     * Read once per plugin instance. The batch loop checks it only after a batch has been added,
     * so the returned rows can exceed this limit by up to one batch.
     */
    private final int PAGE_LIMIT = ParamsHelper.getAppCustomParaInt("LIMITS_ENTRY_QUERY_CAL_IN_EXPBILLCOST");

    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(grid);
        // Clears any previous condition first, so a condition from an earlier entity does not
        // remain against the new columns.
        filterGrid.SetValue(new FilterCondition());
        List<Map<String, Object>> cols;
        // A blank entity name leaves the grid with no columns and no entity number.
        if (org.apache.commons.lang3.StringUtils.isBlank(entityName)) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {


            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            GetFilterFieldsParameter filterFieldsParameter = new GetFilterFieldsParameter(entityType);
            filterFieldsParameter.setNeedAliasEmptyFieldProp(false);
            filterFieldsParameter.setNeedFieldCompareType(false);
            filterFieldsParameter.setNeedBasedataIdField(false);

            cols = (List) EntityTypeUtil.createFilterColumns(filterFieldsParameter).stream().filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);

        }
    }

    /**
     * 分批通过where in 查询明细成本结果集
     *
     * @param filters          通过界面录入的过滤条件
     * @param costAccountFilter 成本核算账簿对应的过滤条件
     * @return 成本记录明细的多组结果集
     */
    private Set<DataSet> buildDetailData(QFilter filters, QFilter costAccountFilter, boolean isCostRecordDetail) {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        StringBuilder fields = new StringBuilder();
        fields.append("id,calbillid,bizbillid,isinitbill,");
        fields.append("calorg.id,calorg.name,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("billtype,billno,calbilltype,billstatus,bizdate,bookdate,localcurrency,localcurrency.priceprecision,localcurrency.amtprecision,writeofftype,");
        fields.append("entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum,");
        fields.append("entry.assist,entry.lot as lot,entry.project,entry.project.number as projectnumber,entry.ispresent,");
        fields.append("entry.owner.id as ownerid,entry.owner.id,entry.ownertype,");
        fields.append("entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,");
        fields.append("entry.location.id,entry.location.name,entry.location.number as locationnumber,");
        fields.append("entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
        fields.append("entry.manufacturecost,entry.resource,entry.id,entry.calentryid,entry.bizbillentryid,");
        fields.append("entry.materialcost,entry.fee,entry.processcost");
        fields.append(",calorg,costaccount.calsystem as calsystem,costaccount.calpolicy as calpolicy");
        //加工成本多维度
        fields.append(",entry.unitmaterialcost,entry.unitfee,entry.unitprocesscost");
        //成本记录多维度
        fields.append(",entry.calrange as calrange,entry.caldimension.caldimension as caldimensionstr");

        fields.append(",storageorgunit,entry.configuredcode as configuredcode,entry.assist as assist,entry.mversion as mversion");
        fields.append(",entry.tracknumber as tracknumber,entry.wbs as wbs,entry.profitcenter as profitcenter,entry.cprofitcenter as cprofitcenter");
        //entry.owner为查询字段，entry.owner.id为显示字段，这里两者都要
        fields.append(",entry.owner as owner,costaccount.id as costaccount").append(",entry.material as material");

        //项目类业务 功能里面要传这些核算维度对象到结果集
        fields.append(",entry.project as project,entry.location as location,entry.warehouse as warehouse");

        if (isCostRecordDetail) {
            //成本明细额外查询成本子要素及其成本字段
            fields.append(",entry.subentrycostelement.costsubelement.number as costsubelement,entry.subentrycostelement.sub_actualcost as sub_actualcost,entry.subentrycostelement.sub_unitactualcost as sub_unitactualcost");
        }

        Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
        String billStatus = (String) map.get(BILLSTATUS);
        DynamicObject info = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(info.getPkValue(), "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        // Merges the account's divide basis with the common dimension list and drops empty tokens.
        // For example, "material,lot" and "lot,,warehouse" give {material, lot, warehouse}.
        Set<String> costRecordDim = Stream.of((divStr + "," + calDimensionStr).split(",")).filter(t -> !kd.bos.util.StringUtils.isEmpty(t)).collect(Collectors.toSet());
        costRecordDim.add("calrange");
        //查询多维度字段
        costRecordDim.add("material");
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        for (String allField : costRecordDim) {
            // This is a substring check on the whole field list. Any name that already appears
            // there, whether as an alias or inside a longer path, is not added again, so no alias
            // is selected twice.
            if (fields.indexOf(allField) != -1) {
                continue;
            }
            IDataEntityProperty property = costRecordEntityType.findProperty(allField);
            if (property == null) {
                continue;
            }
            // Header properties are selected by their plain name and entry properties by "entry."
            // plus the name. The alias keeps the column name bare in both cases.
            if (!(property.getParent() instanceof EntryType)) {
                //不是分录属性
                fields.append(",").append(allField).append(" as " ).append(allField);
            } else {
                fields.append(",entry.").append(allField).append(" as ").append(allField);
            }
        }
        boolean trigger = false;
        String[] accountTypes = (String[]) ((String[]) map.get(ACCOUNTTYPE));
        // A non-empty bill status adds the status and standard-cost columns. "B" keeps only
        // entries in status B, and only erroneous ones when real-time calculation is on. Any other
        // value, or no status, keeps entries in status C.
        if (billStatus != null && billStatus.length() != 0) {
            trigger = true;
            fields.append(",bizentityobject,");
            fields.append("entry.standardcost as standardcost,");
            fields.append("entry.unitstandardcost as unitstandardcost,");
            fields.append("entry.accounttype as calaccounttype,");
            fields.append("billstatus as calbillstatus");
            QFilter billStatusf;
            if ("B".equals(billStatus)) {
                billStatusf = new QFilter("entry.entrystatus", "=", "B");
                if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {// 是否实时核算
                    //实时核算时只取核算状态为异常的分录
                    billStatusf.and(new QFilter("entry.ecalstatus", "=", CalStatusEnum.ERROR.getValue()));
                }
            } else {
                billStatusf = new QFilter("entry.entrystatus", "=", "C");
            }
            // This mutates the caller's filters object, so the added conditions remain on it after
            // this method returns.
            filters.and(billStatusf);
        } else {
            QFilter billStatusf = new QFilter("entry.entrystatus", "=", "C");
            filters.and(billStatusf);
        }

        //成本类型过滤
        if (accountTypes != null && accountTypes.length != 0) {
            // Skips these columns when the bill status branch already added them, because
            // appending them again would repeat the same aliases.
            if (!trigger) {
                //过滤成本类型，需要加上成本类型的过滤条件，此处不能等于标准成本字段就查不出来了，所以逐一定义好所有字段。
                fields.append(",bizentityobject,");
                fields.append("entry.standardcost as standardcost,");
                fields.append("entry.unitstandardcost as unitstandardcost,");
                fields.append("entry.accounttype as calaccounttype,");
                fields.append("billstatus as calbillstatus");
            }

            DynamicObject dataEntity = this.getModel().getDataEntity();
            boolean isLessPrice = dataEntity.getBoolean("islessprice");
            // 加上成本类型的过滤条件
            QFilter cur = QFilter.of("1!=1");
            for (String accountTypeVal : accountTypes) {
                QFilter q = new QFilter("entry.accounttype", "in", accountTypeVal);
                // With "islessprice" set, standard-cost entries are limited to unit standard cost
                // <= 0, and every other type is limited to unit actual cost <= 0.
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeVal)) {
                    if (isLessPrice) {
                        q.and(new QFilter("entry.unitstandardcost", "<=", 0));
                    }
                } else {
                    if (isLessPrice) {
                        q.and(new QFilter("entry.unitactualcost", "<=", 0));
                    }
                }
                cur.or(q);
            }
            filters.and(cur);
        }
        Set<Long> entryIdSet = getEntryidSet(filters, costAccountFilter);
        //分批按分录ID查询，避免查询条件过大
        List<Set<Long>> batchList = getBatchIdList(entryIdSet);

        Set<DataSet> billIOs = new HashSet<>(16);
        // 基础资料扩展字段
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        // Extension fields are appended after the entry IDs are collected, so they affect only the
        // detail query columns and not the ID query.
        for (String name : exFieldSet) {
            if (fields.indexOf(name) != -1) {
                continue;
            }
            IDataEntityProperty property = costRecordEntityType.findProperty(name);
            if (property == null) {
                continue;
            }
            if (!(property.getParent() instanceof EntryType)) {
                fields.append(",").append(name).append(" as " ).append(name);
            } else {
                fields.append(",entry.").append(name).append(" as ").append(name);
            }
        }

        Long totalRowCount = 0L;
        // Marks halfway once the entry IDs are known and before the detail batches are queried.
        bar.setPercent(50);
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryidSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", "in", entryidSetSplit);
                DataSet billIO = QueryServiceHelper.queryDataSet(this.getClass() + "buildDetailData", "cal_costrecord_subentity", fields.toString(),
                        new QFilter[]{entryIdf}, null);


                DataSet detailDataSet = doTransDetailData(billIO, costAccountFilter, isCostRecordDetail);
                // Rows are counted on a copy so that detailDataSet itself is still unread when the
                // caller consumes it.
                for (Row row : detailDataSet.copy()) {
                    totalRowCount++;
                }

                billIOs.add(detailDataSet);
                // 累计行数超过限制时不再查询后续批次
                if (totalRowCount > PAGE_LIMIT) break;
            }
        } else {
            // With no matching entries, an always-false query is still run, so callers receive one
            // empty DataSet with the same columns as the batched case.
            QFilter entryIdf = QFilter.of("1 <> 1");
            DataSet billIO = QueryServiceHelper.queryDataSet(this.getClass() + "buildDetailData", "cal_costrecord_subentity", fields.toString(),
                    new QFilter[]{entryIdf}, null);
            billIOs.add(doTransDetailData(billIO, costAccountFilter, isCostRecordDetail));
        }
        return billIOs;
    }

    /**
     * Collects the entry IDs matching the filters, capped at the maximum query size. Entries that
     * already have split-created purchase records are removed chunk by chunk.
     */
    private Set<Long> getEntryidSet(QFilter filters, QFilter costAccountFilter) {
        Set<Long> entryidSet = new HashSet<>(16);

        Integer maxRow = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DYNFORM_QUERY_MAXSIZE);
        DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity", "id,entry.id",
                new QFilter[]{filters},
                "", maxRow);

        Set<Long> tempEntryidSet = new HashSet<>(16);
        Set<Long> tempIdSet = new HashSet<>(16);
        for (Row row : idSet1DataSet) {
            Long entryid = (Long) row.getLong("entry.id");
            tempEntryidSet.add(entryid);

            tempIdSet.add(row.getLong("id"));
            // A chunk is flushed once it holds one more ID than the split size. For example, a
            // split size of 1000 flushes at 1001 entry IDs, which keeps each "in" list near that
            // size.
            if (tempEntryidSet.size() > CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
                removeSpritedEntryids(tempIdSet, tempEntryidSet, costAccountFilter);
                entryidSet.addAll(tempEntryidSet);
                tempEntryidSet = new HashSet<>(16);
                tempIdSet = new HashSet<>(16);
            }
        }
        if (tempEntryidSet.size() > 0) {
            removeSpritedEntryids(tempIdSet, tempEntryidSet, costAccountFilter);
            entryidSet.addAll(tempEntryidSet);
        }
        return entryidSet;
    }

    /**
     * Returns the ancestor entry IDs of split-created, not written-off cost records whose business
     * entity is in the "ominbiztype" list. Unlike the purchase variant, it applies no sharding
     * hint.
     */
    private DataSet queryOminFPWFEntryids(Set<Long> entryidSet, QFilter costAccountFilter) {
        QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet);
        q.and("issplitcreate", "=", '1');
        q.and("writeoffstatus", "=", 'A');
        q.and("writeofftype", "=", 'B');
        q.and("ischargeoffed", "=", false);
        q.and("ischargeoff", "=", false);
        String[] ominBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
        q.and("bizentityobject", "in", ominBitype);
        DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "entry.ancestorentryid",
                new QFilter[]{q, costAccountFilter},
                "");
        return idSet2DataSet;
    }

    /**
     * Removes, in place, every entry ID that is the ancestor of a split-created, not written-off
     * purchase cost record. The idSet only serves as the sharding hint.
     */
    private void removeSpritedEntryids(Set<Long> idSet, Set<Long> entryidSet, QFilter costAccountFilter) {
        if (!entryidSet.isEmpty()) {
            // The hint routes the cost record query to the shards covering this chunk's header
            // IDs. Try-with-resources closes the hint so it does not affect later queries.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})) {
                QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet);
                q.and("issplitcreate", "=", '1');
                q.and("writeoffstatus", "=", 'A');
                q.and("writeofftype", "=", 'B');
                q.and("ischargeoffed", "=", false);
                q.and("ischargeoff", "=", false);
                String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
                q.and("bizentityobject", "in", purBitype);
                DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "id,entry.ancestorentryid",
                        new QFilter[]{q, costAccountFilter},
                        "");
                Set<Long> entryidSet2 = new HashSet<>(16);
                for (Row row : idSet2DataSet) {
                    Long ancestorentryid = (Long) row.getLong("entry.ancestorentryid");
                    entryidSet2.add(ancestorentryid);
                }
                if (!entryidSet2.isEmpty()) {
                    entryidSet.removeAll(entryidSet2);
                }
            }
        }
    }


    /**
     * Throws KDBizException when the selected year and period number do not exist for the policy's
     * period type.
     */
    private QFilter getCostAccountBookdateFilter() {
        //过滤期间
        QFilter filter;
        // Starts from an always-true condition so each branch can simply chain its conditions with
        // and.
        filter = QFilter.of("1=1");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject info = (DynamicObject) dataEntity.getDynamicObject(this.COSTACCOUNT);
        int yearNum = dataEntity.getInt(this.YEAR);
        int periodNum = dataEntity.getInt(this.PERIODNUM);
        String policyID = info.getString("calpolicy.id");
        DynamicObject policyInfo = (DynamicObject) BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        //根据期间类型判断
        DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin", new Object[0]));
        }
        boolean onlyIsInitBill = dataEntity.getBoolean(this.ONLYISINITBILL);
        //业务日期过滤到那一期间
        if (onlyIsInitBill) {
            // 选取取初始数的 不取本期间
            filter.and(new QFilter("isinitbill", "=", '1'));
            filter.and("bookdate", "<=", period.getDate("enddate"));
            filter.and("period", "<=", period.get("id"));
        } else {
            // 选取本期的
            filter.and("period", "=", period.get("id"));
            filter.and(new QFilter("isinitbill", "=", '0'));
            filter.and("bookdate", ">=", period.getDate("beginDate"));
            filter.and("bookdate", "<=", period.getDate("enddate"));
        }
        return filter;
    }

}
