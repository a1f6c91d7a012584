package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.DynamicFieldCreateHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.metadata.Element;
import kd.fi.cal.common.metadata.EntryElement;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements  UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {
    private String QFILTER = "qfilter";
    private String AMT_PRECISION = "amtPrecision";
    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String BASEQTY = "baseqty";
    private String ENTRYENTITY = "entryentity";
    private String CALORG = "calorg";
    private String COSTACCOUNT = "costaccount";
    private String YEAR = "year";
    private String PERIODNUM = "periodnum";
    private volatile boolean isPeriodChange = false;
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";
    private String WAREHOUSEFILTER = "warehousefilter";
    private String LOCATUINFILTER = "locationfilter";
    private String MATERIALFROM = "materialfrom";
    private String BILLTYPEFILTER = "billtypefilter";
    private String BDBIZTYPE = "bdbiztype";
    private String INVSCHEME = "invscheme";
    private String BIZTYPEFILTER = "biztypefilter";
    private String BILLSTATUS = "billstatus";
    private String ACCOUNTTYPE = "accounttype";
    private String COSTSUBELEMENT = "costsubelementfilter";
    private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        EntryElement entryElement = DynamicFieldCreateHelper.getEntryElement(getPageCache(), "cal_in_expbillcost");
        List<Element> items = new ArrayList<>(entryElement.getItems());
        ((List) items).add(entryElement);
        Optional<Element> first = items.stream().filter(x -> x.getName().equalsIgnoreCase(key)).findFirst();
        if (first.isPresent()) {
            Element element = first.get();
            Control control = element.getControl(this.getView());
            if (ENTRYENTITY.equals(key)) {
                EntryGrid entryGrid  = (EntryGrid) control;
                entryGrid.addHyperClickListener(this);
                e.setControl(entryGrid);
                return ;
            }
            e.setControl(control);
        }
    }

    /**
     * Collects distinct material ids from the rows and looks up cost elements for them under the
     * current cost account's single cost type.
     */
    private Map<String, Long[]> buildCostDetailMap(DynamicObjectCollection entityColl) {
        Set<Long> materialIdSet = new HashSet<>(32);
        long costTypeId = this.getCostTypeId();
        for (DynamicObject entryDyc : entityColl) {
            materialIdSet.add(entryDyc.getLong("materialid"));
        }
        DynamicObject calorgObj = ((DynamicObject) this.getModel().getValue(CALORG));
        Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calorgObj.getLong("id"), new Long[]{costTypeId}, materialIdSet.toArray(new Long[materialIdSet.size()]));
        return cosTypeMaterialMap;
    }

    private Long getCostTypeId() {
        DynamicObject costTypeDynamic = (DynamicObject)this.getModel().getValue(COSTACCOUNT);
        return costTypeDynamic.getLong("costtype_id");
    }

    /**
     * Filters out rows that cannot be changed and returns the accumulated messages. paramList is
     * edited in place, and the first entry must exist because its billstatus is read directly.
     */
    private StringBuilder check(List<Map<String, Object>> paramList) {
        Set<Long> entryIdSet = new HashSet<>(50);
        Set<Long> bizBillIdSet = new HashSet<>(50);
        for (Map<String, Object> paramMap : paramList) {
            long entryId = (long) paramMap.get("entryid");
            long bizBillId = (long) paramMap.get("bizbillid");
            bizBillIdSet.add(bizBillId);
            entryIdSet.add(entryId);
        }
        // Finds sales-out cost records among the selected rows that already have a voucher. Their
        // entries are removed below and reported by bill number.
        QFilter q = new QFilter("entry.id", "in", entryIdSet);
        q.and("bizentityobject", "=", "im_saloutbill");
        q.and("isvoucher", "=", '1');//已生成
        q.and("bizbillid", "in", bizBillIdSet);
        StringBuilder errMsg = new StringBuilder(50);
        Set<Long> errEntryIdSet = new HashSet<>(16);
        String billStatus = paramList.get(0).get("billstatus") == null ? null : (String) paramList.get(0).get("billstatus");
        // Checks against entry status C only when billstatus is C; other statuses match entries of
        // any status.
        if (billStatus != null && "C".equals(billStatus)) {
            QFilter billStatusf = new QFilter("entry.entrystatus", "=", "C");
            q.and(billStatusf);
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "billno,entry.id", new QFilter[]{q}, null)) {
            // One message is appended per matching record row, so a bill with several vouchered
            // entries is reported several times.
            for (Row row : dataSet) {
                String billNo = row.getString("billno");
                String msg = ResManager.loadKDString("业务对象为销售出库单的成本记录%1$s，存在已生成凭证的子单。", "ExpBillCostPlugin_3", "fi-cal-formplugin", new Object[]{});
                msg = String.format(msg, billNo);
                errMsg.append(msg);
                errEntryIdSet.add(row.getLong("entry.id"));
            }
        }

        // 去掉已生成凭证的分录
        if (!errEntryIdSet.isEmpty()) {
            // The loop walks backwards so that removing index i does not shift the rows still to
            // be visited.
            for (int i = paramList.size() - 1; i >= 0; i--) {
                Map<String, Object> paramMap = paramList.get(i);
                long entryId = (long) paramMap.get("entryid");
                if (errEntryIdSet.contains(entryId)) {
                    paramList.remove(i);
                }
            }
        }

        DynamicObject info = getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if (period == null) {
            String content = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化。", "ExpBillCostPlugin_43", "fi-cal-formplugin", new Object[]{}), info.getString("number"));
            throw new KDBizException(content);
        }
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        // Periods are compared as year * 100 + period, so year 2023 period 5 gives 202305 and
        // sorts after 202212.
        int periodNumBefore = year * 100 + number;
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        // 检查往期数据
        if (periodNumAfter < periodNumBefore) {
            for (int i = paramList.size() - 1; i >= 0; i--) {
                Map<String, Object> paramMap = paramList.get(i);
                String billNumber = (String) paramMap.get("billtype");
                Boolean isinitbill = (Boolean) paramMap.get("isinitbill");
                String billnum = (String) paramMap.get("billno");
                // 往期数据只保留标准销售出库的期初单据
                if (!("im_SalOutBill_STD_BT_S".equals(billNumber) && isinitbill)) {
                    String msg = String.format(ResManager.loadKDString("单据“%1$s”为往期数据，不允许修改。", "ExpBillCostPlugin_5", "fi-cal-formplugin", new Object[]{}), billnum);
                    errMsg.append(msg);
                    paramList.remove(i);
                }
            }
        }
        return errMsg;
    }

    /**
     * Returns the year and period picked on the form in the same year * 100 + period form. Without
     * a cost account it returns the input, so the caller never treats the data as earlier.
     */
    private int getAfterPeriod(Integer periodNumBefore){
        DynamicObject entity = (DynamicObject) this.getModel().getDataEntity();
        DynamicObject info = (DynamicObject) entity.getDynamicObject("costaccount");
        if (info == null) {
            return periodNumBefore;
        }
        int yearNum = entity.getInt("year");
        int periodNum = entity.getInt("periodnum");
        int periodNumAfter = yearNum * 100 + periodNum;
        return periodNumAfter;
    }

    /**
     * Sets the currency inside beginInit/endInit so no change event fires, then refreshes the
     * field by hand.
     */
    private void loadCurrency(DynamicObject currency) {
        this.getModel().beginInit();
        this.getModel().setValue("currency", currency);
        this.getModel().endInit();
        getView().updateView("currency");
    }

    /**
     * A null result means nothing was chosen, so nothing is loaded.
     */
    private void queryDataByFilter(Map<String, Object> retValue) {
        if (retValue == null)
            return;
        // The sharding hint on t_cal_calcostrecord applies only inside this try block, around the
        // query.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", getShardingHint())) {
            ctx.set();
            QFilter filter = (QFilter) retValue.get("filter");
            logger.info("异常成本处理查询条件:{}", filter);
            // The serialized filter is kept in the page cache under "qfilter" for later requests
            // on this page.
            getPageCache().put(QFILTER,filter.toSerializedString());
            loadDataByFilter(filter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only the first changed row of the change set is used.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection costSubElements = (DynamicObjectCollection) getModel().getValue(COSTSUBELEMENT);
        Set<String> costSubEleNumberSet = SubEntityUtil.getSubEleFieldNumSet(costSubElements);
        if ("materialcost".equals(propertyName) || "processcost".equals(propertyName)) {
            // Every branch writes derived fields inside beginInit/endInit, so those writes do not
            // re-enter propertyChanged. Each touched field then needs an explicit updateView.
            this.getModel().beginInit();
            BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
            BigDecimal newCost = (BigDecimal) changeData.getNewValue();
            String unitFileName = "materialcost".equals(propertyName) ? "unitmaterialcost" : "unitprocesscost";
            this.getModel().setValue(unitFileName, calUnitCostByAct(qty, newCost), rowIndex);
            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
            // Actual cost moves by the same amount as the edited part. For example, actual 100
            // with material going from 60 to 80 gives 120.
            BigDecimal newActCost = actualCost.subtract((BigDecimal) changeData.getOldValue()).add(newCost);
            this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(propertyName, rowIndex);
            this.getView().updateView(unitFileName, rowIndex);
            this.getView().updateView(ACTUALCOST, rowIndex);
            this.getView().updateView(UNITACTUALCOST, rowIndex);
        } else if ("unitmaterialcost".equals(propertyName) || "unitprocesscost".equals(propertyName)) {
            this.getModel().beginInit();
            BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
            BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
            // amtPrecision must already be in the page cache, or parseInt fails.
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            String costFileName = "unitmaterialcost".equals(propertyName) ? "materialcost" : "processcost";
            BigDecimal oldCost = (BigDecimal) this.getModel().getValue(costFileName, rowIndex);
            // Cost is unit cost times base quantity, rounded HALF_UP to the amount precision. For
            // example, 2.345 * 3 = 7.035 becomes 7.04 at precision 2.
            BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
            // The old part cost is read before it is overwritten below, so the actual-cost delta
            // is correct.
            BigDecimal newActCost = actualCost.subtract(oldCost).add(newCost);
            this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);
            this.getModel().setValue(costFileName, newCost, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(propertyName, rowIndex);
            this.getView().updateView(costFileName, rowIndex);
            this.getView().updateView(ACTUALCOST, rowIndex);
            this.getView().updateView(UNITACTUALCOST, rowIndex);
        } else if (ACTUALCOST.equals(propertyName)) {
            this.getModel().beginInit();
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
            BigDecimal fee = (BigDecimal) this.getModel().getValue("fee", rowIndex);
            BigDecimal processCost = (BigDecimal) this.getModel().getValue("processcost", rowIndex);
            BigDecimal newCost = (BigDecimal) changeData.getNewValue();
            // Material cost absorbs the whole change, and fee and process cost stay fixed. For
            // example, actual 120 with fee 5 and process 15 gives material 100.
            BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
            this.getModel().setValue("materialcost", newMatCost, rowIndex);
            this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMatCost), rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newCost), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(propertyName, rowIndex);
            this.getView().updateView(UNITACTUALCOST, rowIndex);
            this.getView().updateView("materialcost", rowIndex);
            this.getView().updateView("unitmaterialcost", rowIndex);
        } else if (UNITACTUALCOST.equals(propertyName)) {
            this.getModel().beginInit();
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
            BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
            this.getModel().setValue(ACTUALCOST, newCost, rowIndex);
            BigDecimal fee = (BigDecimal) this.getModel().getValue("fee", rowIndex);
            BigDecimal processCost = (BigDecimal) this.getModel().getValue("processcost", rowIndex);
            BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
            this.getModel().setValue("materialcost", newMatCost, rowIndex);
            this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMatCost), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(propertyName, rowIndex);
            this.getView().updateView(ACTUALCOST, rowIndex);
            this.getView().updateView("materialcost", rowIndex);
            this.getView().updateView("unitmaterialcost", rowIndex);
        }
        // This chain runs after the cost branches above and is independent of them.
        if (COSTACCOUNT.equals(propertyName)) {
            costAccountChange();
        } else if (("year".equals(propertyName) || "periodnum".equals(propertyName)) && !isPeriodChange) {
            DynamicObject entity = (DynamicObject) this.getModel().getDataEntity();
            DynamicObject info = entity.getDynamicObject(COSTACCOUNT);
            if (info == null) {
                return ;
            }
            DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
            // With no current period for the book, the button state is left unchanged.
            if (period != null) {
                int year = period.getInt("periodyear");
                int number = period.getInt("periodnumber");
                int periodNumBefore = year * 100 + number;
                int periodNumAfter = getAfterPeriod(periodNumBefore);
                if (periodNumAfter < periodNumBefore) {
                    this.getView().setEnable(Boolean.FALSE, "btnreview");
                    this.getView().setEnable(Boolean.FALSE, "btnreviewall");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "btnreview");
                    this.getView().setEnable(Boolean.TRUE, "btnreviewall");
                }
            }
        } else if (MATERIALFROM.equals(propertyName)) {
            materialFromChange();
        }
        if (CALORG.equals(propertyName)) {
            calorgChange();
        } else if (BILLTYPEFILTER.equals(propertyName)) {
            this.getModel().beginInit();
            this.getModel().setValue(BDBIZTYPE, null);
            this.getModel().setValue(INVSCHEME, null);
            changeBillType();
            this.getModel().endInit();
            this.getView().updateView(BDBIZTYPE);
            this.getView().updateView(INVSCHEME);
        } else if (BDBIZTYPE.equals(propertyName)) {
            this.getModel().beginInit();
            this.getModel().setValue(INVSCHEME, null);
            this.getModel().endInit();
            this.getView().updateView(INVSCHEME);
        } else if (BIZTYPEFILTER.equals(propertyName)) {
            // With no account type selected, changeBizType runs once. Otherwise it runs once for
            // each selected type other than standard cost, so it may run several times or not at
            // all.
            String accountTypes = (String) this.getModel().getValue(ACCOUNTTYPE);
            if (accountTypes == null || accountTypes.length() == 0) {
                changeBizType();
            } else {
                String[] split = accountTypes.split(",");
                for (String accountTypeValue : split) {
                    if (!StringUtils.isEmpty(accountTypeValue) && !AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeValue)) {
                        changeBizType();
                    }
                }
            }
            // The bill type is refreshed on every business type change, whatever the account types
            // are.
            changeBillType();
        } else if (BILLSTATUS.equals(propertyName)) {
            billStatusConnectAccountType(propertyName);
            String newBillStatus = (String) changeData.getNewValue();
            billStatusCostSubElement(newBillStatus);
        } else if (ACCOUNTTYPE.equals(propertyName)) {
            billStatusConnectAccountType(propertyName);
        } else if (STORAGEORGUNITFILTER.equals(propertyName)) {
            // A new storage org clears the warehouse, and the warehouse change in turn clears the
            // location.
            this.getModel().setValue(WAREHOUSEFILTER, null);
        } else if (WAREHOUSEFILTER.equals(propertyName)) {
            this.getModel().setValue(LOCATUINFILTER, null);
        } else if (COSTSUBELEMENT.equals(propertyName)) {
            costSubElementChange();
        } else if (costSubEleNumberSet.contains(propertyName)) {
            this.getModel().beginInit();
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            SubEntityUtil.subEleCostChange(propertyName, changeData, this.getModel(), precision, this.getView());
            this.getModel().endInit();
        } else if ("billnos".equals(propertyName)) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (oldValue == newValue) {
                return;
            }
            String billnosValue = null;
            if (newValue instanceof String){
                billnosValue = (String) newValue;
            }

            if (!StringUtils.isEmpty(billnosValue)) {
                getModel().setValue("billnos_tag", billnosValue);
            }
        } else if ("billnos_tag".equals(propertyName)) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (oldValue == newValue) {
                return;
            }
            String billnos_TagValue = null;
            if (newValue instanceof String){
                billnos_TagValue = (String) newValue;
            }

            if (!StringUtils.isEmpty(billnos_TagValue)) {
                getModel().setValue("billnos", billnos_TagValue);
            }
        }
    }

    /**
     * Status B clears and hides the cost sub-element filter. Status C shows it only when the cost
     * account keeps cost records by element. Any other status leaves it unchanged.
     */
    private void billStatusCostSubElement(String newBillStatus) {
        if ("B".equals(newBillStatus)) {
            this.getModel().setValue(COSTSUBELEMENT, null);
            this.getView().setVisible(Boolean.FALSE, new String[]{COSTSUBELEMENT});
        } else if ("C".equals(newBillStatus)) {
            DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
            if (info == null) {
                return;
            }
            boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
            if (isCostRecordDetail) {
                this.getView().setVisible(Boolean.TRUE, new String[]{COSTSUBELEMENT});
            }
        }
    }

}
