package kd.fi.cal.formplugin.calculate.in;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener,
        BeforeF7SelectListener, ProgresssListener {

    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String CALORG = "calorg";
    private String COSTACCOUNT = "costaccount";
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";
    private String WAREHOUSEFILTER = "warehousefilter";
    private String LOCATUINFILTER = "locationfilter";
    private String OWNERFILTER = "ownerfilter";
    private String BIZTYPEFILTER = "biztypefilter";
    private String BILLSTATUS = "billstatus";
    private String COSTSUBELEMENT = "costsubelementfilter";
    private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);

    private boolean falseValue = false;
    private boolean trueValue = true;



    private String exPreStr = "Exception@@";
    //单据公共过滤排除条件
    private static final String[] commonfs_ignore = {
            "configuredcode", "invscheme", "costaccount",
            "period", "lot", "invtype", "bizdate", "project", "bookdate", "calbilltype",
            "tracknumber",
            "cprofitcenter", "billtype", "owner", "costcenterorg", "biztype",
            "location", "ecostcenter",
            "billno",
            "storageorgunit", "profitcenterorg"
    };


    /**
     * 校验成本子要素个数
     */
    private void costSubElementChange() {
        DynamicObjectCollection costSubElements = (DynamicObjectCollection)this.getModel().getValue(COSTSUBELEMENT);
        int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
        // A null collection passes the check. A count equal to the configured maximum is also
        // allowed.
        if (costSubElements != null && costSubElements.size() > costSubElementMaxSize) {
            throw new KDBizException(String.format(ResManager.loadKDString("子要素数量大于%s，请勾选需要手工维护成本的子要素。", "CalculateInCostPlugin_47", "fi-cal-formplugin", new Object[0]), new Object[]{costSubElementMaxSize}));
        }
    }


    /**
     * 单据类型变化
     */
    private void changeBillType() {
        boolean flag = false;
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity().getDynamicObjectCollection("billtypefilter");
        List<String> numberList = new ArrayList(16);
        Iterator iterator = dynamicObjects.iterator();
        while(iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)iterator.next();
            // Every selected row must carry fbasedataid, otherwise this throws.
            numberList.add(dynamicObject.getDynamicObject("fbasedataid").getString("number"));
        }
        if (!numberList.isEmpty()) {
            QFilter filter = new QFilter("billformid", "in", SubEntityUtil.getOminBizObjectSet());
            filter.and("number", "in", numberList);
            DynamicObjectCollection collections = QueryServiceHelper.query("bos_billtype", "id", new QFilter[]{filter});
            // The flag is set only when each selected number matched exactly one bill type in the
            // allowed form set. A number with no match, or with matches on several forms, leaves
            // it false.
            if (numberList.size() == collections.size()) {
                flag = true;
            }
        }
        String bizType = (String)this.getModel().getValue(BIZTYPEFILTER);
        // OUT, or qualifying bill types, enables the checkbox. Only OUT checks it; every other
        // case clears it.
        if (flag || "OUT".equals(bizType)) {
            this.getView().setEnable(true, new String[]{"ispresentfilter"});
            if (!"OUT".equals(bizType)) {
                this.getModel().setValue("ispresentfilter", false);
            } else {
                this.getModel().setValue("ispresentfilter", true);
            }
        } else {
            this.getView().setEnable(false, new String[]{"ispresentfilter"});
            this.getModel().setValue("ispresentfilter", false);
        }
        this.getView().updateView("ispresentfilter");
    }

    private void changeBizType() {
        String bizType = (String)this.getModel().getValue(BIZTYPEFILTER);
        if ("OUT".equals(bizType)) {
            this.getModel().setValue("ispresentfilter", this.trueValue);
            this.getView().setEnable(this.trueValue, new String[]{"ispresentfilter"});
        } else {
            this.getModel().setValue("ispresentfilter", this.falseValue);
            this.getView().setEnable(this.falseValue, new String[]{"ispresentfilter"});
        }
    }

    /**
     * 更新实际成本和单位实际成本
     */
    private void updateActually(BigDecimal cost, BigDecimal unitCost, int rowIndex) {
        // Values set between beginInit and endInit raise no change events. The view must therefore
        // be refreshed by hand below.
        this.getModel().beginInit();
        this.getModel().setValue(this.ACTUALCOST, cost, rowIndex);
        this.getModel().setValue(this.UNITACTUALCOST, unitCost, rowIndex);
        this.getModel().endInit();
        this.getView().updateView(this.ACTUALCOST, rowIndex);
        this.getView().updateView(this.UNITACTUALCOST, rowIndex);
    }



    /**
     * 成本核算组织变化
     */
    private void calorgChange() {
        DynamicObject calorgObj = (DynamicObject)this.getModel().getValue(CALORG);
        // mainorg always mirrors calorg, including when calorg is cleared.
        this.getModel().setValue("mainorg", calorgObj);
        if (null == calorgObj) {
            this.getView().updateView("mainorg");
        } else {
            Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calorgObj.getLong("id"));
            if (costAccountid != null) {
                this.getModel().setValue(this.COSTACCOUNT, costAccountid);
            } else {
                this.getModel().setValue(this.COSTACCOUNT, null);
            }
            this.getView().updateView("mainorg");
            this.getView().updateView(this.COSTACCOUNT);
            // A new org invalidates the dependent filters, so they are cleared before
            // costAccountChange runs for the new account.
            this.getModel().setValue(this.STORAGEORGUNITFILTER, null);
            this.getModel().setValue(this.OWNERFILTER, null);
            this.getModel().setValue(this.WAREHOUSEFILTER, null);
            this.getModel().setValue(this.LOCATUINFILTER, null);
            this.costAccountChange();
        }
    }

    /**
     * 后台查询明细数据并缓存，缓存id（或异常信息）写入页面缓存
     */
    private void loadDataByFilter(QFilter filters) {
        QFilter costAccountFilter = this.getCostAccountBookdateFilter();
        new EstimateAdjustInPurValidator();
        this.getView().setVisible(Boolean.valueOf(true), new String[]{"progressbarap"});
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.setPercent(0);
        // The percentages show progress only: 0 at start, 15 queued, then 20, 70 and 90 as the
        // worker advances.
        this.getPageCache().put("progress", "15");
        bar.start();

        MaccThreadHelper.execute(() -> {
            DataSet detailDataset = null;
            try {
                bar.setPercent(20);
                DynamicObject dataEntity = getModel().getDataEntity();
                // If no cost account is selected this throws. The throw is caught below and
                // reported through "cacheId" like any other failure.
                long costAccountId = dataEntity.getDynamicObject(COSTACCOUNT).getLong("id");
                boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccountId);
                Set<DataSet> detailDatasets = buildDetailData(filters, costAccountFilter, isCostRecordDetail);

                // When no detail dataset is built, the method returns without writing "cacheId".
                // Any earlier value stays in the page cache.
                if(detailDatasets.isEmpty()){
                    return;
                }
                RowMeta dataMeta = ((DataSet) detailDatasets.iterator().next()).getRowMeta();
                Algo algo = Algo.create(this.getClass() + "loadDataByFilter");
                // Starting the union from an empty dataset lets a single-element set be handled
                // the same way as many. All datasets must share the first one's row meta.
                DataSet emptySet = algo.createDataSet(new ArrayList(), dataMeta);
                detailDataset = emptySet.union(detailDatasets.toArray(new DataSet[0]));


                bar.setPercent(70);
                // Iterating a DataSet consumes it. cacheQueryAndRefreshBizBillId therefore gets a
                // copy, and the original stays available for caching.
                DataSet copy = detailDataset.copy();
                cacheQueryAndRefreshBizBillId(copy);
                CacheHint cacheHint = new CacheHint();
                Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXPCOST_DATASET_TIMEOUT);
                cacheHint.setTimeout(timeoutMin, TimeUnit.MINUTES);
                // The cached copy outlives the close in the finally block. It expires after the
                // configured number of minutes, so a stale cacheId can point to an expired cache.
                CachedDataSet cache = detailDataset.cache(cacheHint);
                String cacheId =cache.getCacheId();
                getPageCache().put("cacheId", cacheId);
                bar.setPercent(90);
            } catch (Throwable e) {

                // The worker never returns a result directly. It reports through the "cacheId"
                // page-cache entry, which holds either a dataset cache id or exPreStr followed by
                // the stack trace. Readers must check for that prefix before treating the value as
                // a cache id.
                getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
                logger.error("异常成本处理查询失败", e);
            } finally {
                if (detailDataset != null) {
                    detailDataset.close();
                }
            }
        }, MaccTaskType.CAL_EXPBILLCOST, RequestContext.get());


    }

    /**
     * 处理原始数据：过滤
     * @param detailDataset 原始数据
     * @param costAccountFilter 核算账簿条件
     * @param isCostRecordDetail 是否按子要素行转列
     *
     * @return 过滤后的数据
     */
    private DataSet doTransDetailData(DataSet detailDataset, QFilter costAccountFilter, boolean isCostRecordDetail) {
        DynamicObject dataEntity = (DynamicObject)(this.getModel().getDataEntity());

        EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
        Map<String, Object> map = getBillStatusAndAccountType(this.getModel().getDataEntity());
        String billStatus = (String) map.get(this.BILLSTATUS);
        // An empty or missing bill status skips the audit filter, so unaudited business bills stay
        // in the data.
        if (null == billStatus || billStatus.length() == 0) {
        } else {
            detailDataset = this.filterCal_BillAudit(detailDataset);
        }
        //根据年度和期间过滤
        int year = this.getModel().getValue("year") == null ? 0 : (Integer)this.getModel().getValue("year");
        int period = this.getModel().getValue("periodnum") == null ? 0 : (Integer)this.getModel().getValue("periodnum");
        // The period filter applies only when both year and period are positive. The key is year *
        // 100 + period, so period 7 becomes the year followed by 07.
        if (year > 0 && period > 0) {
            detailDataset = validator.filterQueryData(detailDataset, year * 100 + period);
        }

        //收集业务单据及分录id
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> bizBillEids = new HashSet<>(16);
        Set<Long> entryIdSet = new HashSet<>(16);
        // This walks a copy so that detailDataset itself is not consumed.
        for (Row row : detailDataset.copy()) {
            Long bizBillId = row.getLong("bizbillid");
            bizBillIds.add(bizBillId);
            bizBillEids.add(row.getLong("entry.bizbillentryid"));
            entryIdSet.add(row.getLong("entry.id"));
        }
        //查询生单关系表
        String wfRecordSels = "entry.billentryid wfbizbillentryid";
        QFilter bizBillIdsF = new QFilter("entry.billid", "in", bizBillIds);
        QFilter bizBillEidsF = new QFilter("entry.billentryid", "in", bizBillEids);
        String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
        QFilter billTypeF = new QFilter("entry.billtype", "in", omBitype);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omwrfrecord", wfRecordSels, new QFilter[]{bizBillIdsF, bizBillEidsF,billTypeF}, null);
        DataSet inOsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_oswfrecord", wfRecordSels, new QFilter[]{bizBillIdsF, bizBillEidsF,billTypeF}, null);
        // The two relation sources are merged, then grouped by entry id to drop duplicates. The
        // left join below then adds at most one match per detail row, so detail rows are not
        // multiplied.
        DataSet wfRecordDs = dataSet.union(inOsDataSet).groupBy(new String[]{"wfbizbillentryid"}).finish();
        //左关联生单关系
        detailDataset = detailDataset.leftJoin(wfRecordDs).on("entry.bizbillentryid", "wfbizbillentryid")
                .select(detailDataset.getRowMeta().getFieldNames(), wfRecordDs.getRowMeta().getFieldNames())
                .finish();




        long calOrgId = dataEntity.getDynamicObject(CALORG).getLong("id");
        Boolean estimateSetting = getEstimateSetting(calOrgId);
        // The page cache holds the setting as the string "true" or "false".
        getView().getPageCache().put("estimateSetting", estimateSetting.toString());
        // With the estimate setting on, only rows with no generated-bill relation are kept. With
        // it off, rows are kept or dropped by ExpBillCostFilterFunction after joining the
        // descendant entries.
        if(estimateSetting) {
            detailDataset = detailDataset.filter("wfbizbillentryid is null");
        }else {
            DataSet ominFPWFDs = queryOminFPWFEntryids(entryIdSet, costAccountFilter);
            // This matches each detail entry to rows whose ancestor entry is that entry.
            detailDataset = detailDataset.leftJoin(ominFPWFDs).on("entry.id", "entry.ancestorentryid")
                    .select(detailDataset.getRowMeta().getFieldNames(), ominFPWFDs.getRowMeta().getFieldNames())
                    .finish();
            detailDataset = detailDataset.filter(new ExpBillCostFilterFunction());
        }


        //根据核算账簿的设置，按A.行列合一 B.行转列（维度子要素设置） 组织数据
        if (isCostRecordDetail) {
            DynamicObjectCollection costSubElement = ((DynamicObject)(this.getModel().getDataEntity())).getDynamicObjectCollection(COSTSUBELEMENT);
            Set<String> elementNumSet = this.getElementNumSet(costSubElement);
            // This produces one row per entry.id, with sub-element values spread into columns for
            // the selected sub-element numbers.
            detailDataset = detailDataset.groupBy(new String[]{"entry.id"})
                    .reduceGroup(new ExpBillCostRowToColFunction(detailDataset.getRowMeta(), elementNumSet));
        }
        //按参数启用移动加权平均过滤
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.EXPCOST_MOVE_AVG_WEIGHT_FILTER)) {
            ExpBillCostMoveAvgWeightFilter filter = new ExpBillCostMoveAvgWeightFilter(this.getModel());
            detailDataset = filter.inTimeCalFilter(detailDataset);

        }

        return detailDataset;
    }

    private Boolean getEstimateSetting(Long calOrgId) {
        AppParam appParam =  new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
        // A missing parameter is read as false.
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation")
                ==null? Boolean.FALSE: (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ap_estimation");
    }

    /**
     * 获取子要素编码集合
     */
    private Set<String> getElementNumSet(DynamicObjectCollection costSubElement) {
        Set<String> elementNumSet = new HashSet<>(16);
        Iterator<DynamicObject> iterator = costSubElement.iterator();
        while (iterator.hasNext()) {
            DynamicObject info = iterator.next();
            String number = info.getDynamicObject("fbasedataid").getString("number");
            elementNumSet.add(number);
        }
        return elementNumSet;
    }

    /**
     * 只保留业务单据已审核（billstatus=C）的数据
     */
    private DataSet filterCal_BillAudit(DataSet detailDataset) {
        Map<String, Set<Long>> tableNameAndIds = new HashMap<>(16);
        List<OrmInput> orm = new ArrayList<>(16);
        DataSet idDataSet = detailDataset.copy().select(new String[]{"bizentityobject", "bizbillid"}).distinct();
        for (Row row : idDataSet) {
            String tableName = row.getString("bizentityobject");
            Long preId = row.getLong("bizbillid");
            if (!tableNameAndIds.containsKey(tableName)) {
                Set<Long> ids = new HashSet<>(16);
                ids.add(preId);
                tableNameAndIds.put(tableName, ids);
            } else {
                Set<Long> ids = tableNameAndIds.get(tableName);
                ids.add(preId);
                // Once one table collects 100000 ids, its query is queued and the set is removed.
                // The next id for that table then starts a fresh set, which keeps each IN list at
                // 100000 or fewer.
                if (ids.size() >= 100000) {
                    QFilter q = new QFilter("id", "in", ids);
                    q.and(new QFilter("billstatus", "=", "C"));
                    orm.add(new OrmInput(this.getClass().getName(), tableName, "id,billstatus", new QFilter[]{q}));
                    tableNameAndIds.remove(tableName);
                }

            }


        }
        for (Map.Entry<String, Set<Long>> entry : tableNameAndIds.entrySet()) {
            String tableName = entry.getKey();
            Set<Long> ids = entry.getValue();
            // Sets left here are always below 100000, so each yields a single partition.
            Lists.partition(new ArrayList<>(ids), 100000).forEach(list -> {
                QFilter q = new QFilter("id", "in", list);
                q.and(new QFilter("billstatus", "=", "C"));
                orm.add(new OrmInput(this.getClass().getName(), tableName, "id,billstatus", new QFilter[]{q}));
            });

        }

        Set<Long> legalPreIds = new HashSet<>(16);
        // With no business bills there is nothing to query, so every row is filtered out below.
        if (0 != orm.size()) {
            DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
            Iterator<Row> rowIterator = dataSet.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Long preId = row.getLong("id");
                legalPreIds.add(preId);
            }
        }
        // When no bill is audited, the impossible condition returns an empty dataset that keeps
        // the row meta. This avoids an IN filter with an empty list.
        detailDataset = legalPreIds.size() > 0 ? detailDataset.filter((new QFilter("bizbillid", "in", legalPreIds)).toString()) : detailDataset.filter(QFilter.of("1!=1", new Object[0]).toString());
        return detailDataset;
    }

    private void setCommonFs() {
        try {
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"flexpanelap_common"});
            String[] expCostFilter = CommonSettingHelper.getExpCostFilter();
            // Blank entries are dropped, so a configuration of only blanks counts as empty.
            final Set<String> exFieldSet = expCostFilter == null ? new HashSet() :
                    Arrays.stream(expCostFilter)
                            .filter(s -> !StringUtils.isEmpty(s))
                            .collect(Collectors.toSet());
            MainEntityType type = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
            Map<String, IDataEntityProperty> allFields = type.getAllFields();
            IDataEntityProperty pro = null;
            Set<String> fsCol = new HashSet(32);
            for (Map.Entry<String, IDataEntityProperty> field : allFields.entrySet()) {
                pro = field.getValue();
                //排除单位、数值、用户、币别及时间日期类型的字段
                if (pro instanceof UnitProp) {
                    continue;
                }
                if (pro instanceof LongProp) {
                    continue;
                }
                if (pro instanceof IntegerProp) {
                    continue;
                }
                if (pro instanceof QtyProp) {
                    continue;
                }
                if (pro instanceof DecimalProp) {
                    continue;
                }
                if (pro instanceof AmountProp) {
                    continue;
                }
                if (pro instanceof UserProp) {
                    continue;
                }
                if (pro instanceof CurrencyProp) {
                    continue;
                }
                if (pro instanceof BigIntProp) {
                    continue;
                }
                if (pro instanceof TimeProp) {
                    continue;
                }
                if (pro instanceof DateTimeProp) {
                    continue;
                }
                // 排除sub_开头的属性
                if (!StringUtils.isEmpty(field.getKey()) && field.getKey().startsWith("sub_")) {
                    continue;
                }
                //筛选字段配置
                if (!exFieldSet.isEmpty() && !exFieldSet.contains(field.getKey())) {
                    continue;
                }
                fsCol.add(field.getKey());
            }
            // With no configuration, no common filter field is offered and the panel is hidden
            // below.
            if (exFieldSet.isEmpty()) {
                fsCol.clear();
            }
            // Ignored fields are removed even when the configuration lists them.
            fsCol.removeAll(new ArrayList(Arrays.asList(commonfs_ignore)));
            final Set<String> finalFsCol = fsCol;
            if (finalFsCol.isEmpty()) {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"flexpanelap_common"});
            }
            this.setCols4FilterGrid("cal_costrecord_subentity", "commonfs", new Predicate<Map<String, Object>>() {
                @Override
                public boolean test(Map<String, Object> info) {
                    boolean result = false;
                    String fieldName = (String) info.get("fieldName");
                    String entryEntity = (String) info.get("entryEntity");
                    if (fieldName != null) {
                        // Only the part before the first dot is matched, so all sub-properties of
                        // an allowed field are offered.
                        String[] splitName = fieldName.split("\\.");
                        if (finalFsCol.contains(splitName[0])) {
                            result = true;
                        }
                    }
                    // Fields of the sub-entry entities are always excluded, even if their key is
                    // allowed.
                    if (!StringUtils.isEmpty(entryEntity) && (
                            "subentryentity".equals(entryEntity) ||
                                    "subentryentityest".equals(entryEntity) ||
                                    "subentrycostelement".equals(entryEntity)
                    )
                    ) {
                        result = false;
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("", "", "", new Object[0]));

        }

    }

}
