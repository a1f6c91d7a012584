package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.helper.DynamicFieldCreateHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.model.CostSubElementInfo;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 入库成本计算（汇总核算）
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
    private String QFILTER = "qfilter";
    private String sumType = null;
    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String UNITPROCESSCOST = "unitprocesscost";
    private String PROCESSCOST = "processcost";
    private String ISOMINBILLTYPE = "isominbilltype";
    private String AMT_PRECISION = "amtPrecision";
    private String CALORG = "calorgfilter";
    private String COSTACCOUNT = "costaccountfilter";
    private String LOCATUINFILTER = "locationfilter";
    private String WAREHOUSE = "warehousefilter";
    private String YEAR = "year";
    private String PERIOD_NUM = "periodnum";
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";
    private String OWNERFILTER = "ownerfilter";
    private String COSTSUBELEMENT = "costsubelementfilter";

    private String[] OWNER_RELATION = {"owner", "ownertype"};
    private String[] STORAGE_ORG_RELATION = {"storageorgunit"};
    private String[] WAREHOUSE_RELATION = {"storageorgunit", "warehouse"};
    private String[] LOCATION_RELATION = {"storageorgunit", "warehouse", "location"};

    private String[] STORAGE_ORG_REMOVE = {"storageorgunit", "warehouse", "location"};
    private String[] WAREHOUSE_REMOVE = {"warehouse", "location"};
    private String[] LOCATION_REMOVE = {"location"};
    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

    /**
     * 检测分组列和合计求和列是否有问题
     */
    private void checkAndRefreshGroupCol(Collection<String> chosenGroupCols, Collection<String> comboItemCols) {
        // Works on a copy so the caller's collection is changed only by the removeAll below. The
        // material and group columns are always kept, even when the sum-type options do not list
        // them.
        Set<String> tmp = new HashSet<>(chosenGroupCols);
        tmp.remove("cal_material");
        tmp.remove("cal_group");
        //分组列减去合计求和列
        tmp.removeAll(comboItemCols);
        //如果有差集去掉多余字段
        if (!tmp.isEmpty()) {
            // The chosen columns are changed in place, and the "mulsumtype" field is rewritten
            // only when something was dropped, so a valid choice causes no value change.
            chosenGroupCols.removeAll(tmp);
            String chosenGroupCol = getGroupColJson(chosenGroupCols);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
        }
    }

    /**
     * Joins the values with commas and no trailing comma. For example, [owner, ownertype] gives
     * "owner,ownertype", and an empty collection gives "".
     */
    private String getGroupColJson(Collection<String> groupChooseValueList) {
        StringBuilder sb = new StringBuilder();
        List<String> groupChooseTmp = new ArrayList<>(groupChooseValueList);
        for (int i = 0; i < groupChooseTmp.size(); i++) {
            if (i == groupChooseTmp.size() - 1) {
                sb.append(groupChooseTmp.get(i));
            } else {
                sb.append(groupChooseTmp.get(i)).append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 统计去掉的信息
     */
    private List<String> removeInfo(PropertyChangedArgs e) {
        //旧值为之前选择的，新值为当前选择的。
        ChangeData data = e.getChangeSet()[0];
        // Returns the entries that were in the old comma list but not in the new one. For example,
        // old "a,b,c" and new "b,d" give [a, c]. If either value is null, the result is an empty
        // list.
        String oldvalue = (String) data.getOldValue();
        String newvalue = (String) data.getNewValue();
        if (oldvalue != null && newvalue != null) {
            String[] oldValue = oldvalue.split(",");
            String[] newValue = newvalue.split(",");
            List<String> oldList = new ArrayList(Arrays.asList(oldValue));
            List<String> newList = new ArrayList(Arrays.asList(newValue));
            newList.retainAll(oldList);
            oldList.removeAll(newList);
            return oldList;
        }
        return new ArrayList<>(1);
    }


    private void removeStorageInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        // The storage org is dropped only when neither warehouse nor location is still chosen, and
        // then all three levels go together. The checks run from the top level down.
        if (currentRemove.contains("storageorgunit") && !groupChooseValueList.contains("warehouse") && !groupChooseValueList.contains("location")) {
            List<String> storage = Stream.of(STORAGE_ORG_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, storage);

        }

        // Removing warehouse also drops location, but only when location is no longer chosen.
        if (currentRemove.contains("warehouse") && !groupChooseValueList.contains("location")) {
            List<String> warehouse = Stream.of(WAREHOUSE_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, warehouse);
        }

        if (currentRemove.contains("location")) {
            List<String> location = Stream.of(LOCATION_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, location);
        }
    }


    /**
     * Keeps the storage levels consistent: choosing location also adds warehouse and storage org,
     * and choosing warehouse also adds storage org.
     */
    private void addStorageInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }

        if (groupChooseValueList.contains("storageorgunit")) {
            List<String> storage = Stream.of(STORAGE_ORG_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, storage);

        }

        if (groupChooseValueList.contains("warehouse")) {
            List<String> warehouse = Stream.of(WAREHOUSE_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, warehouse);
        }

        if (groupChooseValueList.contains("location")) {
            List<String> location = Stream.of(LOCATION_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, location);
        }
    }

    private void addOwnerInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }

        // Owner and owner type are always chosen together; picking either one adds both.
        if (groupChooseValueList.contains("owner") || groupChooseValueList.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            this.addChoose(groupChooseValueList, owner);
        }
    }

    private void removeOwnerInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        // Removing either owner or owner type drops both, which mirrors addOwnerInfo.
        if (currentRemove.contains("owner") || currentRemove.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, owner);
        }
    }

    private void addChoose(Set<String> groupChooseValueList, List<String> waitAddColList) {
        if (waitAddColList == null || waitAddColList.isEmpty()) {
            return;
        }

        groupChooseValueList.addAll(waitAddColList);
    }

    private void removeChoose(Set<String> groupChooseValueList, List<String> waitDeleteColList) {
        if (waitDeleteColList.isEmpty()) {
            return;
        }
        groupChooseValueList.removeAll(waitDeleteColList);

    }

    private void calorgChange() {
        DynamicObject calorgObj = (DynamicObject) this.getModel().getValue(CALORG);
        this.getModel().setValue("mainorgfilter", calorgObj);
        if (calorgObj == null) {
            this.getModel().setValue(COSTACCOUNT, null);
            this.getModel().setValue(YEAR, null);
            this.getModel().setValue(PERIOD_NUM, null);
            return;
        }
        // The cost account comes from the calculation org. If none is found, the field is cleared
        // rather than left at the previous org's account.
        Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calorgObj.getLong("id"));
        if (costAccountid != null) {
            this.getModel().setValue(COSTACCOUNT, costAccountid);
        } else {
            this.getModel().setValue(COSTACCOUNT, null);
        }
        // Filters that depend on the org are cleared so that no storage org, owner, warehouse or
        // location from the previous org survives the change.
        this.getModel().setValue(STORAGEORGUNITFILTER, null);
        this.getModel().setValue(OWNERFILTER, null);
        this.getModel().setValue(WAREHOUSE, null);
        this.getModel().setValue(LOCATUINFILTER, null);
        this.getView().updateView(COSTACCOUNT);
        this.getView().updateView(STORAGEORGUNITFILTER);
        this.getView().updateView(OWNERFILTER);
        this.getView().updateView(WAREHOUSE);
        this.getView().updateView(LOCATUINFILTER);
        // Runs last so that it sees the cost account just set above.
        this.costAccountChange();
    }

    /**
     * 根据总数量和总成本基础单位数量计算单位成本
     */
    private BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost) {
        // The result has 10 decimal places, rounded HALF_UP. For example, cost 100 and qty 3 give
        // 33.3333333333. A zero qty gives zero instead of a division error.
        int precision = 10;
        BigDecimal unitCost = BigDecimal.ZERO;
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            unitCost = cost.divide(qty, precision, RoundingMode.HALF_UP);
        }
        return unitCost;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        if ("incal".equals(opKey)) {
            checkRequireIsNull();
            doJob();
        } else if ("incalall".equals(opKey)) {
            checkRequireIsNull();
            doJobAll();
        }

        if ("ok2filte".equals(opKey)) {
            // The dirty flag is read before the checks and the loading below change the model. It
            // is later stored under "wetherchange".
            boolean original = this.getView().getModel().getDataChanged();
            checkRequireIsNull();
            beforeOKcheck();
            Map retValue = new HashMap<>();
            DynamicObject entity = this.getModel().getDataEntity();
            // The cost account must be set here; its policy supplies the currency and the amount
            // precision used for the result grid.
            String policyID = entity.getDynamicObject(COSTACCOUNT).getString("calpolicy.id");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
            DynamicObject currency = obj.getDynamicObject("currency");
            loadHeadData(currency);
            this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
            retValue.put("mulsumtype", this.getModel().getValue("mulsumtype"));
            retValue.put("filter", buildFilter());
            queryDataByFilter(retValue);
            ((Container) this.getControl("filterpanel")).setCollapse(Boolean.TRUE);
            this.getPageCache().put("wetherchange", String.valueOf(original));
            //动态列处理
            DynamicObjectCollection costSubElements = entity.getDynamicObjectCollection(COSTSUBELEMENT);
            DynamicFieldCreateHelper.dynAddElementCostFields(costSubElements, this.getView(), "cal_in_calculate", currency);

            //存在成本子要素时，实际成本不可编辑
            if (!costSubElements.isEmpty()) {
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getView().setEnable(false, i, new String[]{UNITACTUALCOST, ACTUALCOST});
                }
                return;
            }

            String ominTypeStr = this.getPageCache().get(ISOMINBILLTYPE);
            boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                // Process cost columns are editable only when the cached flag from
                // checkOminBillType is true.
                this.getView().setEnable(isOminBillType, i, new String[]{UNITPROCESSCOST, PROCESSCOST});
            }
        } else if ("viewlog".equals(opKey)) {
            checkRequireIsNull();
            viewLog();
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        EntryElement entryElement = DynamicFieldCreateHelper.getEntryElement(this.getPageCache(), "cal_in_calculate");
        List<Element> items = new ArrayList<>(entryElement.getItems());
        items.add(entryElement);
        // Controls are matched by name ignoring case. The entry element itself is added so that
        // the grid control can also be found.
        Optional<Element> first = items.stream().filter(x -> x.getName().equalsIgnoreCase(key)).findFirst();
        if (first.isPresent()) {
            Element element = first.get();
            Control control = element.getControl(this.getView());
            e.setControl(control);
        }
    }

    private void loadHeadData(DynamicObject currency) {
        // beginInit and endInit set the currency without firing property-change handling, and
        // updateView then refreshes the display.
        this.getModel().beginInit();
        this.getModel().setValue("currency", currency);
        this.getModel().endInit();
        this.getView().updateView("currency");
    }

    private void queryDataByFilter(Map retValue) {
        if (retValue == null) {
            return;
        }
        sumType = retValue.get("mulsumtype").toString();
        this.getPageCache().put("mulsumType", sumType);
        QFilter filter = (QFilter) retValue.get("filter");
        logger.info("入库汇总核算查询条件日志:{}", filter);
        // The filter is cached in serialized form so that refreshPage can reload the same query
        // later.
        this.getPageCache().put(QFILTER, filter.toSerializedString());
        boolean isOminBillType = this.checkOminBillType();
        this.getPageCache().put(ISOMINBILLTYPE, String.valueOf(isOminBillType));
        // The sharding hint only applies inside this try block, so the cost-record query runs
        // limited to the cost account and the book-date range.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", getShardingHint())) {
            ctx.set();
            loadDataByFilter(filter);
        };
    }

    private ShardingHintContext.ShardingHintCondition[] getShardingHint() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
        Date starttime = dataEntity.getDate("starttime");
        Date endtime = dataEntity.getDate("endtime");
        // This limits the cost-record table to one cost account and to book dates from starttime
        // to endtime, with both ends included. It needs the cost account and both dates to be set.
        return new ShardingHintContext.ShardingHintCondition[]{
            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountInfo.getLong("id")),
            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, starttime),
            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, endtime)
        };
    }

    private void downExcel() throws Exception {
        String billFormId = "cal_costrecord";
        String extendData = null;
        Object t = "604970005607568384";
        LocalDate now = LocalDate.now();
        DynamicObject templateData = null;
        String ctxPath = RequestContext.get().getClientFullContextPath();
        templateData = BusinessDataServiceHelper.loadSingle(t, "bos_importtemplate");
        String fileName = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_32", "fi-cal-formplugin", new Object[0]), templateData.get("name"));
        // The file name ends in "_MMdd.xlsx"; for example, March 5 gives "_0305.xlsx". The name is
        // URL-encoded as UTF-8, and a slash is added only when the context path does not already
        // end with one.
        String url = ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + t + "&formid=" + billFormId + "&plugin=&filename=" + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8") + "&extenddata=" + extendData + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
        this.getView().download(url);
        this.getView().sendFormAction(this.getView());
    }

    private void refreshPage() {
        String str = this.getPageCache().get(QFILTER);
        // Nothing is reloaded until a query has been run and its filter cached.
        if (null != str) {
            QFilter filter = QFilter.fromSerializedString(str);
            try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", getShardingHint())) {
                ctx.set();
                loadDataByFilter(filter);
            };
        }
    }


    /**
     * pageStart and pageEnd are both inclusive indexes into entryDycs, so pageEnd must be less
     * than its size. Each row becomes one JSON string.
     */
    private List<String> buildCalInStrParamsBatch(int pageStart, int pageEnd, DynamicObjectCollection entryDycs, DynamicObjectCollection costSubElements) {

        List<String> retValue = new ArrayList<>(32);
        this.getModel();
        for (int i = pageStart; i <= pageEnd; i++) {
            DynamicObject entity1 = entryDycs.get(i);
            CalculateInParams param = new CalculateInParams();
            param.setGatherID(entity1.getString("gatherid"));
            param.setUnitActualCost(entity1.getBigDecimal("unitactualcost"));
            param.setActualCost(entity1.getBigDecimal("actualcost"));
            param.setBaseqty(entity1.getBigDecimal("baseqty"));
            param.setUnitMaterialCost(entity1.getBigDecimal("unitmaterialcost"));
            param.setMaterialCost(entity1.getBigDecimal("materialcost"));
            param.setUnitProcessCost(entity1.getBigDecimal("unitprocesscost"));
            param.setProcessCost(entity1.getBigDecimal("processcost"));

            //传入子字段信息
            if (!costSubElements.isEmpty()) {
                List<CostSubElementInfo> subElementInfoList = new ArrayList<>(costSubElements.size());
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    long id = info.getLong("id");
                    String subEleNum = info.getString("number");
                    String type = info.getString("type");
                    // Sub-element amounts are read from dynamic columns named after the
                    // sub-element number, for example "X_unitcost" and "X_cost" for number X.
                    BigDecimal subEleUnitCost = entity1.getBigDecimal(subEleNum + "_unitcost");
                    BigDecimal subEleCost = entity1.getBigDecimal(subEleNum + "_cost");

                    CostSubElementInfo subElementInfo = new CostSubElementInfo(id, subEleNum, subEleUnitCost, subEleCost, type);
                    subElementInfoList.add(subElementInfo);
                }
                param.setSubElementInfoList(subElementInfoList);
            }

            try {
                retValue.add(JSONUtils.toString(param));
            } catch (IOException e) {
                // A serialization failure stops the whole batch as a business exception instead of
                // skipping the row.
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
        return retValue;
    }

    public DBRoute getCalDBRouteKey() {
        return new DBRoute("cal");
    }
}
