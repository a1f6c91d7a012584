/*
 * Backs a settings dialog that edits two values of the shared cost setting object returned by
 * CommonSettingHelper.getSettingObj(): the estimate allocation standards and the expense bill
 * type. The allocation standards are a comma-separated multi-select whose options are the amount
 * and quantity fields of the cal_costdetail entity. New data is filled from the setting object,
 * and the options are rebuilt after binding. Unchecking the standard used as the automatic
 * estimate standard is blocked at postback. Saving is refused while cost estimate bills still
 * reference an unchecked standard; otherwise the setting is saved, TRUE goes back to the parent
 * and the dialog closes.
 */
package kd.fi.cal.formplugin.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

public class CalCostEstimateSettingPlugin extends AbstractFormPlugin {
    /**
     * Button keys registered in registerListener and dispatched in click.
     */
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_CLOSE = "btn_close";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initExpenseStandard();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initModel(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click is never called for the save and close buttons.
        this.addClickListeners(BTN_SAVE, BTN_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (BTN_SAVE.equals(key)) {
            this.saveSettings();

        } else if (BTN_CLOSE.equals(key)) {
            this.getView().close();
        }
    }


    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        // Only postbacks of the esstandards combo are checked; every other field posts back
        // unchanged.
        if (source instanceof ComboEdit && "esstandards".equals(((ComboEdit) source).getKey())) {
            this.esStandardsPostBack(e);
        }
    }

    protected void saveSettings() {
        IDataModel model = this.getModel();
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        String newEsstandard = model.getValue("esstandards").toString();
        String oldEsstandard = setting.getString("esstandards");
        //如果勾选项有变化，校验已勾选相关分摊标准的暂估单是否已经被删除了。
        if (StringUtils.isNotBlank(oldEsstandard)) {
            String[] oldEsstandards = oldEsstandard.split(",");
            List<String> newEsstandardList = Arrays.asList(newEsstandard.split(","));
            // Starts from an always-false filter, so OR-ing in only the unchecked standards leaves
            // a query that matches nothing when none were removed. Example: stored "a,b,c" and new
            // "a,c" gives 1<>1 OR estimatestandard = b.
            QFilter esstandardFilter = QFilter.of("1<>1");
            for (String old : oldEsstandards) {
                if (!StringUtils.isBlank(old) && !newEsstandardList.contains(old)) {
                    esstandardFilter.or("expenseentity.estimatestandard", "=", old);
                }
            }
                DynamicObjectCollection esstandardCol = QueryServiceHelper.query("cal_costestimatebill", "expenseentity.estimatestandard", new QFilter[]{esstandardFilter}, null);
                if (esstandardCol.size() > 0) {
                    // A second, unfiltered query groups all estimate bill lines by standard,
                    // giving one row per distinct standard in use. Every used standard that is
                    // missing from the new selection is then reported, not only the ones just
                    // unchecked.
                    DataSet dataSet = QueryServiceHelper.queryDataSet(CalSettingPlugin.class.getName(), "cal_costestimatebill", "expenseentity.estimatestandard as estimatestandard", null, null);
                    String[] groupByArrs = new String[]{"estimatestandard"};
                    dataSet = dataSet.groupBy(groupByArrs).finish();
                    List<String> allBillList = new ArrayList(16);
                    while (dataSet.hasNext()) {
                        String val = dataSet.next().getString("estimatestandard");
                        allBillList.add(val);
                    }
                    List<String> loserList = new ArrayList<>();
                    MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
                    for (String s : allBillList) {
                        if (!newEsstandardList.contains(s)) {
                            // The stored value is a cal_costdetail field name, so its display name
                            // is looked up there to show the user.
                            String loser = entitytype.getProperty(s).getDisplayName().toString();
                            loserList.add(loser);
                        }
                    }
                    if (!loserList.isEmpty()) {
                        String content = String.format(ResManager.loadKDString("分摊标准取消的勾选项仍在使用，请保留：%1$s。",
                                "CalCostEstimateSettingPlugin_5", "fi-cal-formplugin", new Object[0]), loserList.toString());
                        // Throwing here leaves the setting unsaved and the dialog open.
                        throw new KDBizException(content);
                    }
                }

        }

        // Written only after the check passes; the TRUE returned to the parent signals a
        // successful save.
        setting.set("esstandards", model.getValue("esstandards"));
        setting.set("expensebilltype", model.getValue("expensebilltype"));
        SaveServiceHelper.save(new DynamicObject[]{setting});

        IFormView view = this.getView();
        view.returnDataToParent(Boolean.TRUE);
        view.close();
    }

    protected void initModel(EventObject e) {
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        FormDataModel model = (FormDataModel) e.getSource();
        model.setValue("esstandards", setting.get("esstandards"));
        model.setValue("expensebilltype", setting.get("expensebilltype"));
    }

    /**
     * 给 成本核算-费用暂估分摊标准勾选框 初始化数据
     */
    protected void initExpenseStandard() {
        // Each option's value is a field name and its caption is the field's display name. These
        // names are what esstandards stores comma-separated and what bill lines hold in
        // estimatestandard.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (!(pro instanceof AmountProp) && !(pro instanceof QtyProp)) {
                continue;
            }
            ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
            items.add(item);
        }
        // With no amount or quantity fields the combo keeps the items it already has.
        if (items.isEmpty()) {
            return;
        }
        ComboEdit co = (ComboEdit) this.getView().getControl("esstandards");
        co.setComboItems(items);
    }

    private void esStandardsPostBack(BeforeFieldPostBackEvent e) {
        String newDimension = (String) e.getValue();
        List<String> newEsstandardList = Arrays.asList(newDimension.split(","));

        DynamicObject setting = CommonSettingHelper.getSettingObj();
        String autoEsStandard = setting.getString("autoesstandard");
        // 1.判断用户勾选去掉的分摊标准是否包含在自动暂估分摊标准中，如果包含，给提示并阻止用户勾选去掉
        if (!StringUtils.isEmpty(autoEsStandard) && !newEsstandardList.contains(autoEsStandard)) {
            e.setCancel(true);
            this.getView().updateView("esstandards");

            String loserStr = ((IDataEntityProperty)
                    EntityMetadataCache.getDataEntityType("cal_costdetail").getProperties().get(autoEsStandard))
                    .getDisplayName().getLocaleValue();
            String content = String.format(
                    ResManager.loadKDString("“%1$s”已在自动暂估分摊标准中使用，无法取消，请先到“公共配置>自动暂估分摊标准”中取消“%1$s”。",
                            "CalCostEstimateSettingPlugin_2", "fi-cal-formplugin", new Object[]{}),
                    loserStr);
            this.getView().showTipNotification(content);
        }
    }
}
