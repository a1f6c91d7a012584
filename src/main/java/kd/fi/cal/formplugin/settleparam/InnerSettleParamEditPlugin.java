/*
 * Maintains inner-settlement parameters: a supplier-side rule grid, a demand-side rule grid, and a
 * filter grid over cal_costrecord_subentity fields. Each click, property change and closed
 * callback is checked against both ISettleParamField descriptors, and the descriptor that owns the
 * event key decides the fields touched, so the same methods serve both grids. Choosing a dimension
 * opens a column tree selector, and choosing a constant or condition opens a base data list, a
 * condition editor or an input page. Each of these results returns through closedCallBack into the
 * grid's current row. On load, copy or import the "datainfo" rows are split into the two grids,
 * and on save the filter grid text is stored in billfilterstr_tag and restored after binding.
 */
package kd.fi.cal.formplugin.settleparam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.settlefield.DemandParamField;
import kd.fi.cal.common.helper.settlefield.ISettleParamField;
import kd.fi.cal.common.helper.settlefield.SupplierParamField;
import kd.fi.cal.formplugin.settleparam.helper.InputConstsHelper;
import kd.fi.cal.formplugin.settleparam.helper.InvokeServiceHelper;
import kd.fi.cal.formplugin.settleparam.inputconst.InputConditonValConstsHandler;
import kd.fi.cal.formplugin.settleparam.strategy.CalCostRecordStrategy;
import kd.fi.cal.formplugin.settleparam.utils.FilterGridUtils;
import kd.fi.cal.formplugin.settleparam.utils.FormLang;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;
import kd.mpscmm.mscommon.writeoff.common.helper.MetaHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 内部结算参数设置
 *
 */
public class InnerSettleParamEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IBillPlugin {

    /**
     * Key of the filter grid control; its conditions are always built over
     * cal_costrecord_subentity fields.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String OWNER_TYPE = "ownertype";
    /**
     * Dimension key that marks the owner dimension; such rows pick constants from the base data
     * named by the row's owner type, not from the field's own input page.
     */
    private static final String OWNER = "entry.owner";

    /**
     * Key looked up in cal_dbparam by getOrgFunction to decide what org function is passed to org
     * pickers.
     */
    private static final String ORG_FUNCTION_PARAM = "inner_settle_bizorg";

