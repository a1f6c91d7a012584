package kd.fi.cal.formplugin.calculate.in;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for the inbound summary costing page. The string fields hold the grid and filter
 * keys that the price import reads and writes.
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {

    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String BASEQTY = "baseqty";
    private String UNITMATERIALCOST = "unitmaterialcost";
    private String MATERIALCOST = "materialcost";
    private String AMT_PRECISION = "amtPrecision";
    private String COSTACCOUNT = "costaccountfilter";
    private String COSTSUBELEMENT = "costsubelementfilter";
    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);
    private String exPreStr = "Exception@@";


    /**
     * Returns false when the org is null, page or type is empty, or type is neither "import" nor
     * "export". A null org list from the helper counts as allowed. When access is refused, the
     * client always gets beforeUploadResult with status 0, but the error notification appears only
     * when spButton is true.
     */
    private boolean check_import_export_Permission(Long calorgId, String page, String type, boolean spButton) {
        boolean checkPermission = true;
        if(calorgId == null){
            return false;
        }
        //校验API参数
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(page)) {
            return false;
        }else {
            //校验权限
            long userId = Long.parseLong(RequestContext.get().getUserId());//当前用户id
            String permissionItem = null;
            String errTitle = null;
            if ("import".equals(type)) {
                permissionItem = "4730fc9f000003ae";
                errTitle = ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。", "CalculateInCostTask_24", "fi-cal-formplugin", new Object[0]);
            }
            if ("export".equals(type)) {
                permissionItem = "4730fc9f000004ae";
                errTitle = ResManager.loadKDString("无“%1$s”的“导出”权限，请联系管理员。", "CalculateInCostTask_25", "fi-cal-formplugin", new Object[0]);
            }
            if(StringUtils.isEmpty(type) || StringUtils.isEmpty(errTitle)){
                return false;
            }else {
                //校验权限
                List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, page, permissionItem);
                // A null list leaves checkPermission true. Only a non-null list that lacks
                // calorgId refuses access.
                if (calorgList != null && (calorgList.isEmpty() || !calorgList.contains(calorgId))) {
                    //无权限
                    Map<String, Integer> param = new HashMap(1);
                    param.put("status", 0);
                    ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("beforeUploadResult", param);
                    if(spButton) {
                        this.getView().showErrorNotification(String.format(errTitle, ResManager.loadKDString("入库汇总核算", "InStorageSummaryCalcTask_1", "fi-cal-business", new Object[0])));
                    }
                    checkPermission = false;
                }
                return checkPermission;
            }
        }
    }

    private void clickImportData(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_importcostpriceset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        QFilter q = new QFilter("priceobject","=", "A");
        q.and("entityobject", "=", "cal_in_calculate");
        showParameter.getCustomParams().put("costpricefilter", q.toString());
        // The action id must match the "btnimportdata" check in closedCallBack, or the dialog's
        // result is ignored.
        CloseCallBack callBack = new CloseCallBack(this, "btnimportdata");
        showParameter.setCloseCallBack(callBack);

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // A dialog closed without returning data gives null and is skipped.
        if (returnData != null && "btnimportdata".equals(sourceFldKey)) {
            Map<String, Object> param = (Map<String, Object>) returnData;
            String costPriceNumber = param.get("costprice") == null ? "" : (String)param.get("costprice");
            DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
            // Requires a cost account in the filter; a null value fails on getLong.
            boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
            Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
            // Only the first default material element is used, so the helper must return at least
            // one id.
            Long defaultMaterialElement = defaultElementIds[0];
            // A missing "async" flag means the synchronous import.
            boolean async = param.get("async") == null ? false : (boolean)param.get("async");
            try {
                if ("".equals(costPriceNumber)) {
                    if (async) {
                        doImportDataAsync(null, isCostRecordDetail, defaultMaterialElement);
                    } else {
                        doImportData(null, isCostRecordDetail, defaultMaterialElement);
                    }

                } else {
                    if (async) {
                        doImportDataAsync(costPriceNumber, isCostRecordDetail, defaultMaterialElement);
                    } else {
                        doImportData(costPriceNumber, isCostRecordDetail, defaultMaterialElement);
                    }
                }
            }
            catch (KDBizException e){
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * Checks run on the calling thread, so errors reach the user as KDBizException. On failure the
     * bar is closed at 100 and any old cacheId is cleared, so no stale price result is picked up.
     */
    private void doImportDataAsync(String costPriceNumber, boolean isCostRecordDetail, Long defaultMaterialElement) {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(0);
        this.getPageCache().put("progress", "15");
        bar.start();
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        String lastQueryVersion = this.getPageIdCacheValue("cal_calculate_query");
        String maxQueryVersion = this.getPageIdCacheValue("cal_calculate_maxquery");
        if (entryentity.size() == 0 || maxQueryVersion ==null) {
            String errorMsg = ResManager.loadKDString("无符合条件的汇总数据，无需导入价格。", "CalculateInCostPlugin_45", "fi-cal-formplugin", new Object[0]);
            bar.setPercent(100);
            bar.stop();
            this.getPageCache().remove("cacheId");
            throw new KDBizException(errorMsg);
        }
        else if (lastQueryVersion == null || Integer.parseInt(lastQueryVersion) < Integer.parseInt(maxQueryVersion)) {
            String errorMsg = ResManager.loadKDString("页面数据变动，请重新查询后再操作。", "CalculateInCostPlugin_44", "fi-cal-formplugin", new Object[0]);
            bar.setPercent(100);
            bar.stop();
            this.getPageCache().remove("cacheId");
            throw new KDBizException(errorMsg);
        }
        // The background task does not write to the grid. It caches the prices as a DataSet and
        // publishes the key under "cacheId" in the page cache.
        MaccThreadHelper.execute(() -> {
                long jobStartTime = System.currentTimeMillis();
                logger.info("calculateInCost-getprice-start : {}", jobStartTime);
                try {
                    DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
                    //找到勾选的行
                    int[] indexs = getSelectIndexs("entryentity");
                    List<Map<String, Object>> parms = null;
                    if (indexs != null && indexs.length != 0) {
                        //从勾选的行中取参数进行取价
                        parms = getMapSelectFromDyObCo(entryRows);
                    } else {
                        //若未勾选，对所有行进行取价
                        parms = getMapFromDyObCo(entryRows);
                    }
                    QFilter q = new QFilter("priceobject","=", "A");
                    q.and("entityobject", "=", "cal_in_calculate");
                    //获取价格Map
                    Map<Integer, Map<Long, BigDecimal>> maps = new CostPrice4Others().getPriceFromEntryParmsMap(parms, q, costPriceNumber);
                    DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
                    //字段表
                    List<Field> fieldList = new ArrayList<>(10);
                    // Column order is index, default material element, then every other
                    // sub-element. The values appended per row below must follow this exact order.
                    fieldList.add(new Field("index", DateType.IntegerType));
                    //固定取材料字段
                    fieldList.add(new Field(String.valueOf(defaultMaterialElement), DateType.BigDecimalType));
                    //动态字段表
                    for (DynamicObject costSubElement : costSubElements) {
                        long subEleId = costSubElement.getDynamicObject("fbasedataid").getLong("id");
                        if (defaultMaterialElement == subEleId) {
                            continue;
                        }
                        Field field = new Field(String.valueOf(subEleId), DataType.BigDecimalType);
                        fieldList.add(field);
                    }
                    //初始化DataSetBuilder
                    DataSetBuilder priceDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(fieldList.toArray(new Field[0])));
                    // With no prices an empty DataSet is still built and cached.
                    if (maps == null || maps.isEmpty()) {
                        logger.info("calculateInCost-getprice : {}", "无符合条件的取价规则");
                    }

                    //逐行写入取到的价格数据
                    if (maps != null && !maps.isEmpty()) {
                        for (Map.Entry<Integer, Map<Long, BigDecimal>> entry : maps.entrySet()) {
                            Integer index = entry.getKey();
                            Map<Long, BigDecimal> subEleUnitCostMap = entry.getValue();
                            List<Object> valueList = new ArrayList<>(16);
                            valueList.add(index);
                            //值匹配字段
                            BigDecimal matEleUnitCost = subEleUnitCostMap.get(defaultMaterialElement);
                            // A missing price stays null here, unlike the synchronous path, which
                            // uses zero.
                            valueList.add(matEleUnitCost);
                            for (DynamicObject costSubElement : costSubElements) {
                                long subEleId = costSubElement.getDynamicObject("fbasedataid").getLong("id");
                                if (defaultMaterialElement == subEleId) {
                                    continue;
                                }
                                BigDecimal subEleUnitCost = subEleUnitCostMap.get(subEleId);
                                valueList.add(subEleUnitCost);
                            }
                            priceDataSetBuilder.append(valueList.toArray());
                        }
                    }

                    DataSet priceDataSet = priceDataSetBuilder.build();
                    long jobPeriodEnd = System.currentTimeMillis();
                    logger.info("calculateInCost-getprice-timecost : {}", (jobPeriodEnd - jobStartTime));
                    CacheHint cacheHint = new CacheHint();
                    // The cached prices expire after one hour.
                    cacheHint.setTimeout(3600L, TimeUnit.SECONDS);
                    CachedDataSet cache = priceDataSet.cache(cacheHint);
                    String cacheId = cache.getCacheId();
                    cacheId = "CALCULATE_PRICE" + "@@" + cacheId;
                    this.getPageCache().put("cacheId", cacheId);
                    // Stores the query version against the cache key so a reader can tell whether
                    // the page changed since the prices were fetched.
                    this.putPageIdCacheValue(cacheId, lastQueryVersion);
                    bar.setPercent(70);

                    String first = ResManager.loadKDString("异步取价开始", "CalculateInCostPlugin_43", "fi-cal-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(first);
                }catch (Exception e) {
                    // The "Exception@@" prefix marks a failure; the rest of the value is the stack
                    // trace, not a cache id.
                    this.getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
                    logger.error("入库汇总核算取价失败", e);
                }
        }, MaccTaskType.CAL_CALCULATEINGETPRICE, RequestContext.get());

    }

    /**
     * Writes fetched prices straight into the grid rows. Rows with no entry in the price map keep
     * their values and are reported as failed.
     */
    private void doImportData(String costPriceNumber, boolean isCostRecordDetail, Long defaultMaterialElement) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        //找到勾选的行
        int[] indexs = this.getSelectIndexs("entryentity");
        List<Map<String, Object>> parms = null;
        if (indexs != null && indexs.length != 0) {
            //从勾选的行中取参数进行取价
            parms = getMapSelectFromDyObCo(entryRows);
        }else {
            //若未勾选，对所有行进行取价
            parms = getMapFromDyObCo(entryRows);
        }
        QFilter q = new QFilter("priceobject","=", "A");
        q.and("entityobject", "=", "cal_in_calculate");
        // Every row index returned by the price lookup counts as a success, even when all of its
        // prices are null.
        Set<Integer> hasPrice_rows = new HashSet<>();
        //获取价格Map
        Map<Integer, Map<Long, BigDecimal>> maps = new CostPrice4Others().getPriceFromEntryParmsMap(parms, q, costPriceNumber);
        DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

        //先更新维度项明细的数据
        if (maps != null && !maps.isEmpty()) {
            // AMT_PRECISION must already be in the page cache; a missing value makes parseInt
            // throw.
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            // Values are set between beginInit and endInit, and each changed field is refreshed
            // with an explicit updateView.
            this.getModel().beginInit();
            for (Map.Entry<Integer, Map<Long, BigDecimal>> map : maps.entrySet()) {
                int rowIndex = map.getKey();
                hasPrice_rows.add(rowIndex);
                Map<Long, BigDecimal> subEleUnitCostMap = map.getValue();
                BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());

                BigDecimal actualCost = (BigDecimal)this.getModel().getValue(ACTUALCOST, rowIndex);
                BigDecimal newUnitActualCost = BigDecimal.ZERO;
                BigDecimal newActualCost;
                // Summary-only mode: the default material price becomes the unit actual cost, and
                // the change in total goes into material cost. E.g. qty 10, price 2.5, precision
                // 2: new actual 25.00. Old actual 20 and old material 12 give a diff of 5, so new
                // material is 17. Actual cost is then reset to 25 before the sub-element loop.
                if(!isCostRecordDetail){
                    //成本要素只记录汇总，没有维护明细
                    newUnitActualCost = subEleUnitCostMap.get(defaultMaterialElement);//默认材料的单价作为单位成本
                    newUnitActualCost = newUnitActualCost == null ? BigDecimal.ZERO : newUnitActualCost;
                    newActualCost = newUnitActualCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                    BigDecimal diffcost = newActualCost.subtract(actualCost);//新老成本的差额
                    //获取修改前的维度项成本
                    BigDecimal oldMaterialCost = (BigDecimal)this.getModel().getValue(MATERIALCOST, rowIndex);
                    //差额在重新计算维度项成本和单位成本
                    BigDecimal newMaterialCost = oldMaterialCost.add(diffcost);

                    this.getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty, newMaterialCost), rowIndex);
                    this.getModel().setValue(MATERIALCOST, newMaterialCost, rowIndex);
                    this.getView().updateView(UNITMATERIALCOST, rowIndex);
                    this.getView().updateView(MATERIALCOST, rowIndex);
                    actualCost = newActualCost;
                }
                // Each sub-element shifts actual cost by (new − old) cost. E.g. old 4.00 and unit
                // 0.6 × qty 10 = 6.00 add 2. A missing price sets that sub-element's cost to zero.
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    long subEleId = info.getLong("id");
                    String subEleNum = info.getString("number");
                    BigDecimal subEleUnitCost = subEleUnitCostMap.get(subEleId);
                    if(subEleUnitCost == null){
                        subEleUnitCost = BigDecimal.ZERO;
                    }
                    //乘数量得到总成本
                    BigDecimal subEleCost = subEleUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                    //获取修改前的维度项成本
                    BigDecimal oldSubEleCost = (BigDecimal)this.getModel().getValue(subEleNum + "_cost", rowIndex);

                    actualCost = actualCost.subtract(oldSubEleCost).add(subEleCost);
                    //设置新的维度项单位成本和成本
                    this.getModel().setValue(subEleNum + "_unitcost", subEleUnitCost, rowIndex);
                    this.getModel().setValue(subEleNum + "_cost", subEleCost, rowIndex);
                    this.getView().updateView(subEleNum + "_unitcost", rowIndex);
                    this.getView().updateView(subEleNum + "_cost", rowIndex);
                }
                this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
                // A non-zero default material price is kept as the unit actual cost. Otherwise
                // (always in detail mode, where it stays zero) the unit cost is derived from
                // actual cost and qty.
                if (newUnitActualCost != null && newUnitActualCost.signum() != 0 ) {
                    this.getModel().setValue(UNITACTUALCOST, newUnitActualCost, rowIndex);
                }else{
                    this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
                }

                this.getView().updateView(ACTUALCOST, rowIndex);
                this.getView().updateView(UNITACTUALCOST, rowIndex);
            }
            this.getModel().endInit();
        }

        //界面刷新后，再弹出提示
        int selectRows = indexs == null || indexs.length == 0 ? entryRows.size() : indexs.length;
        if (indexs == null || indexs.length == 0) {
            indexs = new int[entryRows.size()];
            for (int i = 0; i < entryRows.size(); i++) {
                indexs[i] = i;
            }
        }
        // showNotification changes both sets, so all_rows is a separate copy of the selection.
        Set<Integer> selected_rows = Arrays.stream(indexs).boxed().collect(Collectors.toSet());
        Set<Integer> all_rows = new HashSet(selected_rows);

        showNotification(indexs, selectRows, hasPrice_rows, selected_rows, all_rows);
    }

    /**
     * Success is the number of selected rows that got a price. Failed rows are shown 1-based, with
     * at most ten numbers listed before "...".
     */
    private void showNotification(int[] indexs, int selectRows, Set<Integer> hasPrice_rows, Set<Integer> selected_rows,
                                  Set<Integer> all_rows) {
        // After this, selected_rows holds only the selected rows that received a price.
        selected_rows.retainAll(hasPrice_rows);
        if (selected_rows.size() != selectRows) {
            int fail = selectRows - selected_rows.size();
            int success = selected_rows.size();

            StringBuilder failMsg = new StringBuilder();
            failMsg.append(ResManager.loadKDString("第", "ExpBillCostPlugin_22", "fi-cal-formplugin", new Object[0]));
            all_rows.removeAll(selected_rows);
            int index = 0;
            for (Integer i : all_rows) {
                failMsg.append(i + 1);
                if (index < 9) {
                    if (index < all_rows.size() - 1) {
                        failMsg.append("、");
                    }
                }
                index++;
                if (index < 10) {
                    continue;
                } else {
                    if (failMsg != null) {
                        failMsg.append("...");
                    }
                    break;
                }
            }
            failMsg.append(ResManager.loadKDString("行取价失败。", "CalculateInCostPlugin_56", "fi-cal-formplugin", new Object[0]));

            String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条，%3$s", "CalculateInCostPlugin_57", "fi-cal-formplugin", new Object[0]), success, fail, failMsg);
            this.getView().showTipNotification(format);
        } else {
            String format = String.format(ResManager.loadKDString("导入成功%1$s条，失败0条。", "CalculateInCostPlugin_55", "fi-cal-formplugin", new Object[0]), indexs.length);
            this.getView().showSuccessNotification(format);
        }
    }
}
