/*
 * Form plugin for the "queryres" operation. For each entry row, it finds the row's bills by number
 * within the chosen cost account. It passes them to the "CalAccount4FrmService" business service,
 * which returns cache ids of result datasets. Each cached result is joined with source bill
 * numbers and voucher numbers, and a text dump of parameters, field names and rows is written into
 * "resultinfo". It also registers F7 listeners and limits the period picker to periods that start
 * from the cost account's next period.
 */
package kd.fi.cal.formplugin.account;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 
 * @Description 按单据编码查询核算结果并输出到结果信息
 * 
 */
public class CalAccount4FrmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * An instance-level handle on the "cal" app cache; inside the result loop it is read under
     * `opKey`, and the entry is then removed.
     */
    private IAppCache CACHE = AppCache.get("cal");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {

        super.afterDoOperation(event);
        String key = event.getOperateKey();
        // The dump is built only after a successful operation; a failed one leaves "resultinfo"
        // unchanged.
        if ("queryres".equals(key)) {
            if (!event.getOperationResult().isSuccess()) {
                return;
            }
            // One key for the whole operation: the simple class name plus the current time in
            // milliseconds, shared by every row's parameter map and the cache lookup.
            String opKey = CalAccount4FrmPlugin.class.getSimpleName() + TimeServiceHelper.now().getTime();
            StringBuilder printStr = new StringBuilder();
            DynamicObjectCollection billnoentry = this.getModel().getEntryEntity("billnoentry");
            printStr.append("opKey");
            printStr.append(opKey);
            printStr.append("\r\n");
            for (DynamicObject entryRow : billnoentry) {
                // A fresh AlgoContext per entry row scopes the datasets built for that row.
                try (AlgoContext context = Algo.newContext()) {
                    Map<String, Object> paramMap = getParamMap(opKey, entryRow);
                    printStr.append("-----------------------------------------------------------------------------------\n");
                    printStr.append("paramMap:");
                    printStr.append(paramMap);
                    printStr.append("\r\n");
                    // A row with no entity or bill numbers produces a null map; it is still
                    // printed as "paramMap:null" before being skipped.
                    if (paramMap == null || paramMap.isEmpty()) {
                        continue;
                    }
                    Set<String> cacheIds = (Set<String>)DispatchServiceHelper.invokeBizService("fi", "cal", "CalAccount4FrmService",
                        "getAccountDapDataSetCacheId", new Object[] {paramMap});
                    if (cacheIds == null || cacheIds.isEmpty()) {
                        continue;
                    }
                    for (String cacheId : cacheIds) {

                        String billType = (String)paramMap.get("billType");
                        // The cache entry under `opKey` is removed right after it is read, so a
                        // later iteration sharing the key finds no entry.
                        printStr.append(CACHE.get(opKey, String.class));
                        CACHE.remove(opKey);
                        // The same cached dataset is materialized twice with different flags.
                        // `resultDS` is iterated to collect ids, and `resultDSCopy` feeds the
                        // joins.
                        DataSet resultDS = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(CalAccount4FrmPlugin.class.getName()), false);
                        DataSet resultDSCopy = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(CalAccount4FrmPlugin.class.getName()), true);
                        DataSet resultWithBillNoDS = getResultWithBillNoDS(resultDS, resultDSCopy, billType);

                        printStr.append("-----------------------------------------------------------------------------------\n");
                        printStr.append(Arrays.asList(resultWithBillNoDS.getRowMeta().getFieldNames()));
                        printStr.append("\r\n");
                        for (Row row : resultWithBillNoDS) {
                            printStr.append(row.toString());
                            printStr.append("\r\n");
                        }
                    }
                }
            }
            this.getModel().setValue("resultinfo", printStr.toString());
        }
    }

    /**
     * Collects source bill and voucher ids from the first dataset. It reads bill numbers from the
     * `billType` entity and voucher numbers from `gl_voucher`, then left-joins both onto the copy.
     * The output fields are entity, sourcebillid, voucherid, billno and voucherno.
     */
    private DataSet getResultWithBillNoDS(DataSet resultDS, DataSet resultDSCopy, String billType) {

        Set<Long> sourcebillids = new HashSet<>(4);
        Set<Long> voucherids = new HashSet<>(4);
        for (Row row : resultDS) {
            sourcebillids.add(row.getLong("sourcebillid"));
            voucherids.add(row.getLong("voucherid"));
        }
        DataSet billnoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, "id,billno",
            new QFilter("id", "in", sourcebillids).toArray(), null);
        DataSet voucherNoDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id,billno as voucherno",
            new QFilter("id", "in", voucherids).toArray(), null);

        // A left join keeps every result row; a row with no matching bill or voucher gets a null
        // number.
        resultDSCopy =
            resultDSCopy.join(billnoDS, JoinType.LEFT).on("sourcebillid", "id").select(new String[] {"entity", "sourcebillid", "voucherid"},
                new String[] {"billno"}).finish();
        resultDSCopy =
            resultDSCopy.join(voucherNoDS, JoinType.LEFT).on("voucherid", "id").select(
                new String[] {"entity", "sourcebillid", "voucherid", "billno"}, new String[] {"voucherno"}).finish();
        return resultDSCopy;

    }

    /**
     * Requires both "costaccount" and "period" to be set on the model, since their fields are read
     * without null checks.
     */
    private Map<String, Object> getParamMap(String opKey, DynamicObject entryRow) {
        DynamicObject costaccount = (DynamicObject)getModel().getValue("costaccount");
        Long orgid = costaccount.getLong("calorg_id");
        DynamicObject period = (DynamicObject)getModel().getValue("period");
        Long periodid = period.getLong("id");
        DynamicObject entityobject = entryRow.getDynamicObject("entityobject");
        String billnos = entryRow.getString("billnos");
        // When the text field is empty, the tag field supplies the bill numbers.
        if (StringUtils.isEmpty(billnos)) {
            billnos = entryRow.getString("billnos_tag");
        }
        if (entityobject == null || StringUtils.isEmpty(billnos)) {
            return null;
        }
        // 支持用分号和换行方式输入编码
        billnos = billnos.replaceAll("[\\s\\n\\r\\;]", ",");
        String entityobjectid = entityobject.getString("id");
        Set<Long> ids = new HashSet<>(4);
        // Bills are matched by number and by the chosen cost account. No match gives an empty id
        // set, but the map is still returned and passed to the service.
        QFilter billFilter = new QFilter("billno", "in", billnos.split(","));
        billFilter.and("costaccount", "=", costaccount.getPkValue());
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), entityobjectid, "id", billFilter.toArray(), null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("billType", entityobjectid);
        paramMap.put("org", orgid);
        paramMap.put("period", periodid);
        paramMap.put("billIds", ids);
        paramMap.put("opKey", opKey);
        return paramMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // Only the period picker is filtered, even though the listener is also registered on the
        // cost account.
        if ("period".equals(key)) {
            // 核算账簿的下期间开始
            DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costaccount);
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, "costaccount", "period");
    }

    /**
     * Names whose control is not found are skipped; each control that is found gets `form` as its
     * listener.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = (BasedataEdit)this.getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }
}