    /**
     * Supplier and demand descriptors; every event dispatch loops over this array, so each handler
     * acts for whichever grid owns the event key.
     */
    private static final ISettleParamField[] paramFields = new ISettleParamField[]
            {
                    SupplierParamField.getInstance(),
                    DemandParamField.getInstance()
            };

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid is emptied before its entity is set, so no earlier condition survives; the
        // saved text is applied later in afterBindData.
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTERGRIDAP);
        //先清空数据实体
        filterGrid.SetValue(new FilterCondition());
        filterGrid.setEntityNumber("cal_costrecord_subentity");
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Both profit center fields share beforeF7Select, which excludes the value already chosen
        // in the other field.
        addF7Listener("profitcenter","cpprofitcenter");
        // Each grid listens for clicks on its dimension name text and its constant description
        // text, the two fields that open selection pages.
        for (ISettleParamField settleParamField : paramFields) {
            addClickListeners(settleParamField.targetFieldName(),
                    settleParamField.constantsDescKey());
        }
    }

    private void addF7Listener(String ... keys){
        for (String key : keys) {
            // Keys whose control is not on the form are skipped.
            BasedataEdit control = this.getControl(key);
            if(control != null){
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 控件的点击事件响应
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The clicked key is matched against both descriptors; the dimension name opens the column
        // selector, and the constant description opens the constant or condition page.
        for (ISettleParamField settleParamField : paramFields) {
            if(key.equals(settleParamField.targetFieldName())){
                this.clickTagFieldNameText(settleParamField);
            }else if(key.equals(settleParamField.constantsDescKey())){
                this.clickConstantsText(settleParamField);
            }
        }
    }

    /**
     * 窗口关闭回调方法
     *
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Constant and condition pages are opened with prefixed callback ids, so their results are
        // matched by the id held in the InputConstsResult; other callbacks keep the raw action id.
        InputConstsResult inputConstsResult = InputConstsHelper.getInputConstsResult(e);
        if(inputConstsResult != null){
            actionId = inputConstsResult.getCloseCallBackId();
        }
        for (ISettleParamField settleParamField : paramFields) {
            // The dimension selector returns a JSON array string; constants are written only when
            // the helper built a result whose id equals this descriptor's constants callback.
            if(actionId.equals(settleParamField.tagFieldNameCB())){
                this.tagFieldNameCloseCallBack((String)e.getReturnData(), settleParamField);
            }else if (inputConstsResult != null){
                if(actionId.equals(settleParamField.constantsCB()))
                    this.setConstValue(inputConstsResult.getConstsDes(), inputConstsResult.getConsts(), settleParamField);
            }
        }
    }

    /**
     * 属性值改变事件监听
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any edit marks the data changed, because dealRuleData clears the flag after filling the
        // grids.
        this.getModel().setDataChanged(true);
        String key = e.getProperty().getName();
        // Only the first change set entry is read, so every handler acts on a single row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        for (ISettleParamField settleParamField : paramFields) {
            if(key.equals(settleParamField.targetFieldName())) {
                this.targetFieldNameChanged(settleParamField,rowIndex);
            }else if(key.equals(settleParamField.constantsDescKey())){
                this.constantChanged(settleParamField,rowIndex);
            }else if(key.equals(settleParamField.valueType())){
                this.valueTypeChanged(settleParamField,rowIndex);
            }else if(key.equals(settleParamField.targetFieldKey())){
                this.targetFieldKeyChanged(settleParamField,rowIndex);
            }else if(key.equals(settleParamField.ownerType())){
                this.ownerTypeChanged(settleParamField,rowIndex);
            }
        }
    }

    /**
     * 操作执行前处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only save is intercepted; other operations pass through unchanged.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("save".equals(key)) {
            this.beforeSave();
        }
    }

    /**
     * 保存前的动作
     */
    private void beforeSave(){
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        // The filter grid is not held in a model field, so its text is copied into
        // billfilterstr_tag before saving; setFilterGridFromText reads it back.
        String filterString = FilterGridUtils.getFilterTextByControl(filterGrid);
        this.getModel().setValue("billfilterstr_tag", filterString);
    }

    /**
     * F7 列表控件过滤
     *
     * @param evt 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // When no filter is built, the list keeps its default filtering.
        QFilter filter = this.buildF7SelectFilter(evt);
        if(filter != null){
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copy, load and import all rebuild the two grids from the datainfo rows.
        this.dealRuleData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        this.dealRuleData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setFilterGridFromText();
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        this.dealRuleData();
    }

    private void setFilterGridFromText() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        // The control type must be set before a saved value can be applied; blank text leaves the
        // grid empty, and the control is then refreshed.
        FilterGridUtils.setFilterControlType(filterGrid, "cal_costrecord_subentity");
        String billfilterstr = (String)this.getModel().getDataEntity().get("billfilterstr_tag");
        if(StringUtils.isNotBlank(billfilterstr)){
            FilterGridUtils.setFilterControlValue(filterGrid, billfilterstr);
        }
        this.getView().updateView(FILTERGRIDAP);
    }

    /**
     * 构建F7控件的过滤条件
     *
     * @param evt 事件
     */
    protected QFilter buildF7SelectFilter(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        IDataModel model = this.getModel();
        // Starts from the profit centers usable by the current request's org; the set is changed
        // in place before it becomes the filter.
        Set<Long> ids = InvokeServiceHelper.getUsableProfitCenterByOrg(RequestContext.get().getOrgId());
        switch (key) {
            case "profitcenter":
                // 若选择了利润中心（需求），则利润中心（供应）弹出的列表中排除刚刚选择值
                DynamicObject demandPc = (DynamicObject)model.getValue("cpprofitcenter");
                // An empty other field gives 0 from getPkValue, so no chosen id is removed; e.g.
                // if supply holds id 1001, the demand list omits 1001.
                ids.remove(this.getPkValue(demandPc));
                break;
            case "cpprofitcenter":
                // 若选择了利润中心（供应），则利润中心（需求）弹出的列表中排除刚刚选择值
                DynamicObject supplyPc = (DynamicObject)model.getValue("profitcenter");
                ids.remove(this.getPkValue(supplyPc));
                break;
            default:
                break;
        }
        // The result is an id-in filter over the ids that remain.
        return new QFilter("id", "in", ids);
    }

    /**
     * 选择归集维度
     * @param settleParamField 供应、需求分录实体标识
     */
    private void clickTagFieldNameText(ISettleParamField settleParamField){
        DynamicObjectCollection entries = this.getModel().getEntryEntity(settleParamField.entryKey());
        // Collects the last segment of each dimension already chosen in this grid, e.g.
        // "entry.owner" gives "owner", so that those columns can be left out of the selector.
        Set<String> names = new HashSet<>(16);
        if(entries != null){
            for (DynamicObject entry : entries) {
                String dimKey = entry.getString(settleParamField.targetFieldKey());
                if(StringUtils.isNotEmpty(dimKey)) {
                    names.add(this.getLastKey(dimKey));
                }
            }
        }
        // buildIncludeFields keeps the seven fixed dimension names minus the chosen ones; both
        // sets go to CalCostRecordStrategy, and the picked column returns through the descriptor's
        // tag field name callback.
        this.showSelectColsPage("cal_costrecord_subentity",
                new CalCostRecordStrategy(names,buildIncludeFields(names)),
                FormLang.plsSelectTagFieldName(),
                new CloseCallBack(this,settleParamField.tagFieldNameCB()));
    }

    /**
     * 常量文本点击事件
     *
     * @param settleParamField 供应或需求分录实体标识
     */
    private void clickConstantsText(ISettleParamField settleParamField){
        // Acts on the grid's current row; value type "e" opens a constant page, "c" opens a
        // condition page, and any other value does nothing.
        int index = this.getModel().getEntryCurrentRowIndex(settleParamField.entryKey());
        String valueType = (String) this.getModel().getValue(settleParamField.valueType(), index);
        switch (valueType){
            case "e":
                this.showConsts(settleParamField,index);
                break;
            case "c":
                this.showCondtion(settleParamField,index);
                break;
            default:
                break;
        }
    }

    /**
     * 显示常量回填页
     *
     * @param settleParamField 供应或需求分录实体标识
     * @param index 当前行索引
     */
    private void showConsts(ISettleParamField settleParamField,int index) {
        String tagFieldKey = (String) this.getModel().getValue(settleParamField.targetFieldKey(), index);
        // A dimension must be chosen first, because the page opened depends on it.
        if (StringUtils.isEmpty(tagFieldKey)) {
            this.getView().showTipNotification(FormLang.plsSelectTagFieldName());
            return;
        }
        // The previous value is read from the "_tag" copy of the constants field, which holds it
        // untruncated.
        String srcValue = (String) getModel().getValue(settleParamField.constantsKey() + "_tag", index);
        // For the owner dimension, the row's owner type names the base data to list; otherwise the
        // property is looked up on cal_costrecord_subentity by the key's last segment.
        if (OWNER.equals(tagFieldKey)) {
            openItemClassPropSelectForm((String) getModel().getValue(settleParamField.ownerType(), index), settleParamField.constantsCB(),srcValue, true);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
            IDataEntityProperty prop = entityType.findProperty(this.getLastKey(tagFieldKey));
            InputConstsHelper.showInputConsts(this, this.getView(), prop, settleParamField.constantsCB(),srcValue);
        }
    }

    /**
     * 显示条件回填页
     *
     * @param settleParamField 供应或需求分录实体标识
     * @param index 当前行索引
     */
    private void showCondtion(ISettleParamField settleParamField,int index) {
        String tagFieldKey = (String) this.getModel().getValue(settleParamField.targetFieldKey(), index);
        if (StringUtils.isEmpty(tagFieldKey)) {
            this.getView().showTipNotification(FormLang.plsSelectTagFieldName());
            return;
        }
        // For conditions the stored value is a serialized condition set, passed on as the starting
        // formula.
        String formula = (String) getModel().getValue(settleParamField.constantsKey() + "_tag", index);
        if (OWNER.equals(tagFieldKey)) {
            openItemClassPropSelectForm((String) getModel().getValue(settleParamField.ownerType(), index), settleParamField.constantsCB(),formula, false);
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
            IDataEntityProperty prop = entityType.findProperty(DynamicObjectUtil.getLastKey(tagFieldKey));
            InputConstsHelper.showConditionVal(this, this.getView(), prop, settleParamField.constantsCB(),formula);
        }
    }

    /**
     * 归集属性名称回调方法
     *
     * @param returnData 返回值
     * @param settleParamField 供应或需求分录实体标识
     */
    private void tagFieldNameCloseCallBack(String returnData, ISettleParamField settleParamField){
        IDataModel model = this.getModel();
        if (StringUtils.isNotEmpty(returnData)) {
            // Only the first selected column is used; a missing or empty array changes nothing.
            JSONArray array = JSON.parseArray(returnData);
            if (array == null || array.isEmpty())
                return;
            JSONObject jsonObject = array.getJSONObject(0);
            int index = model.getEntryCurrentRowIndex(settleParamField.entryKey());
            String targetKey = jsonObject.getString("id");
            // The selection's id becomes the dimension key and its text becomes the display name
            // on the current row.
            model.setValue(settleParamField.targetFieldKey(), targetKey, index);
            model.setValue(settleParamField.targetFieldName(), jsonObject.getString("text"), index);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
            IDataEntityProperty property = mainEntityType.findProperty(DynamicObjectUtil.getLastKey(targetKey));
            String valueType = settleParamField.valueType();
            // Only base data and combo fields support conditions, so any other field forces value
            // type "e" and locks it; a property that is not found counts as neither.
            if (property instanceof BasedataProp || property instanceof ComboProp) {
                this.getView().setEnable(Boolean.TRUE, index, new String[]{valueType});
            } else {
                model.setValue(valueType, "e", index);
                this.getView().setEnable(Boolean.FALSE, index, new String[]{valueType});
            }
        }
    }

    /**
     * 回写常量值
     * @param constsDesc 常量描述
     * @param consts 常量值
     * @param settleParamField 供应或需求分录实体标识
     */
    private void setConstValue(String constsDesc,String consts,ISettleParamField settleParamField){
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex(settleParamField.entryKey());
        // Description and value are cut to fit 100 characters for display while the tag field
        // keeps the whole value; e.g. a 150-character value shows as its first 96 characters plus
        // "...".
        model.setValue(settleParamField.constantsDescKey(), cutStr(constsDesc,100), rowIndex);
        model.setValue(settleParamField.constantsKey(), cutStr(consts,100), rowIndex);
        model.setValue(settleParamField.constantsTagKey(), consts, rowIndex);
    }

    /**
     * Splits the datainfo rows by column type: "sup" rows go to the supplier grid and "dem" rows
     * to the demand grid, and rows of any other type are skipped. The changed flag is then
     * cleared, so the filling itself does not count as an edit.
     */
    private void dealRuleData(){
        DynamicObjectCollection entryList = this.getModel().getEntryEntity("datainfo");
        List<DynamicObject> suppliers = new ArrayList<>(16);
        List<DynamicObject> demands = new ArrayList<>(16);
        for (DynamicObject entry : entryList) {
            String columnType = entry.getString("columntype");
            if("sup".equals(columnType)){
                suppliers.add(entry);
            }else if("dem".equals(columnType)){
                demands.add(entry);
            }
        }
        this.initRuleData(suppliers, SupplierParamField.getInstance());
        this.initRuleData(demands, DemandParamField.getInstance());
        this.getModel().setDataChanged(false);
    }

    /**
     * Appends one grid row per stored row, numbering seq from 1 in input order and copying the
     * key, name, value type, constants, tag, description and owner type into the descriptor's
     * fields.
     */
    private void initRuleData(List<DynamicObject> entries,ISettleParamField settleParamField){
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(settleParamField.entryKey());
        for (int i =0; i<entries.size(); i++) {
            DynamicObject dataInfo = entries.get(i);
            DynamicObject entryInfo = entryList.addNew();
            entryInfo.set("seq", i + 1);
            String targetKey = dataInfo.getString("targetfieldkey");
            entryInfo.set(settleParamField.targetFieldKey(), targetKey);
            entryInfo.set(settleParamField.targetFieldName(), dataInfo.getString("targetfieldname"));
            entryInfo.set(settleParamField.valueType(), dataInfo.getString("valuetype"));
            entryInfo.set(settleParamField.constantsKey(), dataInfo.getString("constants"));
            entryInfo.set(settleParamField.constantsTagKey(), dataInfo.getString("constants_tag"));
            entryInfo.set(settleParamField.constantsDescKey(), dataInfo.getString("constantsdesc"));
            entryInfo.set(settleParamField.ownerType(), dataInfo.getString(OWNER_TYPE));
            IDataEntityProperty property = mainEntityType.findProperty(DynamicObjectUtil.getLastKey(targetKey));
            // Value type stays editable only for base data or combo dimensions, the same rule
            // tagFieldNameCloseCallBack applies.
            boolean canCondtion = property instanceof BasedataProp || property instanceof ComboProp;
            this.getView().setEnable(canCondtion,i,new String[]{settleParamField.valueType()});
        }
    }

    /* 参数设置表格相关事件开始 */

    /**
     * 归集属性名称监听方法
     */
    private void targetFieldNameChanged(ISettleParamField settleParamField,int rowIndex){
        IDataModel model = this.getModel();
        // Read without a row index, so the value comes from the grid's current row.
        String value = (String) model.getValue(settleParamField.targetFieldName());
        if(StringUtils.isEmpty(value)){
            // Clearing the name also clears the key, and any name change resets the constant
            // description.
            model.setValue(settleParamField.targetFieldKey(),null,rowIndex);
        }
        // If this change is raised back through propertyChanged, constantChanged then clears the
        // constant value and its tag as well.
        model.setValue(settleParamField.constantsDescKey(),null,rowIndex);
    }

    /**
     * 归集属性值监听方法
     */
    private void targetFieldKeyChanged(ISettleParamField settleParamField,int rowIndex){
        IDataModel model = this.getModel();
        String value = (String) model.getValue(settleParamField.targetFieldKey(), rowIndex);
        // The owner type column is editable only while the key holds the owner dimension.
        this.getView().setEnable(OWNER.equals(value),rowIndex,new String[]{settleParamField.ownerType()});
    }

    /**
     * 货主类型监听方法
     */
    private void ownerTypeChanged(ISettleParamField settleParamField,int rowIndex){
        IDataModel model = this.getModel();
        // A new owner type points at different base data, so earlier constants and their
        // description are cleared.
        model.setValue(settleParamField.constantsKey(), null,rowIndex);
        model.setValue(settleParamField.constantsDescKey(), null,rowIndex);
    }

    /**
     * 赋值方式类型监听方法
     */
    private void valueTypeChanged(ISettleParamField settleParamField,int rowIndex){
        // Switching between constant and condition voids the previous value, which is cleared
        // through its description.
        this.getModel().setValue(settleParamField.constantsDescKey(), null, rowIndex);
    }

    /**
     * 常量描述监听方法
     */
    private void constantChanged(ISettleParamField settleParamField,int rowIndex){
        // The description drives the value: any change to the text drops the stored value and its
        // untruncated copy.
        this.getModel().setValue(settleParamField.constantsKey(), null, rowIndex);
        this.getModel().setValue(settleParamField.constantsTagKey(), null, rowIndex);
    }
    /* 参数设置表格相关事件结束 */

    private Set<String> buildIncludeFields(Set<String> excludeFields){
        // Fixed candidate dimensions; names passed in are removed, e.g. {"owner","warehouse"}
        // leaves five.
        Set<String> includeFields = new HashSet<>(16);
        includeFields.add("storageorgunit");
        includeFields.add("adminorg");
        includeFields.add("owner");
        includeFields.add("warehouse");
        includeFields.add("location");
        includeFields.add("ecostcenter");
        includeFields.add("materialnum");
        includeFields.removeAll(excludeFields);
        return includeFields;
    }

    /**
     * 打开基类维度选择页面
     * @param entityNumber 基类标识
     * @param actionId 回调方法标识
     */
    private void openItemClassPropSelectForm(String entityNumber, String actionId,String srcValue, boolean isConst) {
        // Without an owner type there is no base data to list, so a tip is shown instead.
        if (StringUtils.isEmpty(entityNumber)) {
            this.getView().showTipNotification(FormLang.plsSelectOwnerType());
            return;
        }
        IFormView view = this.getView();
        String orgFunction = this.getOrgFunction();
        // Constants open a modal list of the base data, and conditions open the condition editor
        // seeded with srcValue.
        FormShowParameter formShowParameter = isConst ? buildItemClassPropConstForm(entityNumber,orgFunction, actionId) : buildItemClassPropCondtionForm(entityNumber,orgFunction, srcValue, actionId);
        view.showForm(formShowParameter);
    }

    private String getOrgFunction(){
        // Defaults to "10"; when the inner_settle_bizorg parameter exists and is true, the result
        // is null, and that value is what org pickers receive.
        String orgFunction = "10";
        DynamicObject orgFuncParam = BusinessDataServiceHelper.loadSingleFromCache("cal_dbparam", "value", new QFilter[]{new QFilter("key", "=", ORG_FUNCTION_PARAM)});
        if(orgFuncParam != null && orgFuncParam.getBoolean("value")){
            orgFunction = null;
        }
        return orgFunction;
    }

    /**
     * 构建常量回填页面
     *
     * @param entityNumber 基类标识
     * @param actionId 回调方法标识
     */
    private FormShowParameter buildItemClassPropConstForm(String entityNumber, String orgFunc,String actionId) {
        ListShowParameter formShowParam = ShowFormHelper.createShowListForm(entityNumber, false);
        // The callback id is prefixed, so closedCallBack recognises the result only through
        // InputConstsHelper.
        String callBack = "selectF7CB_" + actionId;
        formShowParam.setCloseCallBack(new CloseCallBack(this, callBack));
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        // 列表过滤条件只加上状态和可用
        List<QFilter> filters = formShowParam.getListFilterParameter().getQFilters();
        // The list shows only records whose status is "C" and whose enable is "1".
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        if ("bos_org".equals(entityNumber)) {
            // 基类为组织时，传入组织职能
            formShowParam.setCustomParam("initOrgFuncId", orgFunc);
        }
        return formShowParam;
    }

    /**
     * 构建条件回填页面
     *
     * @param entityNumber 基类标识
     * @param srcValue 原数据
     * @param actionId 回调方法标识
     */
    private FormShowParameter buildItemClassPropCondtionForm(String entityNumber, String orgFunc,String srcValue, String actionId) {
        // A blank or unparsable source value is replaced by an empty serialized condition set; the
        // parse result is discarded and only tests the text.
        if(StringUtils.isBlank(srcValue)){
            srcValue = SerializationUtils.toJsonString(new CRValByConditions());
        }else{
            // 原数据无法解析时使用空条件
            try{
                SerializationUtils.fromJsonString(srcValue, CRValByConditions.class);
            }catch (Exception e){
                srcValue = SerializationUtils.toJsonString(new CRValByConditions());
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ism_valbycondition");
        showParameter.setAppId("cal");
        showParameter.getCustomParams().put("crvalbyconditions", srcValue);
        showParameter.getCustomParams().put("entitynumber", "cal_costrecord_subentity");
        showParameter.getCustomParams().put("baseentityid", entityNumber);
        if ("bos_org".equals(entityNumber)) {
            // 基类为组织时，传入组织职能
            showParameter.getCustomParams().put("initOrgFuncId", orgFunc);
        }
        // The supported function types go to the editor as custom params, along with the entity
        // and base data ids.
        showParameter.getCustomParams().put("functiontypes", InputConditonValConstsHandler.getSupportFuncitonXmlStr());
        String callBack = "conditionValCB_" + actionId;
        showParameter.setCloseCallBack(new CloseCallBack(this, callBack));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * 显示业务数据字段选择页面
     * @param entityName 业务数据实体
     * @param strategy 字段取舍策略
     * @param pagename 字段选择页名称
     * @param callBack 回调方法
     */
    private void showSelectColsPage(String entityName, IColsSelectStrategy strategy,String pagename, CloseCallBack callBack) {
        // Builds a JSON tree of the entity's columns filtered by the strategy, then opens the
        // common column tree page modally with it.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        MetaHelper metaHelper = new MetaHelper(strategy,mainEntityType);
        String colsJosnTree = metaHelper.buildTree2JSON(new PropertyDataType[0]);
        SelectParams params = new SelectParams();
        params.setJsonTree(colsJosnTree);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscommon_colstree_select");
        showParameter.setCaption(pagename);
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Null maps to 0, so callers can pass the result straight to Set.remove.
     */
    private Long getPkValue(DynamicObject obj){
        if(obj == null)
            return 0L;
        return obj.getLong("id");
    }

    /**
     * Returns the text after the last dot, e.g. "entry.owner" gives "owner"; empty or dotless keys
     * come back unchanged.
     */
    private String getLastKey(String key){
        if(StringUtils.isEmpty(key))
            return key;
        String[] splitKey = key.split("\\.");
        if(splitKey.length >1){
            return splitKey[splitKey.length -1];
        }
        return key;
    }
    /**
     * Strings of size or more characters are cut to size-4 characters plus "...", e.g. exactly 100
     * characters with size 100 become 96 plus "..."; shorter strings and null pass through.
     */
    private String cutStr(String message,int size){
        if(message != null && message.length() >= size){
            message = message.substring(0,size-4) + "...";
        }
        return message;
    }

}
