/*
 * Keeps a comma-separated key field that always contains material, calrange and caldimension, and
 * lets the user edit a data-range filter in a modal filter form. The filter is stored twice: the
 * raw JSON goes in the companion "json_tag" field and a readable description goes in the visible
 * field. Clicking the visible field opens the cal_billfilter form with the stored JSON, or
 * NORMAL_FILTER if it is empty. closedCallBack then writes both fields back, matching the action
 * id to the field key set in click. The mulcalorg lookup is limited to the organisations returned
 * for the current user by the permission helper.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.common.helper.PermissionHelper;

public class CalRetroActiveAdjuRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Serialized FilterCondition with two filter rows. It is the fallback data-range filter
     * whenever the stored JSON is empty, both on new records and when the filter form is opened.
     */
    private static final String NORMAL_FILTER = "{\"filterRow\":[{\"id\":\"5E7137HAGPO7\",\"leftBracket\":\"\",\"compareType\":\"17\",\"fieldName\":\"bizentityobject.number\",\"rightBracket\":\"\",\"logic\":\"1\",\"value\":[{\"id\":\"5FZAHY3WUY+W\",\"value\":\"im_transdirbill\"},{\"id\":\"5FZAHY3WUYO4\",\"value\":\"im_transoutbill\"},{\"id\":\"5FZAHY3WUY+X\",\"value\":\"im_adjustbill\"},{\"id\":\"5FZAHY3WUYO5\",\"value\":\"im_locationtransfer\"},{\"id\":\"5FZAHY3WUY+Y\",\"value\":\"im_assembbill\"},{\"id\":\"5FZAHY3WUYO6\",\"value\":\"im_disassemblebill\"}],\"baseDataIds\":[{\"id\":\"5FZAHY3WUY+Z\",\"value\":\"im_transdirbill\"},{\"id\":\"5FZAHY3WUYO7\",\"value\":\"im_transoutbill\"},{\"id\":\"5FZAHY3WUY/+\",\"value\":\"im_adjustbill\"},{\"id\":\"5FZAHY3WUYO8\",\"value\":\"im_locationtransfer\"},{\"id\":\"5FZAHY3WUY//\",\"value\":\"im_assembbill\"},{\"id\":\"5FZAHY3WUYO9\",\"value\":\"im_disassemblebill\"}],\"lock\":false,\"isv\":\"\"},{\"id\":\"5E71JJWAIGO8\",\"leftBracket\":\"\",\"compareType\":\"17\",\"fieldName\":\"invscheme.number\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5FZAHY3WUY/0\",\"value\":\"211\"},{\"id\":\"5FZAHY3WUYO=\",\"value\":\"2111\"}],\"baseDataIds\":[{\"id\":\"5FZAHY3WUY/1\",\"value\":\"688857787480045568\"},{\"id\":\"5FZAHY3WUYOA\",\"value\":\"688859375443539968\"}],\"lock\":false,\"isv\":\"\"}],\"forList\":false}";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin with the mulcalorg basedata control so that beforeF7Select runs
        // before its lookup list opens.
        addF7Listener(this, "mulcalorg");
        // Clicking the filter text field reaches click(), which opens the filter form.
        this.addClickListeners(new String[]{"redataranfilter"});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String opKey = e.getProperty().getName();
        // Clearing the visible description also clears the stored JSON, so the next opening of the
        // filter form falls back to NORMAL_FILTER.
        if ("redataranfilter".equals(opKey)) {
            String filter = (String) this.getModel().getValue(opKey);
            if (StringUtils.isEmpty(filter)) {
                this.getModel().setValue("redataranfilterjson_tag", null);
            }
        } else if ("muladjustsumkey".equals(opKey)) {
            changedAdjustSumkeyCols();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        changedAdjustSumkeyCols();

        // 初始化默认条件
        String filterstr = (String) this.getModel().getValue("redataranfilterjson_tag");
        if (StringUtils.isEmpty(filterstr)) {
            filterstr = NORMAL_FILTER;
        }
        this.getModel().setValue("redataranfilterjson_tag", filterstr);
    }

    /**
     * 初始化调整汇总键默认值
     */
    private void changedAdjustSumkeyCols() {
        // The three required columns always end up in the field. For example, "lot,material"
        // becomes the set {material, calrange, caldimension, lot}. Duplicates collapse in the set,
        // and empty pieces from stray commas are skipped.
        String colsStr = (String) this.getModel().getValue("muladjustsumkey");
        if (StringUtils.isEmpty(colsStr)) {
            colsStr = "material,calrange,caldimension";
        }

        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        colsStrSet.add("material");
        colsStrSet.add("calrange");
        colsStrSet.add("caldimension");

        for (String col : colsStrs) {
            if (StringUtils.isEmpty(col)) {
                continue;
            }
            colsStrSet.add(col);
        }

        // The result ends with a trailing comma, and its column order follows HashSet iteration
        // rather than the input order.
        StringBuilder sb = new StringBuilder();
        for (String col : colsStrSet) {
            sb.append(col);
            sb.append(",");
        }

        this.getModel().setValue("muladjustsumkey", sb.toString());
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the field key passed to CloseCallBack in click. A null return, as when
        // the form closes without data, leaves both fields unchanged.
        String fieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        if ("redataranfilter".equals(fieldKey)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // An empty filter from the form clears both the description and the stored JSON
            // together, so they stay consistent.
            if (returnData == null || StringUtils.isEmpty((String) returnDataMap.get("filter"))) {
                this.getModel().setValue(fieldKey, "");
                this.getModel().setValue(fieldKey + "json_tag", "");
                return;
            }

            String filter = (String) returnDataMap.get("filter");
            // The JSON is wrapped in a CRCondition so that tranFormula can describe it against the
            // cal_costrecord_subentity metadata.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            CRCondition condition = new CRCondition();
            condition.setFilterCondition(filterCondition);
            String exprTran = tranFormula(condition, "cal_costrecord_subentity");
            exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;

            this.getModel().setValue(fieldKey, exprTran);
            this.getModel().setValue(fieldKey + "json_tag", filter);
        }
    }

    /**
     * Casts its argument to CRCondition, so any other CRFormula subtype fails here. It returns ""
     * when there is no condition or it has no rows. Otherwise it takes element 1 of the built
     * filter script as the description and joins the pieces with the localized conjunction. With a
     * single piece, that piece is returned unchanged.
     */
    private String tranFormula(CRFormula formulaObj, String entityNumber) {
        MainEntityType mainType = null;
        mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        if ((filterCondition != null) && (filterCondition.getFilterRow().size() > 0)) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList();
            if (StringUtils.isNotEmpty(scripts[1])) {
                descs.add(scripts[1]);
            }
            return String.join(
                    ResManager.loadKDString("且", "CalculateOutCostPlugin_27", "fi-calx-algox", new Object[0]), descs);
        }
        return "";
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            beforeF7Select4Calorg(e);
        }
    }

    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = UserServiceHelper.getCurrentUserId();
        // When the helper returns null, no filter is set and the lookup is not narrowed. Otherwise
        // only organisation ids in the list are shown.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_retroactive_adju_rule", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Keys without a control are skipped. Each control found is cast to BasedataEdit, so a key
     * naming any other control type would fail the cast.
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

    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();

        // Only the filter TextEdit opens the form; clicks on other controls just reach the
        // superclass handler.
        if ((source instanceof TextEdit) && "redataranfilter".equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_billfilter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 要关联的单据 可以与Formid一致
            String filterstr = (String) this.getModel().getValue(fieldKey + "json_tag");
            showParameter.getCustomParams().put("entityNumber", "cal_costrecord_subentity");
            if (StringUtils.isEmpty(filterstr)) {
                filterstr = NORMAL_FILTER;
            }
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            // Custom parameters pass the entity to filter on, the current filter JSON and a type
            // tag to the filter form.
            showParameter.getCustomParams().put("filtertype", "redataranfilter");

            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            this.getView().showForm(showParameter);
        }
    }
}
