/*
 * Drives the cost price scheme form. On binding, it loads the row-level price combo options from
 * two fixed records. It then shows or hides the range, additional-price and source/target price
 * fields based on the range type, the price object and system parameters. Edits to the price
 * object or to a row's cost price rewrite the srcprice and destprice cells of the affected entry
 * rows through setDestSrcPriceByCostPrice, and new rows get their defaults the same way with a
 * null cost price. The sub-element, entity object and org pickers are narrowed by filters built
 * from current model values, and the bill filter dialog returns its filter string into
 * billfilter_tag through a close callback keyed by the billfilterdesc action id.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.PriceObjectConstants;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Registers itself as the BeforeF7SelectListener, so every picker hooked in registerListener ends
 * up in beforeF7Select, which dispatches on the property name.
 */
public class CostPriceSchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    // 取价表pageid
    private static final long PRICELIB_PAGEID = 747819409392815104L;
    // 取价方式pageid
    private static final long COSTPRICE_PAGEID = 752057291171328000L;

    private static final String BILLFILTER = "billfilterdesc";
    private static final String PRICELIB = "pricelib";
    public static final String KEY_COSTPRICE = "costprice";
    public static final String KEY_ENTRY = "entry";
    private static final String MUL_SUBELEMENT = "mulsubelement";
    private static final String PRICE_OBJECT = "priceobject";
    private static final String ENTITY_OBJECT = "entityobject";
    /**
     * Only these three property keys get the before-F7 listener, and beforeF7Select handles
     * exactly these names; any other key falls through its switch untouched.
     */
    private static final String[] F7_NAMES = new String[] {MUL_SUBELEMENT, ENTITY_OBJECT, CostPriceSchemePlugin.ORG};
    private static final String RANGE_TYPE = "rangetype";
    private static final String ACCOUNT_TYPE = "accountcosttype";
    private static final String ORG = "org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // pricelib opens the fixed price library record, and billfilterdesc opens the bill filter
        // dialog; both are routed through click by control key.
        this.addClickListeners(new String[] {PRICELIB, BILLFILTER});
        // Keys whose control is not found on the form are skipped inside addF7Listener rather than
        // failing.
        addF7Listener(this, F7_NAMES);
    }

    @Override
    public void afterBindData(EventObject e) {
        // initPrice runs after binding because it inspects the already bound entry rows for a
        // saved YS-DQJQPJ-001 value before deciding which cost price options to offer. The range
        // and sub-element visibility then reflect the loaded values.
        super.afterBindData(e);
        // 初始化取价框
        this.initPrice();
        // 设置适用范围相关字段显示
        setRangeVisible();
        // 设置附加取价显示
        this.setSublementPriceVisible(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A price object change re-derives srcprice and destprice on every row and resets the
        // entity object; a cost price change touches only the current row; a range type change
        // only adjusts visibility and clearing.
        if (PRICE_OBJECT.equals(key)) {
            priceObjectChanged();
        } else if (KEY_COSTPRICE.equals(key)) {
            // 根据成本价和适用对象赋值最终价和取价格式
            costPriceChanged();
        } else if (RANGE_TYPE.equals(key)) {
            // 设置适用范围相关字段显示
            setRangeVisible();
        }
    }

    /**
     * Hides advconap1 and accountcosttype first, then reopens them by range type. Null or empty
     * also clears accountcosttype and the entryentity rows. Value 1 shows both. Value 2 shows only
     * accountcosttype and clears the entryentity rows. Value 3 shows only advconap1 and clears
     * accountcosttype. Any other string leaves both hidden and clears nothing.
     */
    private void setRangeVisible() {
        this.getView().setVisible(false, new String[] {"advconap1", ACCOUNT_TYPE});
        Object value = this.getModel().getValue(RANGE_TYPE);
        if (value == null) {
            this.getView().setVisible(false, new String[] {"advconap1", ACCOUNT_TYPE});
            this.getModel().setValue(ACCOUNT_TYPE, "");
            // The delete is guarded by the row count, so an empty entryentity is left alone.
            if (this.getModel().getEntryRowCount("entryentity") > 0) {
                this.getModel().deleteEntryData("entryentity");
            }
        } else if (value instanceof String) {
            String rangeType = (String)value;
            switch (rangeType) {
                case "":
                    this.getView().setVisible(false, new String[] {"advconap1", ACCOUNT_TYPE});
                    this.getModel().setValue(ACCOUNT_TYPE, "");
                    if (this.getModel().getEntryRowCount("entryentity") > 0) {
                        this.getModel().deleteEntryData("entryentity");
                    }
                    break;
                case "1":
                    this.getView().setVisible(true, new String[] {"advconap1", ACCOUNT_TYPE});
                    break;
                case "2":
                    this.getView().setVisible(true, new String[] {ACCOUNT_TYPE});
                    this.getView().setVisible(false, new String[] {"advconap1"});
                    if (this.getModel().getEntryRowCount("entryentity") > 0) {
                        this.getModel().deleteEntryData("entryentity");
                    }
                    break;
                case "3":
                    this.getView().setVisible(false, new String[] {ACCOUNT_TYPE});
                    this.getView().setVisible(true, new String[] {"advconap1"});
                    this.getModel().setValue(ACCOUNT_TYPE, "");
                    break;
            }
        }

    }

    /**
     * @描述 根据成本价一级下拉框的值设置取价格式和最终价
     */
    private void costPriceChanged() {
        // 根据当前行成本价值，计算源取价和目标取价
        int rowindex = this.getModel().getEntryCurrentRowIndex("entry");
        // The row comes from the current row index of the entry grid. An empty cost price returns
        // early, so clearing the field leaves the row's previous srcprice and destprice in place.
        String costPrice = (String)this.getModel().getValue(KEY_COSTPRICE, rowindex);
        if (StringUtils.isEmpty(costPrice)) {
            return;
        }
        // The header price object decides which mapping branch setDestSrcPriceByCostPrice uses for
        // this row.
        String priceObject = (String)this.getModel().getValue("priceobject");
        this.setDestSrcPriceByCostPrice(priceObject, rowindex, costPrice);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {

    }

    /**
     * @描述 改变计价对象后
     *
     */
    private void priceObjectChanged() {
        // 适用对象 -> 取价格式，设置取价格式
        String priceObject = (String)this.getModel().getValue("priceobject");
        // Every entry row is reprocessed, including rows with a null cost price, which fall into
        // the default branches of the price mappings.
        int rowCount = this.getModel().getEntryRowCount("entry");
        int rowindex;
        String costPrice;
        for (rowindex = 0; rowindex < rowCount; rowindex++) {
            costPrice = (String)this.getModel().getValue(KEY_COSTPRICE, rowindex);
            this.setDestSrcPriceByCostPrice(priceObject, rowindex, costPrice);
        }
        // The entity object is reset after the rows, and then only the sub-element visibility is
        // refreshed; passing false leaves the srcprice and destprice visibility as it was.
        setEntityObjectByPriceObject(priceObject);
        setSublementPriceVisible(false);

    }

    /**
     * The costprice combo takes its options from the entry of the cal_costprice record whose id is
     * COSTPRICE_PAGEID. srcprice and destprice both take theirs from the cal_pricelib record
     * PRICELIB_PAGEID. Each option uses pricename as its caption and pricenum as its value.
     */
    private void initPrice() {
        // 初始化取价框
        Boolean profitcenter_show_current_avg =
            CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PROFITCENTER_SHOW_CURRENT_AVG);
        // Becomes true when any bound row already holds YS-DQJQPJ-001. In that case every cost
        // price option is offered regardless of the parameter, so the saved value still has a
        // matching combo item.
        boolean isHistoryDQJQPJ = false;
        QFilter qcostprice = new QFilter("id", "=", COSTPRICE_PAGEID);
        DynamicObjectCollection costprices = QueryServiceHelper.query("cal_costprice",
            "entry.pricenum,entry.pricename,entry.entityobject.id", qcostprice.toArray());
        List<ComboItem> costPriceItems = new ArrayList<>();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys != null && !entrys.isEmpty()) {
            for (DynamicObject entry : entrys) {
                if ("YS-DQJQPJ-001".equals(entry.getString(KEY_COSTPRICE))) {
                    isHistoryDQJQPJ = true;
                    break;
                }
            }
        }
        for (DynamicObject price : costprices) {
            if (isHistoryDQJQPJ) {
                costPriceItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")),
                    price.getString("entry.pricenum")));
            } else {
                // Without such a saved row, YS-DQJQPJ-001 is offered only when the profit-center
                // parameter is true. For example, with the parameter false and no row holding that
                // code, that single option is skipped and all others are added.
                if (profitcenter_show_current_avg
                    || !"YS-DQJQPJ-001".equals(price.getString("entry.pricenum"))) {
                    costPriceItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")),
                        price.getString("entry.pricenum")));
                }
            }

        }
        // 初始化目标取价、源取价
        QFilter qpricelib = new QFilter("id", "=", PRICELIB_PAGEID);
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_pricelib",
            "entry.pricenum,entry.pricename,entry.entityobject.id", qpricelib.toArray());
        List<ComboItem> priceLibItems = new ArrayList<>();
        for (DynamicObject price : prices) {
            priceLibItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")),
                price.getString("entry.pricenum")));
        }
        // Grid column controls are matched by key. srcprice and destprice receive the same option
        // list instance.
        EntryGrid grid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
        List<Control> list = grid.getControls();
        for (Control control : list) {
            if (KEY_COSTPRICE.equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(costPriceItems);
            } else if ("srcprice".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            } else if ("destprice".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (PRICELIB.equals(key)) {
            doPriceLibClick(evt);
        } else if (BILLFILTER.equals(key)) {
            doBillFilterClick(evt);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the BILLFILTER action id with non-null return data writes back. Closing the dialog
        // without data leaves billfilter_tag unchanged.
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        if (BILLFILTER.equals(key) && returnData != null) {
            this.getModel().setValue("billfilter_tag", (String)returnData.get("filter"));
        }
    }

    /**
     * Requires an entity object. Its primary key goes to the dialog as entityNumber, and the
     * current billfilter_tag goes as billfilterstr so the dialog can start from the existing
     * filter. Without an entity object, a KDBizException asks the user to pick one.
     */
    private void doBillFilterClick(EventObject evt) {
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue("entityobject");
        if (entityObject != null) {
            String entityObjectId = String.valueOf(entityObject.getPkValue());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_billfilter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String filterstr = (String)this.getModel().getValue("billfilter_tag");
            showParameter.getCustomParams().put("entityNumber", entityObjectId);
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            showParameter.setCloseCallBack(new CloseCallBack(this, BILLFILTER));
            this.getView().showForm(showParameter);
        } else {
            throw new KDBizException(
                ResManager.loadKDString("请选择适用对象。", "CostPriceSchemePlugin_0", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the fixed price library record modally. No close callback is set, so nothing is
     * written back to this form.
     */
    private void doPriceLibClick(EventObject evt) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cal_pricelib");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(PRICELIB_PAGEID);
        this.getView().showForm(showParameter);
    }

    /**
     * Each name is looked up as a BasedataEdit, and names that resolve to no control are skipped,
     * so the listener is attached only where the picker exists.
     */
    private void addF7Listener(BeforeF7SelectListener form, String[] f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Any property name other than the three registered ones matches no case, and the picker
        // opens unfiltered.
        String key = e.getProperty().getName();
        switch (key) {
            case MUL_SUBELEMENT:
                mulSubelementF7Select(e);
                break;
            case ENTITY_OBJECT:
                entityobjectF7Select(e);
                break;
            case ORG:
                orgF7Select(e);
                break;
        }
    }

    /**
     * The sub-element list is limited to records with syncflag 1 and enable 1.
     */
    private void mulSubelementF7Select(BeforeF7SelectEvent e) {
        QFilter costtypeq = new QFilter("syncflag", "=", "1");
        costtypeq.and("enable", "=", "1");
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
    }

    /**
     * Narrows the entity object list by price object. A gives cal_in_calculate, B gives
     * cal_in_expbillcost, and D, E, H, I, K and L give cal_out_calculate, which matches
     * setEntityObjectByPriceObject. C allows the source bills of enabled cal_calbillrule records.
     * An empty price object or any other code leaves the list unfiltered.
     */
    private void entityobjectF7Select(BeforeF7SelectEvent e) {
        String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
        if (!StringUtils.isEmpty(priceObject)) {
            if ("A".equals(priceObject)) {
                QFilter costtypeq = new QFilter("id", "=", "cal_in_calculate");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
            } else if ("B".equals(priceObject)) {
                QFilter costtypeq = new QFilter("id", "=", "cal_in_expbillcost");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
            } else if ("D".equals(priceObject) || "E".equals(priceObject) || "H".equals(priceObject)
                || "I".equals(priceObject) || "K".equals(priceObject) || "L".equals(priceObject)) {
                QFilter costtypeq = new QFilter("id", "=", "cal_out_calculate");
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
            } else if ("C".equals(priceObject)) {
                QFilter filter = new QFilter("enable", "=", "1");
                DynamicObjectCollection billRules =
                    QueryServiceHelper.query("cal_calbillrule", "sourcebill.id", new QFilter[] {filter}, null);
                // The set collapses source bills shared by several rules into one id each.
                Set<String> sourcebillIdSet = new HashSet<>(16);
                for (DynamicObject billRule : billRules) {
                    String sourcebillId = billRule.getString("sourcebill.id");
                    sourcebillIdSet.add(sourcebillId);
                }
                // When no enabled rule exists, no filter is set and the whole list is shown.
                if (!sourcebillIdSet.isEmpty()) {
                    QFilter costtypeq = new QFilter("id", "in", sourcebillIdSet);
                    ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
                }

            }
        }
    }

    /**
     * Starts from the always-false 1!=1 filter, so the org list is empty unless an account cost
     * type is chosen and matching cost accounts exist.
     */
    private void orgF7Select(BeforeF7SelectEvent e) {
        QFilter q = new QFilter("enable", "=", true);
        Object value = this.getModel().getValue(ACCOUNT_TYPE);
        // Example: with accountcosttype empty the list shows nothing; with it set and three
        // enabled cost accounts whose calorg values are 10, 10 and 20, the filter becomes id in
        // {10, 20}.
        QFilter costtypeq = QFilter.of("1!=1", new Object[0]);
        if (value instanceof String) {
            String costaccounttype = (String)value;
            if (!StringUtils.isEmpty(costaccounttype)) {
                Set<Long> sets = new HashSet<>();
                // Combines the enable=true condition with the chosen cost type matched on
                // booktype.groupcosttype of cal_bd_costaccount.
                q.and(new QFilter("booktype.groupcosttype", "=", costaccounttype));
                DynamicObjectCollection querys =
                    QueryServiceHelper.query("cal_bd_costaccount", "calorg", new QFilter[] {q});
                for (DynamicObject query : querys) {
                    sets.add(query.getLong("calorg"));
                }
                if (!sets.isEmpty()) {
                    costtypeq = new QFilter("id", "in", sets);
                }
            }
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);

    }

    /**
     * 根据取价格式的不同，设置源取价
     * 
     * @param costPrice 取价格式
     * @param rowindex 行号
     */
    private void setSrcPriceByPriceObject(int rowindex, String costPrice) {
        // Used only for price objects that checkInPriceObject rejects. YS-ZXRK-001, YS-WQZXCK-001,
        // YS-SGLR-001, any unknown code and null all give ys-cal-001. YS-QCJQPJ-001 gives
        // ys-cal-002, YS-DQJQPJ-001 gives ys-cal-121, and YS-JSDJ-001 gives ys-cal-019. Each write
        // is followed by updateView so the grid cell refreshes.
        if ("YS-ZXRK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        } else if ("YS-QCJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-002", rowindex);
            this.getView().updateView("srcprice", rowindex);
        } else if ("YS-DQJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-121", rowindex);
            this.getView().updateView("srcprice", rowindex);
        } else if ("YS-JSDJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-019", rowindex);
            this.getView().updateView("srcprice", rowindex);
        } else if ("YS-WQZXCK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        } else if ("YS-SGLR-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        } else {
            this.getModel().setValue("srcprice", "ys-cal-001", rowindex);
            this.getView().updateView("srcprice", rowindex);
        }
    }

    /**
     * 改变取价格式后，设置源取价和目标取价
     * 
     * @param priceObject 计价对象
     * @param costPrice 取价格式
     * @param rowindex 行号
     */
    private void setDestSrcPriceByCostPrice(String priceObject, int rowindex, String costPrice) {
        // The price object class selects the mapping. Used by costPriceChanged, priceObjectChanged
        // and afterAddRow.
        boolean isSrcPrice = PriceObjectConstants.checkInPriceObject(priceObject);

        // When checkInPriceObject is false, destprice is always ys-cal-018 and srcprice comes from
        // setSrcPriceByPriceObject.
        if (!isSrcPrice) {
            this.getModel().setValue("destprice", "ys-cal-018", rowindex);
            this.getView().updateView("destprice", rowindex);
            this.setSrcPriceByPriceObject(rowindex, costPrice);
        } else if ("YS-SGLR-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        } else if ("YS-QCJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-008", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        } else if ("YS-ZXRK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        } else if ("YS-WQZXCK-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        } else if ("YS-DQJQPJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-013", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        } else if ("YS-JSDJ-001".equals(costPrice)) {
            this.getModel().setValue("srcprice", "ys-cal-019", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        } else {
            this.getModel().setValue("srcprice", "ys-cal-003", rowindex);
            this.getView().updateView("srcprice", rowindex);
            this.getModel().setValue("destprice", "ys-cal-003", rowindex);
            this.getView().updateView("destprice", rowindex);
        }
    }

    /**
     * @描述 根据计价对象设置适用对象
     * @param priceObject 计价对象
     */
    private void setEntityObjectByPriceObject(String priceObject) {
        // Null is mapped to an empty string because a Java switch on a null String throws
        // NullPointerException. The empty string matches no case, so the entity object stays
        // unchanged, as it does for any unlisted code. C, G, J and N clear it, and the others set
        // a fixed entity.
        switch (priceObject == null ? "" : priceObject) {
            case "A":
                this.getModel().setValue(ENTITY_OBJECT, "cal_in_calculate");
                break;
            case "B":
                this.getModel().setValue(ENTITY_OBJECT, "cal_in_expbillcost");
                break;
            case "C":
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
            case "D":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "E":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "G":
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
            case "H":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "I":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "J":
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
            case "K":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "L":
                this.getModel().setValue(ENTITY_OBJECT, "cal_out_calculate");
                break;
            case "N":
                this.getModel().setValue(ENTITY_OBJECT, null);
                break;
        }

    }

    // 新建时，设置附加取价字段和源取价、目标取价等字段显示
    @Override
    public void afterCreateNewData(EventObject e) {
        // New records get the same sub-element and srcprice/destprice visibility as loaded ones.
        // The range fields are not adjusted here.
        this.setSublementPriceVisible(true);
    }

    /**
     * The sub-element field is shown only when its parameter is true and the price object is
     * either empty or passes checkInPriceObject without being C. When the parameter is true and
     * the field is hidden, its value is also cleared; when the parameter is off, it is only
     * hidden.
     */
    private void setSublementPriceVisible(boolean updateprice) {
        // 根据参数设置附加取价、源取价和目标取价的显示
        Boolean isShowSublement =
            CalDbParamServiceHelper.getBoolean(CalDbParamConstant.COST_SHCEME_SHOW_SUBLEMENT);
        // The null check keeps an unset parameter from unboxing and treats it as false.
        if (isShowSublement != null && isShowSublement) {
            String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
            if (!StringUtils.isEmpty(priceObject)
                && !PriceObjectConstants.checkInPriceObject(priceObject)) {
                this.getView().setVisible(false, new String[] {MUL_SUBELEMENT});
                this.getModel().setValue(MUL_SUBELEMENT, null);
            } else if (!StringUtils.isEmpty(priceObject) && "C".equals(priceObject)) {
                this.getView().setVisible(false, new String[] {MUL_SUBELEMENT});
                this.getModel().setValue(MUL_SUBELEMENT, null);
            } else {
                this.getView().setVisible(true, new String[] {MUL_SUBELEMENT});
            }
        } else {
            this.getView().setVisible(false, new String[] {MUL_SUBELEMENT});
        }
        // Only callers passing true, namely binding and new-record creation, re-apply srcprice and
        // destprice visibility from the second parameter; price object edits skip it.
        if (updateprice) {
            Boolean isShowCostPrice =
                CalDbParamServiceHelper.getBoolean(CalDbParamConstant.COST_SHCEME_SHOW_COSTPRICE);
            if (isShowCostPrice != null && isShowCostPrice) {
                this.getView().setVisible(true, new String[] {"srcprice"});
                this.getView().setVisible(true, new String[] {"destprice"});
            } else {
                this.getView().setVisible(false, new String[] {"srcprice"});
                this.getView().setVisible(false, new String[] {"destprice"});
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryStr = e.getEntryProp().getName();
        // Only rows added to the entry grid get defaults. Each new row is passed a null cost
        // price, so it takes the default branch of the mapping for the current price object.
        if (KEY_ENTRY.equals(entryStr)) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                String priceObject = (String)this.getModel().getValue(PRICE_OBJECT);
                this.setDestSrcPriceByCostPrice(priceObject, row.getRowIndex(), null);
            }
        }
    }
}
