package kd.fi.cal.formplugin.calculate.in;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.helper.CalHugeInQueryHelper;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {

    private String GATHERKEY = "gatherid";

    private String COSTACCOUNT = "costaccountfilter";

    private String[] FIX_COL = {"material", "baseunit"};

    private static String REAL_COLS = "realCols";

    private static String CALRANGE = "calrange";

    private List<String> extendFields = new ArrayList<>(16);

    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

    private String exPreStr = "Exception@@";

    private void loadDataByFilter(QFilter filters) {
        EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
        this.getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(0);
        this.getPageCache().put("progress", "15");
        bar.start();
        String maxVersionStr = getPageIdCacheValue("cal_calculate_maxquery");
        // Each query run gets a higher version: the first gets 1, later ones get the stored value
        // plus 1. The cache id is mapped to this version below.
        int maxVersion = maxVersionStr == null ? 1 : Integer.parseInt(maxVersionStr) + 1;
        String newMaxVersionStr = String.valueOf(maxVersion);
        putPageIdCacheValue("cal_calculate_maxquery", newMaxVersionStr);

        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
        final Date starttime = dataEntity.getDate("starttime");
        final Date endtime = dataEntity.getDate("endtime");
        final Boolean query_om = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALCULATEINCOST_OM_QUERY);
        // The cost account and the dates are read before the task is handed to the background
        // thread.
        MaccThreadHelper.execute(() -> {
            bar.setPercent(20);
            DataSet detailDataset = null;
            DataSet gatherDataset = null;
            try (AlgoContext context = Algo.newContext()) {
                bar.setPercent(50);
                long costAccountId = costAccountInfo.getLong("id");
                boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccountId);
                detailDataset = buildDetailDataNew(filters, costAccountId, starttime, endtime, isCostRecordDetail, query_om);
                DealCalRangeFunction function = null;
                bar.setPercent(70);
                Object groupColVal = this.getModel().getValue("mulsumtype");
                // A null value becomes "", which splits to one empty token, and that token is
                // skipped.
                String groupCol = (groupColVal == null) ? "" : (String) groupColVal;
                String[] split = groupCol.split(",");
                Set<String> specialChosen = new HashSet<>();
                boolean isGroup = gatherSpColAndGroupMark(split, specialChosen);
                // The calculation range function runs only when "cal_group" was chosen, and it
                // must run before gatherid is built from the columns.
                if (isGroup) {
                    function = getDealCalRangeFunction(detailDataset, specialChosen);
                    detailDataset = detailDataset.map(function);
                }
                //设置缓存的显示字段排序
                TreeSet<String> orderExt = new TreeSet<>(extendFields);
                extendFields = new ArrayList<>(orderExt);
                getPageCache().put("extendFields", SerializationUtils.toJsonString(extendFields));
                String concatStr = getConcatStr();

                detailDataset = detailDataset.addField("concat(" + concatStr + ")", GATHERKEY);
                int year = this.getModel().getValue("year") == null ?
                        0 : (Integer) this.getModel().getValue("year");
                int period = this.getModel().getValue("periodnum") == null ?
                        0 : (Integer) this.getModel().getValue("periodnum");
                // The filter is applied only when both values are positive. The key is
                // year*100+period, so year 15 and period 3 give 1503.
                if (year > 0 && period > 0) {
                    detailDataset = validator.filterQueryData(detailDataset, year * 100 + period);
                }
                gatherDataset = buildGatherDataNew(detailDataset, isCostRecordDetail);
                CacheHint cacheHint = new CacheHint();
                Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.INCAL_DATASET_TIMEOUT);
                // The cached dataset expires after the number of minutes set in the database
                // parameter.
                cacheHint.setTimeout(timeoutMin, TimeUnit.MINUTES);
                CachedDataSet cache = gatherDataset.cache(cacheHint);
                String cacheId = cache.getCacheId();

                this.getPageCache().put("cacheId", cacheId);
                // This links the cached result to the version of the run that produced it.
                putPageIdCacheValue(cacheId, newMaxVersionStr);
                // 记录实际分组列 并且记录在pagecache
                if (isGroup && function != null) {
                    // The real group columns are the function's columns plus the other chosen
                    // columns plus calrange.
                    Set<String> keyCols = function.getRealGroupCols();
                    keyCols.addAll(specialChosen);
                    keyCols.add(CALRANGE);
                    getPageCache().put(REAL_COLS, SerializationUtils.toJsonString(keyCols));
                }
                bar.setPercent(90);
            } catch (Throwable e) {
                // On failure the error text goes under the same "cacheId" key, prefixed with
                // "Exception@@", so whoever reads "cacheId" must check for that prefix before
                // treating the value as a dataset cache id.
                getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
                logger.error("入库汇总核算查询失败", e);
            } finally {
                if (detailDataset != null) {
                    detailDataset.close();
                }
                if (gatherDataset != null) {
                    gatherDataset.close();
                }
            }
        }, MaccTaskType.CAL_CALCULATEINQUERY, RequestContext.get());
    }

    // 获取成本子要素编码集合
    private Set<String> getElementNumSet(DynamicObjectCollection costSubElement) {
        // Duplicate element numbers collapse into one entry.
        Set<String> elementNumSet = new HashSet<>(16);
        for (DynamicObject info : costSubElement) {
            String number = info.getDynamicObject("fbasedataid").getString("number");
            elementNumSet.add(number);
        }
        return elementNumSet;
    }

    /**
     * Empty tokens are skipped, "cal_group" only sets the flag, and "cal_material" is never
     * collected. Any other token is collected, but the set is cleared when "cal_group" is absent,
     * so callers get an empty set unless grouping is on.
     */
    private boolean gatherSpColAndGroupMark(String[] split, Set<String> specialChosen) {
        boolean isGroup = false;
        for (String s : split) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if ("cal_group".equals(s)) {
                isGroup = true;
            } else if (!"cal_material".equals(s)) {
                specialChosen.add(s);
            }
        }
        if (!isGroup) {
            specialChosen.clear();
        }
        return isGroup;
    }

    private DealCalRangeFunction getDealCalRangeFunction(DataSet detailDataset, Set<String> specialChosen) {
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(getCostAccountId(), "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(getCostAccountId());
        DealCalRangeFunction function = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, detailDataset.getRowMeta());
        function.setBakDivDimField(false);
        function.setCalDimensionStrKey("caldimension");
        function.setExclusion(specialChosen);
        return function;
    }

    private DataSet buildDetailDataNew(QFilter filters, long costaccountid, Date starttime, Date endtime, boolean isCostRecordDetail, Boolean query_om) {
        Set<Long> entryIdSet = getEntryidSet(filters, costaccountid, starttime, endtime, query_om);
        boolean isGroup = false;
        // "cal_group" expands to the account's divide and dimension columns, and "cal_material"
        // expands to material and baseunit. Every token is also added as itself. calrange is added
        // only when grouping, and the two marker tokens are removed afterwards.
        Set<String> totalGroupSet = new HashSet<>();
        Object groupColVal = this.getModel().getValue("mulsumtype");
        String groupCol = (groupColVal == null) ? "" : (String) groupColVal;
        String[] split = groupCol.split(",");
        for (String s : split) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if ("cal_group".equals(s)) {
                String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
                totalGroupSet.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
                isGroup = true;
            }
            if ("cal_material".equals(s)) {
                totalGroupSet.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
            }
            totalGroupSet.add(s);
        }
        if (!totalGroupSet.isEmpty()) {
            removeUnnecessary(totalGroupSet);
            if (isGroup) {
                totalGroupSet.add(CALRANGE);
            }
            totalGroupSet.remove("cal_group");
            totalGroupSet.remove("cal_material");
        }
        StringBuilder fields = new StringBuilder();
        fields.append("id,billno,calbillid,bizbillid,");
        fields.append("calbilltype,");
        fields.append("bizentityobject,");
        fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
        fields.append("costaccount,costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("adminorg,costcenterorg,calorg,calorg.id,calorg.name,storageorgunit,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("entry.ownertype as ownertype,entry.owner as owner,entry.owner.id as ownerid,entry.warehouse as warehouse,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,entry.location as location,entry.location.id,entry.location.name,entry.location.number as locationnumber,");
        fields.append("entry.material as material,entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum as model,");
        fields.append("entry.lot as lot,entry.project as project,entry.project.number as projectnumber,entry.baseunit as baseunit,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
        fields.append("entry.materialcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.assist as assist,entry.tracknumber as tracknumber,entry.wbs as wbs,entry.profitcenter as profitcenter,entry.cprofitcenter as cprofitcenter,entry.calrange as calrange");
        fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,entry.configuredcode as configuredcode,entry.ecostcenter as ecostcenter");
        if (isCostRecordDetail) {
            fields.append(",entry.subentrycostelement.costsubelement.number as costsubelement,entry.subentrycostelement.sub_actualcost as sub_actualcost");
        }
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        for (String allField : totalGroupSet) {
            // 动态字段 也不能重复添加
            if (fields.indexOf(allField) == -1) {
                IDataEntityProperty property = costRecordEntityType.findProperty(allField);
                // Header properties are selected by name, and entry properties get the "entry."
                // prefix. Either way the column is aliased to the plain name.
                if (!(property.getParent() instanceof EntryType)) {
                    fields.append(",").append(allField).append(" as ").append(allField);
                } else {
                    fields.append(",entry.").append(allField).append(" as ").append(allField);
                }
                extendFields.add(allField);
            }
        }
        this.getPageCache().put("setVisibleFields", SerializationUtils.toJsonString(extendFields));

        List<Set<Long>> batchList = getBatchIdList(entryIdSet);
        List<OrmInput> billIOs = new ArrayList<>(16);
        // The book date range includes both ends.
        QFilter filter = new QFilter("costaccount", "=", costaccountid);
        filter.and("bookdate", ">=", starttime);
        filter.and("bookdate", "<=", endtime);
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", "in", entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity", fields.toString(), new QFilter[]{entryIdf, filter});
                billIOs.add(billIO);
            }

        } else {
            // With no ids, the filter "1 <> 1" still builds a dataset with the full column list
            // but no rows.
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity", fields.toString(), new QFilter[]{entryIdf, filter});
            billIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        // When om querying is on, records whose business type is an outsourced inbound type are
        // dropped.
        if(query_om){
            // 排除委外入库业务类型的记录
            String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
            // This builds bizentityobject not in ('A','B') for types A and B. The closing quote
            // and bracket come after the last type.
            StringBuilder ominFilterStr = new StringBuilder("bizentityobject not in ('");
            for (int i = 0; i < omBitype.length; i++) {
                ominFilterStr.append(omBitype[i]);
                if(i == omBitype.length-1){
                    ominFilterStr.append("')");
                    break;
                }
                ominFilterStr.append("','");
            }
            rs = rs.filter(ominFilterStr.toString());
        }
        return rs;
    }

    private Set<Long> getEntryidSet(QFilter filters, long costaccountid, Date starttime, Date endtime, Boolean query_om) {
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        // This adds billstatus = C to the caller's filter object itself, so the filter passed in
        // is changed for later use too.
        filters.and(billStatusf);

        Set<Long> entryidSet1 = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEids = new HashSet<>(16);
        Integer maxRow = CalDbParamServiceHelper.getInteger(CalDbParamConstant.DYNFORM_QUERY_MAXSIZE);
        // Only the first maxRow rows, ordered by material, decide which materials are kept. If
        // none match, an empty id set is returned and the detail query yields no rows.
        DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity",
                "entry.material as materialid", (new QFilter[]{filters}), "entry.material", maxRow);
        Set<Long> matIds = new HashSet<>(16);
        for (Row row : matDataSet) {
            matIds.add(row.getLong("materialid"));
        }
        if (matIds.isEmpty()) {
            return entryidSet1;
        }
        QFilter matFilter = new QFilter("entry.material", "in", matIds);

        DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord_subentity",
                "id,entry.id,bizbillid,entry.bizbillentryid as bizbillentryid",
                (new QFilter[]{filters, matFilter}), "");
        Map<Long, Long> eIdBillIdMap = new HashMap<>(16);
        // This loop reads a copy, so idSet1DataSet itself is still unread for the join and the
        // final loop.
        for (Row row : idSet1DataSet.copy()) {
            Long bizBillId = row.getLong("bizbillid");
            bizBillIds.add(bizBillId);
            bizBillEids.add(row.getLong("bizbillentryid"));
            // If several rows share a business entry id, the last bill id read wins.
            eIdBillIdMap.put(row.getLong("bizbillentryid"), bizBillId);
        }
        // The flow record check runs only when om querying is on and both id sets are non-empty.
        if (query_om && !bizBillEids.isEmpty() && !bizBillIds.isEmpty()) {
            String wfRecordSels = "entry.billentryid wfbizbillentryid";
            QFilter bizBillIdsF = new QFilter("entry.billid", "in", bizBillIds);
            QFilter bizBillEidsF = new QFilter("entry.billentryid", "in", bizBillEids);
            String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
            QFilter billTypeF = new QFilter("entry.billtype", "in", omBitype);
            DataSet dataSet =
                    new CalHugeInQueryHelper().queryDataSet(this.getClass().getName(), "im_mdc_omwrfrecord", wfRecordSels, new QFilter[]{billTypeF}, null,
                            bizBillEidsF, bizBillIdsF, eIdBillIdMap);
            DataSet inOsDataSet =
                    new CalHugeInQueryHelper().queryDataSet(this.getClass().getName(), "im_oswfrecord", wfRecordSels, new QFilter[]{billTypeF}, null,
                            bizBillEidsF, bizBillIdsF, eIdBillIdMap);
            // The two flow record sources are merged and grouped by entry id, so each id appears
            // once and the left join cannot duplicate cost record rows.
            DataSet wfRecordDs = dataSet.union(inOsDataSet).groupBy(new String[]{"wfbizbillentryid"}).finish();
            // 去除在流转记录中存在对应单据分录的数据
            idSet1DataSet = idSet1DataSet.leftJoin(wfRecordDs).on("bizbillentryid", "wfbizbillentryid")
                    .select(idSet1DataSet.getRowMeta().getFieldNames(), wfRecordDs.getRowMeta().getFieldNames())
                    .finish().filter("wfbizbillentryid is null");
        }
        for (Row row : idSet1DataSet) {
            Long entryid = row.getLong("entry.id");
            entryidSet1.add(entryid);
        }
        if (!entryidSet1.isEmpty()) {
            List<OrmInput> inputs = new ArrayList<>(16);
            List<Long> entryIds = new ArrayList<>(entryidSet1);
            // Ids are queried in chunks of 100000 so that no single "in" filter gets too large.
            List<List<Long>> partition = Lists.partition(entryIds, 100000);
            //拆分查询
            for (List<Long> batchIds : partition) {
                // Split-created, uncharged records whose write-off status is A and type is B, in
                // this account and date range, point back to their source entry through
                // ancestorentryid. Those source entries are dropped from the result.
                QFilter q = new QFilter("entry.ancestorentryid", "in", new ArrayList<>(batchIds));
                q.and("issplitcreate", "=", '1');
                q.and("writeoffstatus", "=", 'A');
                q.and("writeofftype", "=", 'B');
                q.and("ischargeoffed", "=", Boolean.FALSE);
                q.and("ischargeoff", "=", Boolean.FALSE);
                String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
                q.and("bizentityobject", "in", purBitype);
                q.and("costaccount", "=", costaccountid);
                q.and("bookdate", ">=", starttime);
                q.and("bookdate", "<=", endtime);
                OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", "id,entry.ancestorentryid", new QFilter[]{q});
                inputs.add(billIO);
            }
            Algo algo = Algo.create(this.getClass().getName());
            DataSet idSet2DataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));

            // 排除已被拆分生成下游记录的分录
            Set<Long> entryidSet2 = new HashSet<>(16);
            for (Row row : idSet2DataSet) {
                Long ancestorentryid = row.getLong("entry.ancestorentryid");
                entryidSet2.add(ancestorentryid);
            }
            if (!entryidSet2.isEmpty()) {
                entryidSet1.removeAll(entryidSet2);
            }
        }
        return entryidSet1;
    }

    /**
     * This is a substring test, so a null key gives false and "lot" also matches "lotnumber".
     */
    private boolean hasField(String totalKey, String value) {
        return totalKey != null && totalKey.indexOf(value) >= 0;
    }

}
