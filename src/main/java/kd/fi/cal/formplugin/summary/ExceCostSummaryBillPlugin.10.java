package kd.fi.cal.formplugin.summary;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/**
 * 期末余额汇报表
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);

    /**
     * Builds the same three filters as buildBalanceFilter, but from web parameters: the balance
     * filter, the adjustment-bill entry filter, and the quantity/amount filter. This path adds no
     * profit-center, grid or quantity/amount conditions, so the third element is always 1=1.
     */
    private QFilter[] buildBalanceFilter_web(ExceCostQueryFilterParam param) {
        //核算组织、成本账簿
        QFilter filter = getBaseFilter(param.getCalOrgId(), param.getCostAccountId());
        // The two base filters are built separately because QFilter.and adds to the filter it is
        // called on. If both names shared one instance, conditions meant for adjustment-bill entry
        // fields would leak into the balance filter.
        QFilter filter_costAdj = getBaseFilter(param.getCalOrgId(), param.getCostAccountId());
        //库存组织
        Set<Long> storageOrgUnitIds = param.getStorageOrgUnitIds();
        if (storageOrgUnitIds != null && !storageOrgUnitIds.isEmpty()) {
            filter.and(new QFilter("storageorgunit", "in", storageOrgUnitIds));
            filter_costAdj.and(new QFilter("entryentity.storageorgunit", "in", storageOrgUnitIds));
        }
        //仓库
        Set<Long> warehouseIds = param.getWarehouseIds();
        if (warehouseIds != null && !warehouseIds.isEmpty()) {
            filter.and(new QFilter("warehouse", "in", warehouseIds));
            filter_costAdj.and(new QFilter("entryentity.warehouse", "in", warehouseIds));
        }
        //库位
        Set<Long> locationIds = param.getLocationIds();
        if (locationIds != null && !locationIds.isEmpty()) {
            filter.and(new QFilter("location", "in", locationIds));
            filter_costAdj.and(new QFilter("entryentity.location", "in", locationIds));
        }

        //期间
        if (param.getPeriodId() != null) {
            // Periods are encoded as year * 100 + number, so year 5, period 7 gives 507.
            // Comparisons only order correctly while period numbers stay below 100.
            int period = param.getPeriodYear() * 100 + param.getPeriodNumber();
            // A balance row applies to every period from its period (inclusive) up to its
            // endperiod (exclusive). These two bounds therefore pick the rows active in the chosen
            // period.
            filter.and("period", "<=", period);
            filter.and("endperiod", ">", period);

            // Adjustment bills carry a single period, so they are matched by period id equality
            // rather than by the encoded range.
            filter_costAdj.and("period", "=", param.getPeriodId());
        }
        //批次
        String lot = param.getLot();
        if (StringUtils.isNotEmpty(lot)) {
            // Lots are separated by ';'; duplicate lot numbers collapse in the set.
            String[] split = lot.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("lot", "in", lotSet);
            filter_costAdj.and("entryentity.lot", "in", lotSet);
        }
        //项目
        Set<Long> projectIds = param.getProjectIds();
        if (projectIds != null && !projectIds.isEmpty()) {
            filter.and("project", "in", projectIds);
            filter_costAdj.and("entryentity.project", "in", projectIds);
        }
        //配置属性编码
        Set<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (configuredCodeIds != null && !configuredCodeIds.isEmpty()) {
            filter.and("configuredcode", "in", configuredCodeIds);
            filter_costAdj.and("entryentity.configuredcode", "in", configuredCodeIds);
        }
        //核算范围
        Set<Long> calRangeIds = param.getCalRangeIds();
        if (calRangeIds != null && !calRangeIds.isEmpty()) {
            filter.and("calrange", "in", calRangeIds);
            filter_costAdj.and("entryentity.calrange", "in", calRangeIds);
        }
        //帐户类型
        filter.and(new QFilter("accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
        filter_costAdj.and(new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));

        //数量和金额过滤条件
        QFilter qty_amt_filter = QFilter.of("1=1", new Object[0]);

        //物料
        Set<Long> materialIds = param.getMaterialIds();
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and(new QFilter("material", "in", materialIds));
            filter_costAdj.and(new QFilter("entryentity.material", "in", materialIds));
        }
        logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web 期末余额汇报表(web)查询条件:{}", filter);
        return new QFilter[]{filter, filter_costAdj, qty_amt_filter};
    }

    /**
     * 构造公共查询条件上的字段
     */
    private QFilter[] buildBalanceFilter(DynamicObject dataEntity, boolean fromButton) {
        // fromButton gates the quantity and amount conditions, while material and grid conditions
        // are always applied. calorgfilter and costaccountfilter must be set, or the getLong calls
        // below throw.
        DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
        DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
        DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
        String lotFilter = dataEntity.getString("lotfilter");
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
        DynamicObjectCollection calRangeFilter = dataEntity.getDynamicObjectCollection("calrangefilter");
        DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");

        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));

        //调整单主表与子表的查询条件是不一样的，应该要用子表的字段
        QFilter filter_costAdj = getBaseFilter(calOrgFilter.getLong("id"), costAccountFilter.getLong("id"));

        if (null != storageorgunitFilter && storageorgunitFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("storageorgunit", "in", pkSet));
            filter_costAdj.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }

        if (null != warehouseFilter && warehouseFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("warehouse", "in", pkSet));
            filter_costAdj.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }

        if (null != locationFilter && locationFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("location", "in", pkSet));
            filter_costAdj.and(new QFilter("entryentity.location", "in", pkSet));
        }

        if (null != periodFilter) {
            int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
            filter.and("period", "<=", period);
            filter.and("endperiod", ">", period);

            filter_costAdj.and("period", "=", periodFilter.getPkValue());
        }
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("lot", "in", lotSet);
            filter_costAdj.and("entryentity.lot", "in", lotSet);
        }

        if (null != projectFilter && projectFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("project", "in", pkSet);
            filter_costAdj.and("entryentity.project", "in", pkSet);
        }

        if (null != configuredcodeFilter && configuredcodeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("configuredcode", "in", pkSet);
            filter_costAdj.and("entryentity.configuredcode", "in", pkSet);
        }

        Set<Object> profitcenterSet = new HashSet<>(16);
        if (mulprofitcenter != null && mulprofitcenter.size() > 0) {
            // An explicit profit-center selection takes precedence over the group. If neither
            // yields ids, no profit-center condition is added at all.
            profitcenterSet = getMulDataPK(mulprofitcenter);
        } else {
            //利润中心为空时，按利润中心组取利润中心
            DynamicObjectCollection mulprofitcentergroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
            Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
            if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
                profitcenterSet.addAll(profitCenterIds);
            }
        }

        if (!profitcenterSet.isEmpty()) {
            filter.and("profitcenter", "in", profitcenterSet);
            filter_costAdj.and("entryentity.profitcenter", "in", profitcenterSet);
        }

        if (null != calRangeFilter && calRangeFilter.size() > 0) {
            Set<Object> pkSet = getMulDataPK(calRangeFilter);
            filter.and("calrange", "in", pkSet);
            filter_costAdj.and("entryentity.calrange", "in", pkSet);
        }

        String periodEndActualCostField = "periodendactualcost";
        String periodEndQtyField = "periodendqty";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The new balance model stores period-end amounts in different fields, so the
        // amount/quantity conditions below must use these names.
        if (isNewBalance) {
            //新版期末余额表,期末余额字段需要切换
            periodEndActualCostField = "actualcost_bal";
            periodEndQtyField = "baseqty_bal";
        }
        //帐户类型
        filter.and(new QFilter("accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));
        filter_costAdj.and(new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue()));

        //数量和金额过滤条件
        QFilter qty_amt_filter = QFilter.of("1=1", new Object[0]);

        if (fromButton) { /*点击过滤按钮才生效*/
            String quantityFilter = dataEntity.getString("quantityfilter");
            String amountFilter = dataEntity.getString("amountfilter");
            // sumType is read from the page cache, so it reflects whatever the page last stored,
            // not a field on dataEntity.
            String sumType = this.getPageCache().get("sumType");

            boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

            // The codes B, C, D and E map to =0, !=0, >0 and <0; any other code adds nothing. Each
            // condition is added both to filter and to qty_amt_filter so callers can apply it on
            // its own.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && isNewBalance && !balCompress) {
                /*只有明细汇总的新版期末余额表且未压缩余额数据时才带金额和数量过滤*/
                if ("B".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "=", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, "=", 0));
                } else if ("C".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "!=", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, "!=", 0));
                } else if ("D".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, ">", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, ">", 0));
                } else if ("E".equals(amountFilter)) {
                    filter.and(new QFilter(periodEndActualCostField, "<", 0));
                    qty_amt_filter.and(new QFilter(periodEndActualCostField, "<", 0));
                }

                if ("B".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "=", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, "=", 0));
                } else if ("C".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "!=", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, "!=", 0));
                } else if ("D".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, ">", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, ">", 0));
                } else if ("E".equals(quantityFilter)) {
                    filter.and(new QFilter(periodEndQtyField, "<", 0));
                    qty_amt_filter.and(new QFilter(periodEndQtyField, "<", 0));
                }
            }
        }
        // 物料
        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo = this.getModel().getDataEntity().getDynamicObject("materialto");
        String matProp = "material";
        QFilter matFilter = (new MatFromToFilter()).getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);
        String entityNumber;
        if (isNewBalance) {
            //新版期末余额表实体
            entityNumber = "cal_bal";
        } else {
            //旧版期末余额表实体
            entityNumber = "cal_balance";
        }
        // The grid filter is built against the entity chosen above and is applied only to the
        // balance filter, never to the adjustment-bill filter.
        QFilter dynamicFilter = this.getFilter(entityNumber, "commonfs");
        if (dynamicFilter != null) {
            filter.and(dynamicFilter);
        }
        logger.info("期末余额汇报表查询条件:{}", filter);
        matProp = "entryentity.material";
        QFilter matFilter_adj = (new MatFromToFilter()).getMatFilter(materialFrom, materialTo, matProp);
        filter_costAdj.and(matFilter_adj);

        return new QFilter[]{filter, filter_costAdj, qty_amt_filter};
    }

    /**
     * 获得动态过滤条件
     */
    protected QFilter getFilter(String billType, String filterGirdName) {
        // A null bill type is rejected with a business exception before the grid is read.
        if (billType == null) {
            throw new KDBizException(ResManager.loadKDString("“单据类型”为空,请检查。", "FeeShareQueryPlugin_0", "fi-cal-formplugin", new Object[0]));
        } else {
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filterGirdName);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            UserService userService = new UserService();
            filterBuilder.setUserService(userService);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
    }

    /**
     * Both ids are primitive longs. A null Long passed from the web parameters throws
     * NullPointerException on unboxing, so callers must supply a cost org and a cost account.
     */
    private QFilter getBaseFilter(long orgID, long costAccountID) {
        QFilter filter = new QFilter("calorg", "=", orgID);
        filter.and(new QFilter("costaccount", "=", costAccountID));
        return filter;
    }

    /**
     * Each row of a multi-select base-data collection holds the referenced record under
     * fbasedataid. Duplicate keys collapse, and a row whose fbasedataid is null throws.
     */
    private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
        int size = mulColls.size();
        Set<Object> pkSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
            pkSet.add(pk);
        }
        return pkSet;
    }

    /**
     * More than one start material clears and locks the end material. Exactly one start material
     * copies it into materialto, and none clears it.
     */
    private void materialFromChange() {
        DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        int size = materialFrom.size();
        // The init bracket keeps setValue from firing change events for materialto. This is why
        // updateView is needed afterwards to show the new value.
        this.getModel().beginInit();
        if (size > 1) {
            this.getModel().setValue("materialto", (Object) null);
            this.getView().setEnable(false, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                this.getModel().setValue("materialto", ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
            } else {
                this.getModel().setValue("materialto", (Object) null);
            }

            this.getView().setEnable(true, new String[]{"materialto"});
        }

        this.getModel().endInit();
        this.getView().updateView("materialto");
    }

    /**
     * Returns 0 when the precision cannot be found: no account, no policy, no currency, a zero id,
     * or any exception. Callers treat 0 as unknown.
     */
    private int resolveAmtPrecisionByCostAccount(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0) {
            return 0;
        }

        try {
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
            if (costAccount == null) {
                return 0;
            }

            DynamicObject policyId = costAccount.getDynamicObject("calpolicy");
            if (policyId == null || policyId.getLong("id") == 0) {
                return 0;
            }

            DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyId.getLong("id"), "cal_bd_calpolicy");
            if (policy == null) {
                return 0;
            }

            DynamicObject currency = policy.getDynamicObject("currency");
            if (currency == null) {
                return 0;
            }

            int amtprecision = currency.getInt("amtprecision");
            // The currency embedded in the policy may carry no positive precision. In that case
            // the cached bd_currency record supplies it.
            if (amtprecision > 0) {
                return amtprecision;
            }

            long currencyId = currency.getLong("id");
            if (currencyId == 0) {
                return 0;
            }

            DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if (currencyObj == null) {
                return 0;
            }
            return currencyObj.getInt("amtprecision");
        } catch (Exception e) {
            logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web resolveAmtPrecisionByCostAccount error", e);
            return 0;
        }
    }

    /**
     * Any exception is logged and the partly filled param is still returned, so fields set before
     * the failure keep their values.
     */
    private ExceCostQueryFilterParam transform(Map<String, Object> params) {
        ExceCostQueryFilterParam param = new ExceCostQueryFilterParam();
        try {
            //公共查询条件
            param.setCalOrgId(getLongFromMap(params, "calOrgId"));
            param.setCostAccountId(getLongFromMap(params, "costAccountId"));
            param.setPeriodId(getLongFromMap(params, "periodId"));
            param.setPeriodYear(getIntFromMap(params, "periodYear"));
            param.setPeriodNumber(getIntFromMap(params, "periodNumber"));
            param.setCurrencyId(getLongFromMap(params, "currencyId"));
            param.setUserId(getLongFromMap(params, "userId"));
            param.setAmtPrecision(getIntFromMap(params, "amtPrecision"));
            // A supplied precision is kept unless it is 0 or negative, and a resolved value
            // replaces it only when positive.
            if (param.getAmtPrecision() <= 0) {
                int amtPrecision = resolveAmtPrecisionByCostAccount(param.getCostAccountId());
                if (amtPrecision > 0) {
                    param.setAmtPrecision(amtPrecision);
                }
            }
            param.setStorageOrgUnitIds(getLongSetFromMap(params, "storageOrgUnitIds"));
            param.setWarehouseIds(getLongSetFromMap(params, "warehouseIds"));
            param.setLocationIds(getLongSetFromMap(params, "locationIds"));
            param.setLot(getStringFromMap(params, "lot"));
            param.setProjectIds(getLongSetFromMap(params, "projectIds"));
            param.setConfiguredCodeIds(getLongSetFromMap(params, "configuredCodeIds"));
            param.setCalRangeIds(getLongSetFromMap(params, "calRangeIds"));
            param.setMaterialIds(getLongSetFromMap(params, "materialIds"));
            param.setSumType(getStringFromMap(params, "sumType"));
            param.setQuantityFilter(getStringFromMap(params, "quantityFilter"));
            param.setAmountFilter(getStringFromMap(params, "amountFilter"));
            String exptype = getStringFromMap(params, "exptype");
            // exptype is comma-separated with empty segments dropped. Exptypes stays unset when
            // the string is blank.
            if (!StringUtils.isEmpty(exptype)) {
                String[] split = exptype == null ? new String[]{""} : exptype.split(",");
                Set<String> exptypes = new HashSet<>();
                for (String exp : split) {
                    if (!StringUtils.isEmpty(exp)) {
                        exptypes.add(exp);
                    }
                }
                param.setExptypes(exptypes);
            }
            String bizType = getStringFromMap(params, "bizType");
            if (!StringUtils.isEmpty(bizType)) {
                param.setBizType(bizType);
            }
            String billType = getStringFromMap(params, "billType");
            if (!StringUtils.isEmpty(billType)) {
                param.setBillType(billType);
            }
            param.setIsExportBill(getStringFromMap(params, "isExportBill"));
        } catch (Exception e) {
            logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web transform error", e);
        }
        return param;
    }

    /**
     * Returns null for a missing or non-numeric value. Other numbers are truncated, so 3.9 becomes
     * 3.
     */
    private Long getLongFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Long) {
            return (Long) val;
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        return null;
    }

    /**
     * Returns 0 for a missing or non-numeric value. intValue keeps only the low 32 bits of larger
     * numbers.
     */
    private int getIntFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return 0;
    }

    /**
     * Any non-null value is converted with toString, so numbers come back as their text form.
     */
    private String getStringFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        return val != null ? val.toString() : null;
    }

    /**
     * Only a real Boolean counts; the string "true" gives false.
     */
    private boolean getBooleanFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return false;
    }

    /**
     * A Set is returned as the same instance, while any other Collection is copied into a new
     * HashSet. Elements are not checked to be Long.
     */
    private Set<Long> getLongSetFromMap(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val instanceof Set) {
            return (Set<Long>) val;
        }
        if (val instanceof Collection) {
            return new HashSet<>((Collection<Long>) val);
        }
        return null;
    }
}
