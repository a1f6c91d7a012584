/*
 * Runs a batch sync dialog for cost accounting. Each button handler reads its own filters from the
 * form model: organization, date range, bill numbers, selected business entities, materials and
 * batch size. The full sync in excute runs its steps in this order: it reverses cost records whose
 * source bills are no longer audited, audits source bills that have no audited cost record yet,
 * runs material write-off, clears workflows, syncs AP and AR verify records, and optionally
 * repairs amount precision. The other buttons run the write-off sync on its own, correct write-off
 * periods on cost records, or re-estimate AP bills. The entity picker is limited to source bills
 * of enabled calculation rules.
 */
package kd.fi.cal.formplugin.setting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.business.repairtools.CalPrecisionRepairHelper;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * Keeps no state of its own apart from the logger and a batch size. Every handler reads the
 * current form model again, so fields edited between clicks take effect on the next click.
 */
public class CalBatchSyncFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CalBatchSyncFormPlugin.class);
    /**
     * Sets the largest IN list per query and the largest id set per re-estimation call in
     * excute4EstimateAdjust. For example, 1200 ids are split into batches of 500, 500 and 200.
     */
    private static final int ESTIMATE_ADJUST_BATCH_SIZE = 500;

    @Override
    public void registerListener(EventObject e) {
        // These five keys are the only buttons that click dispatches on. Any other button key
        // reaching click only gets the end-date normalization.
        addClickListeners("btnok", "btncancel", "btnwriteoff", "btnwritedate", "btn_estimateadjust");
        // Only the bizentityobjects picker is filtered, through beforeF7Select.
        this.addF7Listener(this, "bizentityobjects");
    }

    @Override
    public void click(EventObject evt) {
        // The end date is moved to the end of its day before any handler runs. This lets the "<="
        // filters on bookdate, billdate and bizdate include records from the whole last day, not
        // only those stamped at midnight.
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        if (dateEnd != null) {
            getModel().setValue("daterange_enddate", DateUtils.getDayEndTime((Date) dateEnd));
        }
        if (evt.getSource() instanceof Button) {
            //取消按钮事件
            if ("btncancel".equals(((Button) evt.getSource()).getKey())) {
                getView().close();
            }
            //确认按钮事件
            else if ("btnok".equals(((Button) evt.getSource()).getKey())) {
                // excute can return early on a missing date or missing rule mapping. The operation
                // log below is still written in that case.
                excute();

                String opName = ResManager.loadKDString("批量同步", "CalBatchSyncFormPlugin_2", "fi-cal-formplugin");
                // Only the full sync and the write-off sync write a business log entry. The
                // write-date and re-estimate buttons do not.
                this.recordOpLog(opName);
            }
            //同步核销记录按钮事件
            else if ("btnwriteoff".equals(((Button) evt.getSource()).getKey())) {
                // false tells the write-off sync to return "btnok" to the parent and close the
                // dialog itself, since no later steps follow it here.
                excute4WriteOff(false);

                String opName = ResManager.loadKDString("核销记录同步", "CalBatchSyncFormPlugin_3", "fi-cal-formplugin");
                this.recordOpLog(opName);
            }
            //同步核销日期按钮事件
            else if ("btnwritedate".equals(((Button) evt.getSource()).getKey())) {
                // Write-date sync does not close the dialog and shows no message when nothing
                // matches.
                excute4WriteDate();
            }
            //批量暂估重估按钮事件
            else if ("btn_estimateadjust".equals(((Button) evt.getSource()).getKey())) {
                logger.info("批量同步-批量暂估重估开始");
                // Re-estimation closes the dialog itself once it finishes or finds no bills.
                excute4EstimateAdjust();
                logger.info("批量同步-批量暂估重估结束");
            }
        }
    }

    private void excute() {
        DynamicObjectCollection entityObjects =
                (DynamicObjectCollection) this.getModel().getValue("bizentityobjects");
        // Holds entity numbers. An empty set means every enabled calculation rule with a material
        // mapping is processed.
        Set<String> selEntitys = new HashSet<>(entityObjects.size());
        if (entityObjects.size() > 0) {
            for (DynamicObject entityObject : entityObjects) {
                selEntitys.add(entityObject.getDynamicObject("fbasedataid").getString("number"));
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        Object dateStart = this.getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        // The end date is required, but the start date is optional. A null start leaves the date
        // range open at the bottom.
        if (dateEnd == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择日期范围。", "CalBatchSyncFormPlugin_0", "fi-cal-formplugin"));
            return;
        }
        // Maps each entity number to the full paths of its material fields. The same map checks
        // that at least one rule exists and drives the per-entity audit loop.
        Map<String, Set<String>> billEntityMatFieldsMap = this.getEntityMatFieldsMap(selEntitys);
        if (billEntityMatFieldsMap.size() == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("没有配置任何单据的映射关系。", "CalBatchSyncFormPlugin_1", "fi-cal-formplugin"));
            return;
        }
        // The billnos field wins. billnos_tag is read only when billnos is empty, and the same
        // fallback is repeated in every handler.
        String billNoStr = (String) this.getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if (StringUtils.isNotEmpty(billNoStr)) {
            // Splits on runs of whitespace or line breaks. For example, "A001 A002\nA003" gives
            // {A001, A002, A003}, and duplicates collapse in the set.
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        DynamicObjectCollection materialDycs = (DynamicObjectCollection) this.getModel().getValue("mulmaterials");
        // Material ids are taken from the selected base-data rows. An empty set means no material
        // filter is applied.
        Set<Long> matIds = new HashSet<>(materialDycs.size());
        if (materialDycs.size() > 0) {
            for (DynamicObject matDyc : materialDycs) {
                matIds.add(matDyc.getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        // Sets how many bill ids go into one audit call. The default is 100, and batchqty replaces
        // it only when it is positive.
        int pageInt = 100;
        Integer batchQty = (Integer) this.getModel().getValue("batchqty");
        if (batchQty != null && batchQty > 0) {
            pageInt = batchQty;
        }

        //【先】批量反审核
        QFilter neeUnAuditCostRecF = getCostRecF(org, dateStart, dateEnd, billNos, matIds);
        neeUnAuditCostRecF.and(new QFilter("billstatus", QCP.equals, "C"));
        // The Algo context is closed when the block exits, which releases the datasets built in
        // autoUnAudit. Any Throwable is only logged, so the audit loop still runs.
        try (AlgoContext context = Algo.newContext()) {
            logger.error("批量同步-批量反审核开始");
            autoUnAudit(neeUnAuditCostRecF);
            logger.error("批量同步-批量反审核结束");
        } catch (Throwable e) {
            logger.error("批量同步-批量反审核失败", e);
        }

        // 单据批量审核
        for (Entry<String, Set<String>> billEntityMatFields : billEntityMatFieldsMap.entrySet()) {
            String entity = billEntityMatFields.getKey();
            // Only source bills in status C are considered for auditing.
            QFilter fs = new QFilter("billstatus", "in", new String[] {"C"});
            // For entity numbers containing im_mdc_, bills are narrowed further to those whose
            // billtype's form id number equals the entity number.
            if (entity.contains("im_mdc_")) {
                fs.and(new QFilter("billtype.billformid.number", "=", entity));
            }
            if (org != null) {
                // The organization field is read from the entity's metadata, falling back to "org"
                // when the entity declares no main org.
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                String mainOrgName = type.getMainOrg();
                if (StringUtils.isEmpty(mainOrgName)) {
                    mainOrgName = "org";
                }
                fs.and(new QFilter(mainOrgName, "=", org.getPkValue()));
            }
            String bizDate = "biztime";
            // 单据实体有账簿日期
            boolean containBookDate = EntityMetadataCache.getDataEntityType(entity).getProperties().
                    containsKey("bookdate");
            if (containBookDate) {
                bizDate = "bookdate";
            }
            if (dateStart != null) {
                fs.and(new QFilter(bizDate, ">=", dateStart));
            }
            if (dateEnd != null) {
                fs.and(new QFilter(bizDate, "<=", dateEnd));
            }
            if (billNos.size() > 0) {
                fs.and(new QFilter("billno", "in", billNos));
            }
            DataSet allBizBillDs = null;

            // With materials chosen, one query runs per mapped material field and the results are
            // unioned. A bill matches if any of its material fields holds a chosen material, so a
            // bill matching two fields can appear twice before the set below removes the
            // duplicate.
            if (matIds.size() > 0) {
                Set<String> matFields = billEntityMatFields.getValue();
                for (String matField : matFields) {
                    QFilter tmpf = new QFilter(matField, "in", matIds);
                    DataSet bizBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id",
                            new QFilter[] {tmpf.and(fs)}, null);

                    allBizBillDs = allBizBillDs == null ? bizBillDs : allBizBillDs.union(bizBillDs);
                }
            } else {
                DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id",
                        new QFilter[] {fs}, null);
                allBizBillDs = billDs;
            }

            // Collects audited cost records of this entity under the same organization, date, bill
            // number and material filters. These are used to tell which bills already have a
            // record.
            QFilter costRecF = new QFilter("bizentityobject", "=", entity);
            QFilter comCostRecF = getCostRecF(org, dateStart, dateEnd, billNos, matIds);
            costRecF.and(comCostRecF);
            costRecF.and(new QFilter("billstatus", QCP.equals, "C"));

            DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "bizbillid", costRecF.toArray(), null);
            // 取出没有生成成本记录的单据
            if (allBizBillDs == null) {
                continue;
            }
            // The left join keeps bills with no matching cost record. For example, bills {1, 2, 3}
            // against cost records with bizbillid {2} leave 1 and 3 to be audited.
            allBizBillDs = allBizBillDs.leftJoin(costRecDs).on("id", "bizbillid").select(new String[] {"id"}, new String[] {"bizbillid"}).finish()
                    .filter("bizbillid is null");

            Set<Long> needAuditBillIds = new HashSet<>(16);
            for (Row row : allBizBillDs) {
                Long billId = row.getLong("id");
                needAuditBillIds.add(billId);
                // Flushes a batch once it reaches pageInt. With pageInt 100 and 250 bills, the
                // calls get 100, 100 and finally 50 ids.
                if (needAuditBillIds.size() >= pageInt) {
                    // 按实体审核
                    audit(entity, needAuditBillIds);
                    needAuditBillIds = new HashSet<>(16);
                }
            }
            // 按实体审核，查询到最后，需要对最后批次的数据进行处理
            audit(entity, needAuditBillIds);

        }

        // A fresh cost record filter is built here because the earlier ones were changed in place
        // by and().
        QFilter costRecF = getCostRecF(org, dateStart, dateEnd, billNos, matIds);

        // 非待审核/暂存单据才处理
        costRecF.and(new QFilter("billstatus", QCP.equals, "C"));
        try (AlgoContext context = Algo.newContext()) {
            logger.error("批量同步-批量材料核销开始");
            // Each helper gets its own copy of costRecF, so whatever it appends cannot leak into
            // the filter passed to autoUnWf. Failures are logged and the sync continues.
            new CalProcessReExcuteHandle().autoMatWriteOffBatchSyc(costRecF.copy());
        } catch (Throwable e) {
            logger.error("批量同步-批量材料核销失败", e);
        }

        // This call sits outside any try block, so an exception here stops the write-off sync, the
        // precision repair and the dialog close.
        new OverWfAutoUnWfHelper().autoUnWf(costRecF.copy());

        try {
            logger.error("批量同步-批量核销开始");
            // true keeps the dialog open so that precision repair can still run and excute closes
            // the dialog itself.
            excute4WriteOff(true);
            logger.error("批量同步-批量核销结束");
        } catch (Throwable e) {
            logger.error("批量同步-批量核销失败", e);
        }
        // Repair runs only when the bill number text carries the repair keyword. Otherwise it does
        // nothing.
        repairPrecision(dateStart, dateEnd, billNos);

        getView().returnDataToParent("btnok");
        getView().close();
    }

    /**
     * 自动反审核
     *
     * @param neeUnAuditCostRecF 需要自动反审核成本记录的过滤条件
     */
    private void autoUnAudit(QFilter neeUnAuditCostRecF) {
        // Reads each matching cost record's source bill id and entity. One bill id can appear more
        // than once when several records point at it.
        DataSet srcCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "bizbillid,bizentityobject", neeUnAuditCostRecF.toArray(), null);
        // 【1】从成本记录中根据实体对单据Id分组
        Map<String, Set<Long>> entityBizBillIdsMap = new HashMap<>(16);
        // Iterates a copy, so srcCostRecDs itself is still available for the join in step 3.
        for (Row row : srcCostRecDs.copy()) {
            String bizEntity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds = entityBizBillIdsMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }
        // 【2】加载源单的真正的单据Id，排除掉单据已经被删除的情况
        List<OrmInput> billOIs = new ArrayList<>(16);
        for (Entry<String, Set<Long>> entry : entityBizBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> bizBillIds = entry.getValue();
            // Builds one ORM input per entity, asking for the ids that are still present and in
            // status C. Together these become a single dataset of valid bill ids.
            RowMeta rowMeta = ORM.create().createRowMeta(entity, "id");
            QFilter billIdF = new QFilter("id", "in", bizBillIds);
            billIdF.and("billstatus", QCP.equals, "C");
            OrmInput billOI = new OrmInput(this.getClass().getName(), entity, "id", billIdF.toArray(), rowMeta);
            billOIs.add(billOI);
        }
        // No matching cost records means there is nothing to reverse, so the method stops before
        // building an empty Algo dataset.
        if (billOIs.isEmpty()) {
            logger.info("CalBatchSyncFormPlugin-autoUnAudit，自动反审核数据为空");
            return;
        }
        // Combines the per-entity inputs into one id dataset covering all entities.
        DataSet bizBillDs = Algo.create(this.getClass().getName()).createDataSet(billOIs.toArray(new OrmInput[0]));
        // 【3】计算出需要反审核的单据Id
        srcCostRecDs =
                srcCostRecDs.leftJoin(bizBillDs).on("bizbillid", "id").select(
                        new String[] {"bizbillid", "bizentityobject"},
                        new String[] {"id"}).finish()
                        .filter("id is null");
        // 【4】根据实体反审核
        Map<String, Set<Long>> needUnAuditEntityBillIdsMap = new HashMap<>(16);
        for (Row row : srcCostRecDs) {
            String bizEntity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds = needUnAuditEntityBillIdsMap.computeIfAbsent(bizEntity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }
        // 按实体反审核，100条分隔
        for (Entry<String, Set<Long>> entry : needUnAuditEntityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> bizBillIds = entry.getValue();
            // Reversal runs per entity in groups of 100. 230 ids give calls of 100, 100 and 30,
            // and each call gets bill objects rebuilt from the cost records.
            Lists.partition(new ArrayList<>(bizBillIds), 100).forEach(list -> {
                // 额外构造自动反审核时需要带入的单据信息
                List<DynamicObject> allBizBillDycs = new SyncSimpleDycHelper().buildDelBizBillDycsByCostRecord(entity, new HashSet<>(list));
                // 执行反审核操作
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                        new Object[] {ActionEnum.UN_AUDIT.getValue(), null, allBizBillDycs.toArray(new DynamicObject[0])});
            });
        }
    }

    private QFilter getCostRecF(DynamicObject org, Object dateStart, Object dateEnd, Set<String> billNos,
            Set<Long> matIds) {
        // Starts from an always-true condition so that each optional part can be appended with
        // and(). A null organization or date, or an empty set, adds no condition.
        QFilter costRecF = QFilter.of("1=1", new Object[0]);
        if (org != null) {
            costRecF.and(new QFilter("storageorgunit", QCP.equals, org.getPkValue()));
        }
        if (dateStart != null) {
            costRecF.and(new QFilter("bookdate", QCP.large_equals, dateStart));
        }
        if (dateEnd != null) {
            costRecF.and(new QFilter("bookdate", QCP.less_equals, dateEnd));
        }
        if (billNos.size() > 0) {
            costRecF.and(new QFilter("billnumber", QCP.in, billNos));
        }
        if (matIds.size() > 0) {
            // Matches a cost record when any of its entry rows has one of the selected materials.
            costRecF.and(new QFilter("entry.material", QCP.in, matIds));
        }
        // Every filter built here also gets the helper's non-group-account condition, so all three
        // uses in excute share it.
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costRecF);
        return costRecF;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only delegates. The form sets no defaults of its own.
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 暂估调整参数未开启时不显示批量暂估重估按钮
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ESTIMATEADJUST_MODEL)) {
            getView().setVisible(true, "btn_estimateadjust");
        } else {
            getView().setVisible(false, "btn_estimateadjust");
        }
    }

    /**
     * Attaches the listener to each named base-data control. Keys with no control on the form are
     * skipped without error.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the business entity picker is filtered. Any other picker opens unfiltered.
        String key = e.getProperty().getName();
        if ("bizentityobjects".equals(key)) {
            beforeF7Select4BizEntity(e);
        }
    }

    private void beforeF7Select4BizEntity(BeforeF7SelectEvent e) {
        // 先获取所有业务单据列表
        Set<String> entityNumberSet = getAllEntityNumberSet();
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter(
                "number", "in",
                entityNumberSet));
    }

    /**
     * @return 获取所有业务单据列表
     */
    private Set<String> getAllEntityNumberSet() {
        // Only enabled rules count. Several rules for one source bill give one entry because the
        // result is a set.
        QFilter fs = new QFilter("enable", "=", "1");
        Set<String> entityNumberSet = new HashSet<>();
        // 过滤掉未启用的单据列表
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,sourcebill.number", new QFilter[] {fs}, null)) {
            for (Row row : dataSet) {
                entityNumberSet.add(row.getString("sourcebill.number"));
            }
        }
        return entityNumberSet;
    }

    private Map<String, Set<String>> getEntityMatFieldsMap(Set<String> selEntitys) {
        Map<String, Set<String>> billEntityMatFieldsMap = new HashMap<>(16);
        // Keeps only enabled rules whose field map targets the material field, so entities without
        // a material mapping never reach the audit loop.
        QFilter fs = new QFilter("enable", "=", true);
        fs.and(new QFilter("fieldmap.calfield", "=", "material"));
        // No selection means every enabled rule is used.
        if (selEntitys.size() > 0) {
            fs.and(new QFilter("sourcebill.number","in", selEntitys));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "id,sourcebill.number,fieldmap.sourcefield as sourcefield", new QFilter[] {fs}, null)) {
            for (Row row : dataSet) {
                String bizBillNumber = row.getString("sourcebill.number");
                String sourceField = row.getString("sourcefield");
                // Each entity appears once, collecting the material fields of all its rules.
                Set<String> matFields = billEntityMatFieldsMap.computeIfAbsent(bizBillNumber, k -> new HashSet<>(2));

                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBillNumber);
                Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
                // The .masterid suffix is removed to look the field up in metadata and then added
                // back. For example, "material.masterid" on an entry named billentry becomes
                // "billentry.material.masterid".
                boolean contaninMasterId = sourceField.contains(".masterid");
                sourceField = sourceField.replace(".masterid", "");
                IDataEntityProperty prop = billAllFields.get(sourceField);

                IDataEntityType parentProp = prop.getParent();
                // Turns the bare field name into a path that includes every enclosing entry, so it
                // can be used directly in a QFilter.
                sourceField = getFieldPath(sourceField, parentProp);
                if (contaninMasterId) {
                    sourceField = sourceField + ".masterid";
                }
                matFields.add(sourceField);

            }
        }

        return billEntityMatFieldsMap;
    }

    private String getFieldPath(String field, IDataEntityType parentProp) {
        // Walks up through nested entries, adding each entry's name in front, until the parent is
        // no longer an EntryType. For example, a field in subentry under entry gives
        // "entry.subentry.field".
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        } else {
            return field;
        }

    }

    private void excute4WriteOff(boolean isAutoSyn) {
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        // The end date is required here too, because excute4WriteOff(true) is also reached from
        // excute.
        if (dateEnd == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择日期范围。", "CalBatchSyncFormPlugin_0", "fi-cal-formplugin"));
            return;
        }
        // AP verify records are synced before AR ones. Each call uses its own action value for the
        // workflow step.
        excute4WriteOff("ap_verifyrecord", ActionEnum.PUR_WRITEOFF.getValue());
        excute4WriteOff("ar_verifyrecord", ActionEnum.SALE_WRITEOFF.getValue());

        // When called from excute, the dialog is left open for the remaining steps.
        if (!isAutoSyn) {
            this.getView().returnDataToParent("btnok");
            this.getView().close();
        }
    }

    private void excute4WriteOff(String entityNumber, String ActionName) {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        Object dateStart = this.getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        // Reads the same filters as excute, but applies them to the verify record's own fields
        // (billno, org and billdate).
        String billNoStr = (String) this.getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if (StringUtils.isNotEmpty(billNoStr)) {
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }
        QFilter q = QFilter.of("1 = 1", new Object[0]);
        if (billNos.size() > 0) {
            q.and(new QFilter("billno", QCP.in, billNos));
        }
        if (org != null) {
            q.and(new QFilter("org", QCP.equals, org.getPkValue()));
        }
        if (dateStart != null) {
            q.and(new QFilter("billdate", QCP.large_equals, dateStart));
        }
        if (dateEnd != null) {
            q.and(new QFilter("billdate", QCP.less_equals, dateEnd));
        }
        // 从未被核销的
        q.and("entry.e_iswrittenoff", "=", Boolean.FALSE);
        DataSet writeOffDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber,
                        "id,entry.e_hadwrittenoff e_hadwrittenoff,billid,billtype", q.toArray(), null);

        QFilter q1 = QFilter.of("1 = 1", new Object[0]);
        // Only split-created cost records are joined, matched by the verify record id held in
        // their entry's writeoffid.
        q1.and("issplitcreate", "=", Boolean.TRUE);
        if (org != null) {
            q1.and(new QFilter("calorg", QCP.equals, org.getPkValue()));
        }
        if (dateStart != null) {
            q1.and(new QFilter("bizdate", QCP.large_equals, dateStart));
        }
        if (dateEnd != null) {
            q1.and(new QFilter("bizdate", QCP.less_equals, dateEnd));
        }
        if (billNos.size() > 0) {
            q1.and(new QFilter("billnumber", QCP.in, billNos));
        }
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(q1);
        DataSet costRecordDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "id as billid,entry.id as entryid,entry.writeoffid as writeoffid,ischargeoffed",
                        q1.toArray(), null);

        // Each verify row is paired with any matching cost record entry. A null entryid means no
        // split-created cost record entry refers to that verify record.
        DataSet finalDataSet = writeOffDataSet.leftJoin(costRecordDataSet).on("id", "writeoffid")
                .select(new String[] {"id", "e_hadwrittenoff", "billid", "billtype"},
                        new String[] {"entryid", "ischargeoffed"}).finish();
        // 【1】把待冲销的流程放入集合
        // 先计算所有明细的审核流程ID
        Set<Long> chargeWfRecIdSet = new HashSet<>(32);
        Map<Long, Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
        Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);
        Set<Long> allHasHcWfId = new HashSet<>(16);
        for (Row row : finalDataSet) {
            Boolean hadWriteOff = row.getBoolean("e_hadwrittenoff");
            Long wfRecId = row.getLong("id");

            // 主单数据
            if (row.getLong("entryid") == null) {
                Set<Long> wfIds = mainBillIdWfIdsMap.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>(16));
                wfIds.add(wfRecId);

                String mainBillEntity = row.getString("billtype");
                Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, k -> new HashSet<>(16));
                billIds.add(row.getLong("billid"));
                continue;
            }

            // Rows that do have a cost entry and are flagged as already written off become
            // charge-off candidates.
            if (hadWriteOff) {
                chargeWfRecIdSet.add(wfRecId);
            }

            // 已经冲销的成本记录
            Boolean isCostRecChargeoff = row.getBoolean("ischargeoffed");
            // Records whose cost record is already charged off are collected so they can be left
            // out below.
            if (isCostRecChargeoff != null && isCostRecChargeoff) {
                allHasHcWfId.add(wfRecId);
            }
        }
        // 【2】冲销待冲销的记录
        chargeWfRecIdSet.removeAll(allHasHcWfId);
        if (chargeWfRecIdSet.size() > 0) {
            // 加载操作流程记录
            try {
                // Loads the full verify records and charges them off. Any failure is only logged,
                // so the workflow step below still runs.
                DynamicObject[] chargeWfDycs = BusinessDataServiceHelper.load(chargeWfRecIdSet.toArray(),
                        MetadataServiceHelper.getDataEntityType(entityNumber));

                new CalChargeOffHelper().autoInvokeCharge(Arrays.asList(chargeWfDycs), entityNumber);

            } catch (Throwable e) {
                // 冲销失败不影响其他操作
                logger.info("冲销失败" + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
            }
        }

        // 去除原单已经删除的情况
        if (mainBillEntityBillIdsMap.isEmpty()) {
            return;
        }
        // The helper receives both maps, first to drop workflow ids tied to bills that no longer
        // need syncing, then to run the workflow in batches with the given action.
        new WfHelper().removeNotSyncCalWfIds(mainBillEntityBillIdsMap, mainBillIdWfIdsMap);
        new WfHelper().invokeWfByBatch(mainBillIdWfIdsMap, ActionName, entityNumber);
    }


    /**
     * 批量暂估重估
     */
    private void excute4EstimateAdjust() {
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        Object dateStart = this.getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        String billNoStr = (String) this.getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }
        Set<String> billNos = new HashSet<>(16);
        if (StringUtils.isNotEmpty(billNoStr)) {
            billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
        }

        String apBusBillEntity = "ap_busbill";
        // Collects AP bill ids from every layer. Because it is a set, a bill found in more than
        // one layer is re-estimated only once.
        Set<Long> allCompensateIds = new HashSet<>(16);
        
        // 第一层：根据单据编号查询应付单据ID
        QFilter apBillNoFilter = new QFilter("isrevaluation", QCP.equals, Boolean.TRUE);
        apBillNoFilter.and(new QFilter("billstatus", QCP.equals, "C"));
        if (org != null) {
            apBillNoFilter.and(new QFilter("org", QCP.equals, org.getPkValue()));
        }
        if (dateStart != null) {
            apBillNoFilter.and(new QFilter("bookdate", QCP.large_equals, dateStart));
        }
        if (dateEnd != null) {
            apBillNoFilter.and(new QFilter("bookdate", QCP.less_equals, dateEnd));
        }
        
        if (billNos != null && billNos.size() > 0) {
            // 分批处理单据编号
            List<String> billNoList = new ArrayList<>(billNos);
            // The bill numbers are split into IN lists of at most ESTIMATE_ADJUST_BATCH_SIZE, and
            // each list runs against its own copy of the base filter.
            for (List<String> batch : Lists.partition(billNoList, ESTIMATE_ADJUST_BATCH_SIZE)) {
                QFilter batchFilter = apBillNoFilter.copy();
                batchFilter.and(new QFilter("billno", QCP.in, batch));
                try (DataSet apDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                        batchFilter.toArray(), null, -1)) {
                    for (Row row : apDs) {
                        allCompensateIds.add(row.getLong("id"));
                    }
                }
            }
        } else {
            // 不分批，直接查询
            try (DataSet apDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id", 
                    apBillNoFilter.toArray(), null, -1)) {
                for (Row row : apDs) {
                    allCompensateIds.add(row.getLong("id"));
                }
            }
        }
        
        // 指定了单据编号时，继续查询下游单据
        if (billNos != null && billNos.size() > 0) {
            // 基础过滤条件：重估 + 单据状态 + 组织
            QFilter apBaseFilter = new QFilter("isrevaluation", QCP.equals, Boolean.TRUE);
            apBaseFilter.and(new QFilter("billstatus", QCP.equals, "C"));
            if (org != null) {
                apBaseFilter.and(new QFilter("org", QCP.equals, org.getPkValue()));
            }

            // 第二层：采购入库单
            // 根据传入的单据编号查询采购入库单ID（im_purinbill）
            List<String> billNoList = new ArrayList<>(billNos);
            Set<Long> purInBillIds = new HashSet<>(16);
            for (List<String> batch : Lists.partition(billNoList, ESTIMATE_ADJUST_BATCH_SIZE)) {
                // Purchase inbound bills are matched by number, status C, organization and a
                // biztime range.
                QFilter purBillNoFilter = new QFilter("billno", QCP.in, batch);
                purBillNoFilter.and(new QFilter("billstatus", QCP.equals, "C"));
                if (org != null) {
                    purBillNoFilter.and(new QFilter("org", QCP.equals, org.getPkValue()));
                }
                if (dateStart != null) {
                    purBillNoFilter.and(new QFilter("biztime", QCP.large_equals, dateStart));
                }
                if (dateEnd != null) {
                    purBillNoFilter.and(new QFilter("biztime", QCP.less_equals, dateEnd));
                }
                try (DataSet purDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
                        "im_purinbill", "id", purBillNoFilter.toArray(), null, -1)) {
                    for (Row row : purDs) {
                        purInBillIds.add(row.getLong("id"));
                    }
                }
            }
            
            // 第三层：根据采购入库单ID查询下游应付单
            if (!purInBillIds.isEmpty()) {
                Set<Long> estimateBillIds = new HashSet<>(16);
                for (List<Long> batch : Lists.partition(new ArrayList<>(purInBillIds), 
                        ESTIMATE_ADJUST_BATCH_SIZE)) {
                    QFilter estimateFilter = new QFilter("entry.e_srcbillid", QCP.in, batch);
                    // A copy of apBaseFilter is used so that it stays reusable for the next batch
                    // and the next layer.
                    estimateFilter.and(apBaseFilter.copy());
                    try (DataSet estDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
                            apBusBillEntity, "id", estimateFilter.toArray(), null, -1)) {
                        for (Row row : estDs) {
                            estimateBillIds.add(row.getLong("id"));
                        }
                    }
                }
                allCompensateIds.addAll(estimateBillIds);
                
                // 第四层：根据上一层应付单ID查询下游应付单
                if (!estimateBillIds.isEmpty()) {
                    Set<Long> revBillIds = new HashSet<>(16);
                    for (List<Long> batch : Lists.partition(new ArrayList<>(estimateBillIds), 
                            ESTIMATE_ADJUST_BATCH_SIZE)) {
                        // The fourth layer finds revaluation AP bills whose entry source is one of
                        // the third-layer bills.
                        QFilter revFilter = new QFilter("entry.e_srcbillid", QCP.in, batch);
                        revFilter.and(apBaseFilter.copy());
                        try (DataSet revDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
                                apBusBillEntity, "id", revFilter.toArray(), null, -1)) {
                            for (Row row : revDs) {
                                revBillIds.add(row.getLong("id"));
                            }
                        }
                    }
                    allCompensateIds.addAll(revBillIds);
                    
                    // 第五层：根据上一层应付单ID查询核销业务生成的应付单
                    if (!revBillIds.isEmpty()) {
                        for (List<Long> batch : Lists.partition(new ArrayList<>(revBillIds), 
                                ESTIMATE_ADJUST_BATCH_SIZE)) {
                            QFilter wfRevFilter = new QFilter("entry.e_srcbillid", QCP.in, batch);
                            // The fifth layer keeps only bills marked as write-off business whose
                            // entry source is a fourth-layer bill.
                            wfRevFilter.and(new QFilter("writeoffbusiness", QCP.equals, Boolean.TRUE));
                            wfRevFilter.and(apBaseFilter.copy());
                            try (DataSet wfDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
                                    apBusBillEntity, "id", wfRevFilter.toArray(), null, -1)) {
                                for (Row row : wfDs) {
                                    allCompensateIds.add(row.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }

        // With nothing found, the dialog still returns "btnok" to the parent and closes without
        // calling the service.
        if (allCompensateIds.isEmpty()) {
            getView().returnDataToParent("btnok");
            getView().close();
            return;
        }

        // 第六层：分批执行重估
        for (List<Long> batch : Lists.partition(new ArrayList<>(allCompensateIds), 
                ESTIMATE_ADJUST_BATCH_SIZE)) {
            // Each batch is sent as a new set together with the AP entity name. For example, 1200
            // ids lead to three service calls.
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                    new Object[] {ActionEnum.REESTIMATE.getValue(), null, new HashSet<>(batch), apBusBillEntity});
        }

        getView().returnDataToParent("btnok");
        getView().close();

    }

    /**
     * 同步核销日期
     */
    private void excute4WriteDate() {
        Object dateStart = this.getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");

        // Only the date range limits this query. Organization, bill numbers and materials are not
        // used here.
        QFilter q1 = QFilter.of("1 = 1", new Object[0]);
        if (dateStart != null) {
            q1.and(new QFilter("bizdate", QCP.large_equals, dateStart));
        }
        if (dateEnd != null) {
            q1.and(new QFilter("bizdate", QCP.less_equals, dateEnd));
        }

        DataSet costRecordDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "id,writeoffdate,costaccount,writeoffperiod.enddate,writeoffperiod.begindate",
                        q1.toArray(), null);

        // Keeps cost records whose write-off date falls outside their write-off period. For
        // example, a write-off date in March paired with a February period is kept.
        costRecordDataSet = costRecordDataSet
                .filter("writeoffdate < writeoffperiod.begindate or writeoffdate > writeoffperiod.enddate");

        List<Object[]> list = new ArrayList<>(32);

        for (Row row : costRecordDataSet) {
            Long id = row.getLong("id");
            Date date = row.getDate("writeoffdate");
            Long costAccount = row.getLong("costaccount");
            // Looks up the period containing the write-off date for the record's cost account.
            // That period's id becomes the new value.
            DynamicObject period = PeriodHelper.getPeriodByDate(date, costAccount);
            // Each parameter row is [periodId, recordId], in the order of the two placeholders in
            // the SQL below.
            list.add(new Object[] {period.getLong("id"), id});
        }

        if (list.isEmpty()) {
            return;
        }

        // Writes straight to the table through JDBC batching, outside the ORM, so no entity events
        // or operation rules run for these updates.
        String sql = "update t_cal_calcostrecord set fwriteoffperiodid = ? where fid = ?";

        DB.executeBatch(DBRoute.of("cal"), sql, list);

    }

    /**
     * 单据批量审核
     *
     * @param entity 实体编码
     * @param needAuditBillIds 需要审核集合
     */
    private void audit(String entity, Set<Long> needAuditBillIds) {
        // An empty set is skipped, which lets excute call this after its loop without checking the
        // remainder.
        if (needAuditBillIds.isEmpty()) {
            return;
        }
        // 获取需要审核的所有待操作单据封装对象（单据提交或审核操作，需要补充转换的单据相关信息）
        DynamicObject[] simpleBillDycs = new SyncSimpleDycHelper().getSimpleBillDycs(entity,
                needAuditBillIds);
        // Audit uses doServiceSync, while the reversal in autoUnAudit and the re-estimation use
        // doService.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync",
                new Object[] {"AUDIT", null, simpleBillDycs});
    }

    /**
     * 系统日志
     *
     * @param opName 操作名
     */
    private void recordOpLog(String opName) {
        Object dateStart = this.getModel().getDataEntity().get("daterange_startdate");
        Object dateEnd = this.getModel().getDataEntity().get("daterange_enddate");
        Object batchQty = this.getModel().getValue("batchqty");
        DynamicObject orgDyc = (DynamicObject) this.getModel().getValue("org");
        // orgId stays 0 and orgName stays empty when no organization is chosen.
        long orgId = 0L;
        String orgName = "";
        if (orgDyc != null) {
            orgId = (Long) orgDyc.getPkValue();
            orgName = orgDyc.getString("name");
        }
        String billNoStr = (String) this.getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }

        DynamicObjectCollection entityObjects =
                (DynamicObjectCollection) this.getModel().getValue("bizentityobjects");
        Set<String> selEntitys = new HashSet<>(entityObjects.size());
        if (entityObjects.size() > 0) {
            for (DynamicObject entityObject : entityObjects) {
                // The log records entity names, while excute filters by entity numbers.
                selEntitys.add(entityObject.getDynamicObject("fbasedataid").getString("name"));
            }
        }
        DynamicObjectCollection materialDycs = (DynamicObjectCollection) this.getModel().getValue("mulmaterials");
        Set<String> matNos = new HashSet<>(materialDycs.size());
        if (materialDycs.size() > 0) {
            for (DynamicObject matDyc : materialDycs) {
                matNos.add(matDyc.getDynamicObject("fbasedataid").getString("number"));
            }
        }

        // Builds a dash-separated summary such as "start-end-OrgA-[Entity]-A001-[MAT01]-100". The
        // organization, entity, bill and material parts are left out when empty.
        StringBuilder descriptionSb = new StringBuilder();
        descriptionSb.append(dateStart);
        descriptionSb.append("-");
        descriptionSb.append(dateEnd);
        descriptionSb.append("-");
        if (StringUtils.isNotEmpty(orgName)) {
            descriptionSb.append(orgName);
            descriptionSb.append("-");
        }
        if (selEntitys.size() > 0) {
            descriptionSb.append(selEntitys);
            descriptionSb.append("-");
        }
        if (StringUtils.isNotEmpty(billNoStr)) {
            descriptionSb.append(billNoStr);
            descriptionSb.append("-");
        }
        if (matNos.size() > 0) {
            descriptionSb.append(matNos);
            descriptionSb.append("-");
        }
        // batchqty is always appended, even when it is null.
        descriptionSb.append(batchQty);

        // The entry is logged against the cal_businesslog entity under the given operation name
        // and organization id.
        CalLogInfo logInfo =
                CalLogUtils.buildCalAppLog(EntityMetadataCache.getDataEntityType("cal_businesslog").getName(),
                        opName, descriptionSb.toString(), orgId);
        CalLogUtils.addLog(logInfo);
    }

    /**
     * 修复单据、分录金额位数
     */
    private void repairPrecision(Object dateStart, Object dateEnd, Set<String> billNos) {
        String billNoStr = (String) this.getModel().getValue("billnos");
        if (StringUtils.isEmpty(billNoStr)) {
            billNoStr = (String) this.getModel().getValue("billnos_tag");
        }
        // Both casings of the keyword are accepted. Because the keyword is a token in the same
        // text, it also ends up in billNos and so in the billno IN filter.
        boolean hasRepairPrecision = StringUtils.isNotEmpty(billNoStr)
                && (billNoStr.contains("repairPrecision") || billNoStr.contains("repairprecision"));
        if (billNos.size() > 0 && hasRepairPrecision) {
            // The filter combines bill numbers with a bookdate range. Organization and materials
            // are not applied here.
            QFilter billNoF = new QFilter("billno", QCP.in, billNos);
            if (dateStart != null) {
                billNoF.and(new QFilter("bookdate", QCP.large_equals, dateStart));
            }
            if (dateEnd != null) {
                billNoF.and(new QFilter("bookdate", QCP.less_equals, dateEnd));
            }
            // The same filter is passed in turn to four entity types, each repaired by its own
            // helper call.
            new CalPrecisionRepairHelper().repairPrecisionByFilter("cal_costrecord_subentity", billNoF);
            new CalPrecisionRepairHelper().repairPrecisionByFilter("cal_costadjust_subentity", billNoF);
            new CalPrecisionRepairHelper().repairPrecisionByFilter("cal_stdcostdiffbill", billNoF);
            new CalPrecisionRepairHelper().repairPrecisionByFilter("cal_costdiffgroupbill", billNoF);
        }

    }
}
