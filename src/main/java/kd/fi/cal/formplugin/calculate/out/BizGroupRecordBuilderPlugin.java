/*
 * Fills the "recordentry" grid with grouped business records when the "query" operation runs. The
 * query takes its input from one of three places, in this order: the chosen cost accounts (with
 * optional materials and a period), cost record bill numbers, or business bill numbers listed per
 * entity. Each path turns that input into ids and asks BizGroupRecordBuilder for a grouped
 * DataSet. That DataSet can also be sent to a remote service that replaces source bills. The rows
 * are then copied into the grid, and every DataSet is closed afterwards.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class BizGroupRecordBuilderPlugin extends AbstractFormPlugin {

    /**
     * Only the "query" operation triggers a reload; every other operation only runs the base
     * handling.
     */
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        if ("query".equals(opKey)) {
            queryBizGroupRecord();
        }
    }

    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        addItemClickListeners("itemsbar");
    }

    private void queryBizGroupRecord() {
        DynamicObjectCollection costAccounts = (DynamicObjectCollection) getModel().getValue("mulcostaccount");
        DynamicObjectCollection materials = (DynamicObjectCollection) getModel().getValue("mulmaterial");
        String mulbillno = (String) getModel().getValue("mulbillno");
        // An empty main bill number field falls back to its "_tag" companion, which is read as a
        // String the same way.
        if(StringUtils.isEmpty(mulbillno)) {
            mulbillno = (String) getModel().getValue("mulbillno_tag");
        }
        DynamicObjectCollection billnoentry = getModel().getEntryEntity("billnoentry");

        DataSet groupDS = null;
        // Cost accounts win even when bill numbers are also filled in, and the entry table is used
        // only when both are empty; with no input, or no ids found, the grid is left untouched.
        if (costAccounts != null && !costAccounts.isEmpty()) {
            groupDS = getGroupDSByCostAccountMaterials(costAccounts, materials);
        } else if (StringUtils.isNotEmpty(mulbillno)) {
            groupDS = getGroupDSByCostRecordBillnos(mulbillno);
        } else if (billnoentry != null && !billnoentry.isEmpty()) {
            groupDS = getGroupDSByBizBillnos(billnoentry);
        }

        if(groupDS == null) {
            return;
        }

        // srcDS keeps the original DataSet because replaceSrcBill may return a different one; the
        // original is closed separately only when it differs, so the same DataSet is not closed
        // twice.
        DataSet srcDS = groupDS;
        try {
            groupDS = replaceSrcBill(groupDS);
            buildEntry(groupDS);
        } finally {
            groupDS.close();
            if (srcDS != groupDS) {
                srcDS.close();
            }
        }
    }

    /**
     * Copies every column of groupDS by name, so the DataSet's field names must match the field
     * keys of recordentry.
     */
    private void buildEntry(DataSet groupDS) {
        // 创建表格值集合
        TableValueSetter vs = new TableValueSetter();
        String[] allFields = groupDS.getRowMeta().getFieldNames();
        for (String field : allFields) {
            vs.addField(field);
        }

        // 填充vs
        for (Row row : groupDS) {
            Object[] objects = new Object[allFields.length];

            for (int i = 0, size = allFields.length; i < size; i++) {
                objects[i] = row.get(allFields[i]);
            }

            vs.addRow(objects);
        }

        // 写入数据包
        getModel().beginInit();
        int rowCount = vs.getCount();
        // With zero rows the existing grid rows are not cleared, so an empty result leaves the
        // previous rows on screen.
        if (rowCount != 0) {
            DynamicObjectCollection recordentry = getModel().getEntryEntity("recordentry");
            recordentry.clear();
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("recordentry", vs);
        }
        getModel().endInit();
        getView().updateView("recordentry");
    }

    /**
     * Builds one OrmInput per entry row that has both an entity and bill numbers, all sharing one
     * RowMeta so they can be read as a single DataSet; returns null when no row qualifies or no
     * ids are found.
     */
    private DataSet getGroupDSByBizBillnos(DynamicObjectCollection billnoentry) {
        List<Input> inputs = new ArrayList<>(4);
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("bizentityobject", DataType.StringType),
                new Field("id", DataType.LongType)
        });
        for (DynamicObject entryRow : billnoentry) {
            String formid = entryRow.getString("entityobject.id");
            String billnos = entryRow.getString("billnos");
            if(StringUtils.isEmpty(billnos)) {
                billnos = entryRow.getString("billnos_tag");
            }
            if(StringUtils.isNotEmpty(formid) && StringUtils.isNotEmpty(billnos)) {
                // Whitespace and semicolons become commas, so "A1;A2 A3" splits into A1, A2, A3;
                // adjacent separators such as "A1; A2" leave an empty element between them.
                billnos = billnos.replaceAll("[\\s\\n\\r\\;]",",");
                String[] billNos = billnos.split(",");
                QFilter filter = new QFilter("billno", "in", billNos);

                // The form id is selected as a quoted constant, so every returned id carries the
                // entity it came from.
                Input input = new OrmInput(this.getClass().getName(), formid,
                        "'" + formid + "' as bizentityobject,id",
                        filter.toArray(), rowMeta);
                inputs.add(input);
            }
        }
        if(inputs.isEmpty()) {
            return null;
        }
        Map<String, Set<Long>> entity2BizbillidsMap = new HashMap<>(4);
        try(DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]))) {
            for (Row row : dataSet) {
                String entityobject = row.getString("bizentityobject");
                Long bizbillid = row.getLong("id");
                // Ids are grouped per entity, and the Set drops any id returned twice.
                Set<Long> bizbillids = entity2BizbillidsMap.computeIfAbsent(entityobject, k -> new HashSet<>(4));
                bizbillids.add(bizbillid);
            }
        }

        if(entity2BizbillidsMap.isEmpty()) {
            return null;
        }
        DataSet allGroupRecordDataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(entity2BizbillidsMap);
        return allGroupRecordDataSet;
    }

    /**
     * Resolves cost record bill numbers through cal_costrecord_subentity to the business bill ids
     * and entities they point to; returns null when none match.
     */
    private DataSet getGroupDSByCostRecordBillnos(String mulbillno) {
        // Trimming first keeps leading or trailing blanks from turning into empty elements at the
        // ends of the split.
        mulbillno = mulbillno.trim();
        mulbillno = mulbillno.replaceAll("[\\s\\n\\r\\;]",",");
        String[] billNos = mulbillno.split(",");
        QFilter filter = new QFilter("billno", "in", billNos);

        Map<String, Set<Long>> entity2BizbillidsMap = new HashMap<>(4);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord_subentity", "bizbillid,bizentityobject",
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                String entityobject = row.getString("bizentityobject");
                Long bizbillid = row.getLong("bizbillid");
                Set<Long> bizbillids = entity2BizbillidsMap.computeIfAbsent(entityobject, k -> new HashSet<>(4));
                bizbillids.add(bizbillid);
            }
        }
        if(entity2BizbillidsMap.isEmpty()) {
            return null;
        }
        DataSet allGroupRecordDataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(entity2BizbillidsMap);
        return allGroupRecordDataSet;
    }

    private DataSet getGroupDSByCostAccountMaterials(DynamicObjectCollection costAccounts,
                                                           DynamicObjectCollection materials) {
        // queryperiod packs year and period number as year * 100 + number, so 12345 becomes year
        // 123 and number 45; null or 0 means no period filter.
        Integer period = (Integer) getModel().getValue("queryperiod");
        Map<Long, Long> periodType2QueryPeriodMap = new HashMap<>(4);
        if (period != null && period != 0) {
            QFilter f = new QFilter("periodyear", "=", period / 100);
            QFilter g = new QFilter("periodnumber", "=", period % 100);
            try(DataSet periodds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_period",
                    "id,periodtype",
                    new QFilter[]{f, g},
                    null)) {
                // One bd_period id is kept per period type; if two rows share a type, the later
                // one overwrites the earlier.
                for (Row row : periodds) {
                    periodType2QueryPeriodMap.put(row.getLong("periodtype"), row.getLong("id"));
                }
            }
        }

        // Every cost account maps to the same material id set, which is empty when no materials
        // are chosen.
        Map<Long, Set<Object>> costaccount2MaterialMap = new HashMap<>(4);
        Set<Object> materialids = new HashSet<>(16);
        if (materials != null) {
            for (DynamicObject material : materials) {
                materialids.add(material.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        for (DynamicObject costAccount : costAccounts) {
            costaccount2MaterialMap.put(costAccount.getDynamicObject("fbasedataid").getLong("id"), materialids);
        }

        boolean needaftergroup = (boolean) getModel().getValue("needaftergroup");
        BizGroupRecordBuilder bizGroupRecordBuilder = new BizGroupRecordBuilder(
                Collections.singletonMap("needAfterGroup", needaftergroup));

        // With no period given, or none found in bd_period, the builder is called without
        // per-account periods.
        if (periodType2QueryPeriodMap.isEmpty()) {
            DataSet allGroupRecordDataSet = bizGroupRecordBuilder.getAllGroupRecordDataSetByCostAccount(costaccount2MaterialMap);
            return allGroupRecordDataSet;
        } else {
            Map<Long, Long> costAccount2QueryPeriodMap = new HashMap<>(4);
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_bd_costaccount", "id,calpolicy.periodtype",
                    new QFilter("id", "in", costaccount2MaterialMap.keySet()).toArray(), null)) {
                for (Row row : dataSet) {
                    // Each cost account gets the period matching the period type of its
                    // calculation policy; when that type has no matching period, null is stored
                    // for the account.
                    costAccount2QueryPeriodMap.put(row.getLong("id"),
                            periodType2QueryPeriodMap.get(row.getLong("calpolicy.periodtype")));
                }
            }
            DataSet allGroupRecordDataSet = bizGroupRecordBuilder.getAllGroupRecordDataSetByCostAccount(
                    costaccount2MaterialMap, costAccount2QueryPeriodMap);
            return allGroupRecordDataSet;
        }
    }

    /**
     * Returns groupDS unchanged when "replacesrcbill" is off. Otherwise it caches the data, sends
     * the cache id to the remote service, and reads back the cached result that the service's
     * returned id points to.
     */
    private DataSet replaceSrcBill(DataSet groupDS) {
        Boolean replaceSrcBill = (Boolean) getModel().getValue("replacesrcbill");
        if(!replaceSrcBill) {
            return groupDS;
        }

        String[] fieldNames = groupDS.getRowMeta().getFieldNames();

        CacheHint cacheHint = new CacheHint();
        // The cache timeout comes from a database parameter, in seconds; the remote service must
        // read the cache before it expires.
        cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT), TimeUnit.SECONDS);
        CachedDataSet cache = groupDS.cache(cacheHint);
        String cacheId = cache.getCacheId();

        cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "calx",
                "RefreshGroupRecordService", "replaceSrcBill", new Object[]{cacheId});
        groupDS = Algo.getCacheDataSet(cacheId)
                .toDataSet(Algo.create(BizGroupRecordBuilderPlugin.class.getName()), true)
                .select(fieldNames);
        return groupDS;
    }
}
