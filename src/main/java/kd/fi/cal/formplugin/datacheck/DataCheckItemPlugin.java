/*
 * Drives the editing form for one data-check item: the user picks a check mode, a business object,
 * a filter condition and the fields to show in exception messages. Mode "A" writes a fixed custom
 * check class into the plugin field and shows the object, filter and message-field controls; mode
 * "B" hides those and shows the plugin field. Clicking the filter text opens a modal
 * "cal_condition" form, and its reply lands in closedCallBack. That reply is stored twice: the
 * condition JSON goes into the hidden tag field and its readable expression into the text field.
 * On bind the stored JSON is translated back into text, and whenever the business object changes
 * the filter is cleared and the message-field combo is rebuilt.
 */
package kd.fi.cal.formplugin.datacheck;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.EntityParseHelper;

public class DataCheckItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String CHECKMODE = "checkmode";
    private static final String BIZOBJECT = "bizobject";
    private static final String CUSTOMFILTERTEXT = "customfiltertext";
    /**
     * Holds the serialized CRCondition JSON; CUSTOMFILTERTEXT only holds its readable form, so the
     * tag is the value that keeps the condition.
     */
    private static final String CUSTOMFILTER_TAG = "customfilter_tag";
    private static final String PLUGIN = "plugin";
    private static final String EXPMSGFIELDS = "expmsgfields";

    /**
     * Written into the plugin field whenever the check mode becomes "A".
     */
    private static final String CUSTOMPLUGIN = "kd.fi.cal.business.datacheck.item.CustomDataCheck";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CUSTOMFILTERTEXT);
        // Only the business object F7 gets a listener, so that beforeF7Select can narrow which
        // objects may be chosen.
        addF7Listener(this, BIZOBJECT);
    }

    /**
     * Keys with no matching control on the view are skipped without error.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Combo items are set on the view, not saved with the data, so they have to be rebuilt on
        // every bind before the saved field choice can be shown.
        initExpMsgFields();

        // Guards the switch in setFieldsView, which would throw a NullPointerException on a null
        // mode.
        if (getModel().getValue(CHECKMODE) != null) {
            setFieldsView((String) getModel().getValue(CHECKMODE));
        }

        String conditionJson = (String) getModel().getValue(CUSTOMFILTER_TAG);
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The business object's "id" string is passed to tranFormula as the entity number used
            // to load its metadata.
            String exprTran = this.tranFormula(filterCondition, getModel().getDataEntity().getDynamicObject(BIZOBJECT).getString("id"));
            //长度不能过长
            exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;
            getModel().setValue(CUSTOMFILTERTEXT, exprTran);
            // Setting the display text during bind would otherwise mark a freshly loaded item as
            // modified.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 翻译表达式
     *
     * @param formulaObj
     * @param ENTITYNUMBER
     * @return
     */
    protected String tranFormula(CRFormula formulaObj, String ENTITYNUMBER) {
        MainEntityType mainType = null;
        mainType = (MainEntityType) MetadataServiceHelper.getDataEntityType(ENTITYNUMBER);
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>();
            if (StringUtils.isNotEmpty(scripts[1])) {
                descs.add(scripts[1]);
            }
            String tranExpr = String.join(ResManager.loadKDString(" 且 ", "BizGroupSettingPlugin_8", "scmc-im-cal",
                    new Object[0]), descs);
            return tranExpr;
        }
        return "";
    }

    /**
     * Only a click on the filter text is handled; it opens the condition dialog.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CUSTOMFILTERTEXT.equals(key)) {
            this.doFilterClick(evt);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Switching the mode drops the plugin, object and filter values so that nothing from the
        // other mode stays saved. Only mode "A" then gets the fixed custom class back.
        if(CHECKMODE.equals(key)) {
            getModel().setValue(PLUGIN, null);
            getModel().setValue(BIZOBJECT, null);
            getModel().setValue(CUSTOMFILTERTEXT, null);
            getModel().setValue(CUSTOMFILTER_TAG, null);

            if ("A".equals(getModel().getDataEntity().getString(CHECKMODE))) {
                getModel().setValue(PLUGIN, CUSTOMPLUGIN);
            }
            setFieldsView(getModel().getDataEntity().getString(CHECKMODE));
        } else if(BIZOBJECT.equals(key)) {
            getModel().setValue(CUSTOMFILTERTEXT,null);
            getModel().setValue(CUSTOMFILTER_TAG,null);
            getModel().setValue(EXPMSGFIELDS,null);
            initExpMsgFields();
        } else if(CUSTOMFILTERTEXT.equals(key)) {
            // The tag is cleared inside beginInit/endInit so that this change is not handled as a
            // further property change.
            getModel().beginInit();
            Object object = getModel().getValue(CUSTOMFILTERTEXT);
            // Blanking the text by hand also drops the stored condition, so an empty text never
            // leaves a hidden filter behind.
            if (null == object || object.equals("")){
                getModel().setValue(CUSTOMFILTER_TAG,null);
            }
            getModel().endInit();
        }
    }

    /**
     * Any mode other than "A" or "B" leaves the visibility unchanged.
     */
    private void setFieldsView(String CHECKMODE) {
        switch (CHECKMODE) {
            case "A":
                getView().setVisible(Boolean.TRUE, BIZOBJECT);
                getView().setVisible(Boolean.TRUE, CUSTOMFILTERTEXT);
                getView().setVisible(Boolean.TRUE, EXPMSGFIELDS);
                getView().setVisible(Boolean.FALSE, PLUGIN);
                break;
            case "B":
                getView().setVisible(Boolean.FALSE, BIZOBJECT);
                getView().setVisible(Boolean.FALSE, CUSTOMFILTERTEXT);
                getView().setVisible(Boolean.FALSE, EXPMSGFIELDS);
                getView().setVisible(Boolean.TRUE, PLUGIN);
                break;
        }
    }

    
    /**
     * The dialog gets the object's field tree, including its primary key, and the current
     * condition JSON as "formula", so it opens already filled in. The callback's action id
     * "customfiltertext" is the key closedCallBack matches on. If no business object is chosen, a
     * business exception is thrown instead of opening the dialog.
     */
    private void doFilterClick(EventObject evt) {
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue("bizobject");
        if (entityObject != null) {
            String entityObjectId = String.valueOf(entityObject.getPkValue());
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityObjectId);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
            parameter.setIncludePKField(true);
            TreeNode nodes = EntityParseHelper.buildBillTreeNodes(parameter);
            String nodesJson = SerializationUtils.toJsonString(nodes);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_condition");
            showParameter.setShowTitle(Boolean.FALSE);
            showParameter.getCustomParams().put("treenodes", nodesJson);
            showParameter.getCustomParams().put("entityNumber", entityObjectId);
            String conditionJson = (String)this.getModel().getValue("customfilter_tag");
            showParameter.getCustomParams().put("formula", conditionJson);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "customfiltertext"));
            this.getView().showForm(showParameter);
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择业务对象。", "DataCheckItemPlugin_0", "fi-cal-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // A null reply means the dialog closed without returning data, and both fields are kept. A
        // blank reply clears both fields. Otherwise the JSON and its expression text are stored as
        // they come, without the 500-character cap applied on bind.
        if (returnData != null && CUSTOMFILTERTEXT.equals(key)) {
            //为空，清空界面显示
            if (StringUtils.isBlank(returnData)) {
                getModel().setValue(CUSTOMFILTER_TAG, "");
                getModel().setValue(CUSTOMFILTERTEXT, "");
            } else {
                CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
                getModel().setValue(CUSTOMFILTER_TAG, returnData);
                getModel().setValue(CUSTOMFILTERTEXT, condition.getExprTran());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(BIZOBJECT.equals(key)) {
            // The picker list is filtered to the ids in the set returned by
            // CommonSettingHelper.getCheckObject.
            Set<String> checkObjectSet = CommonSettingHelper.getCheckObject();
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                    .setFilter(new QFilter("id", "in",checkObjectSet));
        }
    }

    /**
     * 业务对象梯案改变时，要清空
     */
    private void initExpMsgFields(){
        List<String> list = new ArrayList<>();
        ComboEdit co  = (ComboEdit) this.getView().getControl(EXPMSGFIELDS);
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue(BIZOBJECT);
        if(bizObject == null) {
            // With no business object, the combo's items are cleared instead of being left from an
            // earlier object.
            co.setComboItems(null);
            return;
        }
        List<ComboItem> items = getObjectComBo(list,bizObject);
        co.setComboItems(items);
    }
    /**
     * Loads the entity metadata by the business object's "number" and offers every field whose
     * alias is non-empty. Each item uses the field's display name as its caption and the field
     * name as its value.
     */
    private List<ComboItem> getObjectComBo(List<String> list,DynamicObject bizObject){
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
        List<ComboItem> items = new ArrayList<>(16);
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = entitytype.getFields().entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = iterator.next();
            IDataEntityProperty field = entry.getValue();
            if (field.getAlias() != null && !"".equals(field.getAlias())) {
                ComboItem item = new ComboItem(field.getDisplayName(), field.getName());
                items.add(item);
            }
        }
        return items;
    }
}
