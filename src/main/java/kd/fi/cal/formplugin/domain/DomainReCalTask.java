/*
 * Runs one batch of the cost-domain recalculation as a scheduled job. It deserializes the form
 * entity passed in the job parameters and reads the batch's date window. It then configures either
 * SubEleReCalHandle (task type "B") or DomainReCalHandle with the cost accounts, materials, lots,
 * bill filter and update-batch value. The handle runs either over the selected bill entity or over
 * three default entities in turn. The outcome is recorded under the batch string in the
 * MulTaskCache keyed by the operation time, which is where the form's progress listener collects
 * it.
 */
package kd.fi.cal.formplugin.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.calculate.domain.DomainReCalHandle;
import kd.fi.cal.business.calculate.domain.SubEleReCalHandle;

import org.apache.commons.lang3.StringUtils;

public class DomainReCalTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String batchStr = (String) paramMap.get("BATCHSTR");
        String pageOpTime = (String) paramMap.get("CUROPTIME");
        MulTaskCache recalCache = new MulTaskCache(pageOpTime);
        try {
            String taskType = getTaskTpe(paramMap);
            int entryCount = 0;
            if ("B".equals(taskType)) {
                entryCount = doTask4SubEleUpdate(paramMap);
            } else {
                entryCount = doTask(paramMap);
            }
            // The success message carries the number of entries the handle reports for this batch.
            recalCache.setBatchMsg(batchStr, batchStr + String.format("-sucess-entryCount[%s]", entryCount));
        } catch (Throwable e) {
            // The stack trace is recorded for the form's log, and the error is then rethrown so
            // the scheduler also sees this job as failed.
            recalCache.setBatchMsg(batchStr, batchStr + "-error：\r\n" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            throw e;
        }
    }

    /**
     * Deserializes the entity only to read "tasktype"; the chosen task method deserializes it
     * again on its own.
     */
    private String getTaskTpe(Map<String, Object> paramMap) {
        String DOMAINRECALDYCSTR = (String) paramMap.get("DOMAINRECALDYCSTR");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_billdomain_recal");
        Object[] domainReCalDycs = DynamicObjectSerializeUtil.deserialize(DOMAINRECALDYCSTR, entityType);
        DynamicObject domainReCalDyc = (DynamicObject) domainReCalDycs[0];
        // 任务类型：B 为子要素更新，其他为成本域重算
        String taskType = domainReCalDyc.getString("tasktype");
        return taskType;
    }

    /**
     * Mirrors doTask with SubEleReCalHandle, but does not pass the range-dimension or base-unit
     * flags.
     */
    private int doTask4SubEleUpdate(Map<String, Object> paramMap) {
        Date curStartBookDate = new Date((long) paramMap.get("CURSTARTDATE"));
        Date curEndBookDate = new Date((long) paramMap.get("CURENDATE"));
        String domainDycStr = (String) paramMap.get("DOMAINRECALDYCSTR");
        //反序列化回单据实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_billdomain_recal");
        Object[] domainReCalDycs = DynamicObjectSerializeUtil.deserialize(domainDycStr, entityType);
        DynamicObject domainReCalDyc = (DynamicObject) domainReCalDycs[0];
        String entityName = getBill(domainReCalDyc);
        List<Long> costActIds = getCostActs(domainReCalDyc);
        List<Long> matIds = getMatIds(domainReCalDyc);
        Set<String> lotNums = getLotNums(domainReCalDyc);
        Date startDate = curStartBookDate;
        Date endDate = curEndBookDate;
        int updateBatch = domainReCalDyc.getInt("updatebatch");
        QFilter billFs = getBillFs(domainReCalDyc);
        SubEleReCalHandle reCalHandle = new SubEleReCalHandle();
        reCalHandle.setCostActIds(costActIds);
        reCalHandle.setMatIds(matIds);
        reCalHandle.setLotNums(lotNums);
        reCalHandle.setBillFs(billFs);
        reCalHandle.setStartDate(startDate);
        reCalHandle.setEndDate(endDate);
        reCalHandle.setUpdateBatch(updateBatch);
        // With no bill selected, the handle runs over the initial bills, the cost record
        // sub-entity and the cost adjustment sub-entity, in that order, and accumulates the entry
        // count across all three.
        if (StringUtils.isBlank(entityName)) {
            reCalHandle.handle("cal_initbill");
            reCalHandle.handle("cal_costrecord_subentity");
            reCalHandle.handle("cal_costadjust_subentity");
        } else {
            reCalHandle.handle(getBill(domainReCalDyc));
        }
        return reCalHandle.getEntryCount();
    }

    /**
     * Unlike the sub-element path, this also passes "ismatchrangedimacct" and "isupdatebaseunit".
     * The form keeps the second flag false whenever the first is off.
     */
    private int doTask(Map<String, Object> paramMap) {
        Date curStartBookDate = new Date((long) paramMap.get("CURSTARTDATE"));
        Date curEndBookDate = new Date((long) paramMap.get("CURENDATE"));
        String DOMAINRECALDYCSTR = (String) paramMap.get("DOMAINRECALDYCSTR");
        //反序列化回单据实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_billdomain_recal");
        Object[] domainReCalDycs = DynamicObjectSerializeUtil.deserialize(DOMAINRECALDYCSTR, entityType);
        DynamicObject domainReCalDyc = (DynamicObject) domainReCalDycs[0];
        String entityName = getBill(domainReCalDyc);
        List<Long> costActIds = getCostActs(domainReCalDyc);
        List<Long> matIds = getMatIds(domainReCalDyc);
        Set<String> lotNums = getLotNums(domainReCalDyc);
        Date startDate = curStartBookDate;
        Date endDate = curEndBookDate;
        int updateBatch = domainReCalDyc.getInt("updatebatch");
        QFilter billFs = getBillFs(domainReCalDyc);
        DomainReCalHandle reCalHandle = new DomainReCalHandle();
        reCalHandle.setCostActIds(costActIds);
        reCalHandle.setMatIds(matIds);
        reCalHandle.setLotNums(lotNums);
        reCalHandle.setBillFs(billFs);
        reCalHandle.setStartDate(startDate);
        reCalHandle.setEndDate(endDate);
        reCalHandle.setUpdateBatch(updateBatch);
        boolean isMatchRangeDimAcct = domainReCalDyc.getBoolean("ismatchrangedimacct");
        reCalHandle.setIsMatchRangeDimAcct(isMatchRangeDimAcct);
        boolean isUpdateBaseUnit = domainReCalDyc.getBoolean("isupdatebaseunit");
        reCalHandle.setIsUpdateBaseUnit(isUpdateBaseUnit);
        if (StringUtils.isBlank(entityName)) {
            reCalHandle.handle("cal_initbill");
            reCalHandle.handle("cal_costrecord_subentity");
            reCalHandle.handle("cal_costadjust_subentity");
        } else {
            reCalHandle.handle(getBill(domainReCalDyc));
        }
        return reCalHandle.getEntryCount();
    }


    private String getBill(DynamicObject domainReCalDyc) {
        DynamicObject bill = domainReCalDyc.getDynamicObject("bill");
        if (bill != null) {
            return bill.getString("id");
        }
        return null;
    }

    /**
     * Reads the base-data id of each selected material row. When no material is selected this
     * returns null, whereas getCostActs and getLotNums return empty collections.
     */
    private List<Long> getMatIds(DynamicObject domainReCalDyc) {
        List<Long> ids = new ArrayList<>(16);
        //material
        DynamicObjectCollection datas = domainReCalDyc.getDynamicObjectCollection("material");
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }
        ids = ids.isEmpty() ? null : ids;
        return ids;
    }

    private List<Long> getCostActs(DynamicObject domainReCalDyc) {
        List<Long> ids = new ArrayList<>(20);
        DynamicObjectCollection datas = domainReCalDyc.getDynamicObjectCollection("costaccounts");
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * Uses "lot" and falls back to "lot_tag" when that is empty. The text is split on whitespace
     * or line breaks, and the set drops repeats: "A01 A02\nA01" gives {A01, A02}.
     */
    private Set<String> getLotNums(DynamicObject domainReCalDyc) {
        String lotNumStr = domainReCalDyc.getString("lot");
        if (kd.bos.util.StringUtils.isEmpty(lotNumStr)) {
            lotNumStr = domainReCalDyc.getString("lot_tag");
        }
        Set<String> lotNums = new HashSet<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(lotNumStr)) {
            lotNums.addAll(Arrays.asList(lotNumStr.split("\\s+|[\\r\\n]+")));
        }
        return lotNums;
    }

    /**
     * Rebuilds the bill filter from the JSON the form stored, resolved against the bill entity's
     * metadata. It returns null when no bill is set.
     */
    private QFilter getBillFs(DynamicObject domainReCalDyc) {
        String bill = getBill(domainReCalDyc);
        if (bill == null) {
            return null;
        }
        String filterTag = domainReCalDyc.getString("filter_tag");
        FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(bill), condition);
        // buildFilter must run before getQFilter, which returns the built result.
        fb.buildFilter();
        QFilter fs = fb.getQFilter();
        return fs;
    }
}
