/*
 * Drives the cost-accounting settings form, which always opens one fixed cal_setting record. After
 * binding, it fills the option lists of several multi-select fields from the metadata of the
 * balance, cost-record and cost-detail entities. It then repairs stored comma-joined values in
 * both the database and the page without marking the page dirty: unknown fields and costcenterorg
 * are dropped and profitcenter is appended. Later edits are checked: dimension and divide-basis
 * columns still in use elsewhere cannot be unchecked, an expense standard chosen as the automatic
 * one cannot be dropped, and group columns add or drop their linked storage and owner columns.
 */
package kd.fi.cal.formplugin.setting;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.LicenseCheckHelper;

public class CalSettingPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Linked-column tables for the group columns. Each *_RELATION array lists every column that
     * must also be selected once its key column is present; for example, location needs warehouse
     * and storageorgunit. Each *_REMOVE array lists the columns cleared when the key column is
     * unchecked.
     */
    private String[] STORAGE_ORG_RELATION = new String[]{"storageorgunit"};
    private String[] WAREHOUSE_RELATION = new String[]{"storageorgunit", "warehouse"};
    private String[] LOCATION_RELATION = new String[]{"storageorgunit", "warehouse", "location"};
    private String[] OWNER_RELATION = new String[]{"owner", "ownertype"};
    private String[] STORAGE_ORG_REMOVE = new String[]{"storageorgunit", "warehouse", "location"};
    private String[] WAREHOUSE_REMOVE = new String[]{"warehouse", "location"};
    private String[] LOCATION_REMOVE = new String[]{"location"};
    /**
     * Field key of the group-column multi-select; solveStorageAndOwnerInfo reads and writes it
     * through this name.
     */
    private String GROUP_COL = "calgroupcols";
    private static final String GROUPCOST_ENABLE = "groupcostenable";
    private static final String GROUPCOST_MODEL = "groupcostmodel";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter params = (BaseShowParameter) e.getSource();
        // Pins the form to the same fixed cal_setting id that the repair methods load, so the page
        // and those direct database edits always refer to one record.
        params.setPkId(683799445774680063L);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        // Fills the expense-standard options first, so that initAutoEsStandard can look up display
        // names for the standards already bound.
        initExpenseStandard();
        initAutoEsStandard();

        initDivideBasisControl();
        initCalDimensionControl();
        // 动态初始化 基础资料扩展字段至成本记录
        initCostRecordExtFields();

        // 从分组列中删除成本中心组织
        checkAndDelateCostCenterOrg();

        // caldimensioncols初始化时需要增加利润中心
        initProfitCenter();

        initCalGroupCols();

        // 初始化参与计算字段
        initCalculateInCostFilter();
        // 初始化费用化字段
        InitExpCostFilter();
        //群控成本初始化
        checkGroupLicenseSetVisible();
    }

    /**
     * 检查 可以参与计算 和 费用化 中数据是否 在数据实体中有对应的字段，如果没有，则删除对应的参与计算 和 费用化 中配置
     * 以解决核算设置中 selectvalue 中包含无效的字段值的问题。
     *
     * @param items 数据实体中cal_costrecord_subentity的属性
     */
    private void checkAndDelateInValid(List<String> items) {
        // The stored record is read instead of the page model, so the database copy is corrected
        // even when the page shows no value.
        DynamicObject calSetInfo = BusinessDataServiceHelper.loadSingle(683799445774680063L, EntityMetadataCache.getDataEntityType("cal_setting"));
        // 参与计算字段
        String calculateincostfilter = calSetInfo.getString("calculateincostfilter");
        // 费用化字段
        String expcostfilter = calSetInfo.getString("expcostfilter");

        if (StringUtils.isEmpty(calculateincostfilter) && StringUtils.isEmpty(expcostfilter)) {
            return;
        }
        // Only one of the two may be set; the other then has nothing to check.
        String[] split = calculateincostfilter == null ? new String[0] : calculateincostfilter.split(",");
        String[] split1 = expcostfilter == null ? new String[0] : expcostfilter.split(",");

        // Each flag turns true only if at least one entry is unknown, so a value made only of
        // valid fields is never rewritten.
        boolean contains_invalid_calculateincostfilter = false, contains_invalid_expcostfilter = false;
        StringBuilder sb_calculateInFilter = new StringBuilder(), sb_expcostFilter = new StringBuilder();
        sb_calculateInFilter.append(",");
        sb_expcostFilter.append(",");
        for (String str : split) {
            if (StringUtils.isEmpty(str)) {
                continue;
            }
            if (!items.contains(str)) {
                contains_invalid_calculateincostfilter = true;
            } else {
                sb_calculateInFilter.append(str).append(",");
            }
        }
        for (String str : split1) {
            if (StringUtils.isEmpty(str)) {
                continue;
            }
            if (!items.contains(str)) {
                contains_invalid_expcostfilter = true;
            } else {
                sb_expcostFilter.append(str).append(",");
            }
        }
        // 从值实体数据中删除无效字段
        if (contains_invalid_calculateincostfilter) {

            calSetInfo.set("calculateincostfilter", sb_calculateInFilter.toString());
            SaveServiceHelper.update(calSetInfo);
        }
        if (contains_invalid_expcostfilter) {
            calSetInfo.set("expcostfilter", sb_expcostFilter.toString());
            SaveServiceHelper.update(calSetInfo);
        }

        // 页面有值且包含无效字段时同步更新页面
        Object calculateInCostFilter_webpage = this.getModel().getValue("calculateincostfilter");
        if (calculateInCostFilter_webpage != null && contains_invalid_calculateincostfilter) {
            this.getModel().setValue("calculateincostfilter", sb_calculateInFilter.toString());
            // Clearing the changed flag keeps this automatic repair from counting as a user edit
            // of the page.
            this.getModel().setDataChanged(false);
        }

        Object expcostFilter_webpage = this.getModel().getValue("expcostfilter");
        if (expcostFilter_webpage != null && contains_invalid_expcostfilter) {
            this.getModel().setValue("expcostfilter", sb_expcostFilter.toString());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 初始化成本参与计算列的键值对
     */
    private void initCalculateInCostFilter() {
        List<String> list = new ArrayList<>();
        // The list is filled as a side effect with every selectable field name, and
        // checkAndDelateInValid then uses it as the set of valid values.
        List<ComboItem> items = getCostRecordComBo_calculateInCost_expcost(list);

        ComboEdit co = this.getView().getControl("calculateincostfilter");
        co.setComboItems(items);


        checkAndDelateInValid(list);
    }

    /**
     * Builds the same option list as initCalculateInCostFilter for the expensed-fields control,
     * then runs the same validity cleanup against it.
     */
    private void InitExpCostFilter() {

        List<String> list = new ArrayList<>();
        List<ComboItem> items = getCostRecordComBo_calculateInCost_expcost(list);
        ComboEdit co = this.getView().getControl("expcostfilter");
        co.setComboItems(items);

        checkAndDelateInValid(list);
    }

    // caldimensioncols初始化时需要增加利润中心
    private void initProfitCenter() {

        // Ensures the stored dimension columns always include profitcenter. Example:
        // ",lot,assist," is saved as ",lot,assist,profitcenter,".
        DynamicObject calSetInfo = BusinessDataServiceHelper.loadSingle(683799445774680063L, EntityMetadataCache.getDataEntityType("cal_setting"));
        String caldimensioncols = calSetInfo.getString("caldimensioncols");

        if (StringUtils.isEmpty(caldimensioncols)) {
            return;
        }
        String[] split = caldimensioncols.split(",");


        boolean contains = false;
        StringBuilder sb = new StringBuilder();
        sb.append(",");

        for (int i = 0; i < split.length; i++) {
            if (StringUtils.isEmpty(split[i])) {
                continue;
            }
            if ("profitcenter".equals(split[i])) {
                contains = true;
                // The loop stops at the first profitcenter; the partly built string is then
                // discarded, because it is used only when profitcenter was missing.
                break;
            }
            sb.append(split[i]).append(",");
        }
        // 如果不包含利润中心的值则更新到数据实体中
        if (!contains) {
            sb.append("profitcenter,");

            calSetInfo.set("caldimensioncols", sb.toString());
            SaveServiceHelper.update(calSetInfo);
        }

        // 页面有值且未包含利润中心时同步更新页面
        Object caldimensioncols_webpage = this.getModel().getValue("caldimensioncols");
        // The page is updated only when it already shows a value, so an empty page field stays
        // empty although the database copy was changed.
        if (caldimensioncols_webpage != null && !contains) {
            this.getModel().setValue("caldimensioncols", sb.toString());
            this.getModel().setDataChanged(false);
        }
    }


    /**
     * 检测并删除分组列中的成本中心组织
     */
    private void checkAndDelateCostCenterOrg() {
        // Removes costcenterorg from the stored group columns. Example:
        // ",calorg,costcenterorg,owner," becomes ",calorg,owner,". Every other entry keeps its
        // order.
        DynamicObject calSetInfo = BusinessDataServiceHelper.loadSingle(683799445774680063L, EntityMetadataCache.getDataEntityType("cal_setting"));
        String calgroupcols = calSetInfo.getString("calgroupcols");

        if (StringUtils.isEmpty(calgroupcols)) {
            return;
        }
        String[] split = calgroupcols.split(",");

        boolean containsCostCentorOrg = false;
        StringBuilder sb = new StringBuilder();
        sb.append(",");

        for (int i = 0; i < split.length; i++) {
            if (StringUtils.isEmpty(split[i])) {
                continue;
            }
            if ("costcenterorg".equals(split[i])) {
                containsCostCentorOrg = true;
            } else {
                sb.append(split[i]).append(",");
            }
        }
        // 如果包含成本中心组织则从数据实体中删除
        if (containsCostCentorOrg) {
            calSetInfo.set("calgroupcols", sb.toString());
            SaveServiceHelper.update(calSetInfo);
        }

        // 页面有值且包含成本中心组织时同步更新页面
        Object calgroupcols_webpage = this.getModel().getValue("calgroupcols");
        if (calgroupcols_webpage != null && containsCostCentorOrg) {
            this.getModel().setValue("calgroupcols", sb.toString());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 初始化群控成本控件，并设置初始时可编辑性
     */
    private void initGroupCostControl() {
        // The cast expects the checkbox value to be a non-null Boolean.
        boolean groupcostenable = (boolean) getModel().getValue(GROUPCOST_ENABLE);
        if (groupcostenable) {
            // 已存在对应类型的成本账簿时，成本模型不可修改
            Object groupcostmodel = getModel().getValue(GROUPCOST_MODEL);
            // The cost model is enabled first and then locked if either rule below matches. The
            // rules are: a cost account of type B exists and the model is C, or a cost account of
            // type D exists and the model is L.
            this.getView().setEnable(Boolean.TRUE, GROUPCOST_MODEL);
            QFilter accountcosttypeFilter = new QFilter("accountcosttype", "=", "B");
            if (QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{accountcosttypeFilter}) && groupcostmodel != null && "C".equals(groupcostmodel)) {
                this.getView().setEnable(Boolean.FALSE, GROUPCOST_MODEL);
            }
            accountcosttypeFilter = new QFilter("accountcosttype", "=", "D");
            if (QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{accountcosttypeFilter}) && groupcostmodel != null && "L".equals(groupcostmodel)) {
                this.getView().setEnable(Boolean.FALSE, GROUPCOST_MODEL);
            }
            // Once group costing is enabled on a bound record, the enable checkbox is locked so it
            // cannot be switched off.
            this.getView().setEnable(Boolean.FALSE, GROUPCOST_ENABLE);
        } else {
            this.getView().setEnable(Boolean.FALSE, GROUPCOST_MODEL);
        }
    }

    /**
     * 启用群控成本后不可再取消，并允许选择成本模型
     */
    private void groupEnableCostChanged() {
        // Runs on each change of the checkbox. Turning it on locks the checkbox at once and opens
        // the cost-model field; turning it off keeps the model field disabled.
        boolean groupcostenable = (boolean) getModel().getValue(GROUPCOST_ENABLE);
        if (groupcostenable) {
            this.getView().setEnable(Boolean.FALSE, GROUPCOST_ENABLE);
            this.getView().setEnable(Boolean.TRUE, GROUPCOST_MODEL);
        } else {
            this.getView().setEnable(Boolean.FALSE, GROUPCOST_MODEL);
        }
    }

    /**
     * 初始化分组列
     */
    private void initCalGroupCols() {
        List<String> list = new ArrayList<>();
        // Group columns use the same cost-record field options as the extension columns, so both
        // controls offer identical choices.
        List<ComboItem> items = getCostRecordComBo(list);

        ComboEdit co = this.getView().getControl("calgroupcols");
        co.setComboItems(items);
    }

    /**
     * 初始化 扩展维度至成本记录存储表
     */
    private void initCostRecordExtFields() {
        List<String> list = new ArrayList<>();
        List<ComboItem> items = getCostRecordComBo(list);

        ComboEdit co = this.getView().getControl("costrecordextcols");
        co.setComboItems(items);

    }

    /**
     * 初始化核算维度控件
     */
    private void initCalDimensionControl() {
        List<String> list = new ArrayList<>();
        // These names are only a sort preference: they are moved to the front of the options in
        // this order, and they do not limit the choices.
        list.add("assist");
        list.add("lot");
        List<ComboItem> items = getCalBalanceComBo(list);

        ComboEdit co = this.getView().getControl("caldimensioncols");
        co.setComboItems(items);
    }

    /**
     * 初始化划分依据控件
     */
    private void initDivideBasisControl() {
        List<String> list = new ArrayList<>();
        list.add("calorg");
        list.add("owner");
        list.add("storageorgunit");
        list.add("warehouse");
        list.add("location");

        // The names listed above come first, in the order calorg, owner, storageorgunit,
        // warehouse, location; all other balance fields follow in metadata order.
        List<ComboItem> items = getCalBalanceComBo(list);
        ComboEdit co = this.getView().getControl("dividebasiscols");
        co.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Sends each changed field to its handler. Fields not listed here are ignored.
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if ("caldimensioncols".equals(propertyName)) {
            // 核算维度取消勾选时校验是否已被使用
            doCalDimensionChanged(e);
        } else if ("esstandards".equals(propertyName)) {
            initAutoEsStandard();
        } else if ("calgroupcols".equals(propertyName)) {
            solveStorageAndOwnerInfo(e);
        } else if (GROUPCOST_ENABLE.equals(propertyName)) {
            groupEnableCostChanged();
        }
    }

    /**
     * 关联的列的处理
     *
     * @param e
     */
    private void solveStorageAndOwnerInfo(PropertyChangedArgs e) {
        //新分组列表
        Object groupCol = this.getModel().getValue(GROUP_COL);
        String groupColValue = groupCol == null ? "" : String.valueOf(groupCol);
        // With no group columns selected, the linked-column rules are skipped and the field is
        // left as it is.
        if (StringUtils.isEmpty(groupColValue)) {
            return;
        }
        // A set is used so that adding linked columns never creates duplicates.
        Set<String> groupChooseValueList = new HashSet<>(16);
        String[] split = groupColValue.split(",");
        for (String s : split) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            groupChooseValueList.add(s);
        }
        //本次删除的信息
        List<String> currentRemove = removeInfo(e);
        //本次新增的信息
        addStorageInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeStorageInfo(currentRemove, groupChooseValueList);
        }
        addOwnerInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeOwnerInfo(currentRemove, groupChooseValueList);
        }
        String chosenGroupCol = getGroupColJson(groupChooseValueList);
        // The rebuilt value has no leading or trailing comma, and its order follows the HashSet's
        // iteration order rather than the user's selection order.
        this.getModel().setValue(GROUP_COL, chosenGroupCol);
    }

    /**
     * 拼接分组方案
     *
     * @param groupChooseValueList
     * @return
     */
    private String getGroupColJson(Collection<String> groupChooseValueList) {
        // Joins the values with commas between them and no comma at the ends; for example, {owner,
        // ownertype} gives "owner,ownertype" in iteration order. An empty collection gives "".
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
     * 移除仓库信息
     *
     * @param currentRemove
     * @param groupChooseValueList
     */
    private void removeStorageInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        List<String> storage;
        // Storage org and its children are cleared only when no child column is still selected.
        // The warehouse and location rules below work the same way, so a column is cleared only
        // when nothing below it still needs it.
        if (currentRemove.contains("storageorgunit") && !groupChooseValueList.contains("warehouse") && !groupChooseValueList.contains("location")) {
            storage = Stream.of(STORAGE_ORG_REMOVE).collect(Collectors.toList());
            removeChoose(groupChooseValueList, storage);
        }
        if (currentRemove.contains("warehouse") && !groupChooseValueList.contains("location")) {
            List<String> warehouse = Stream.of(WAREHOUSE_REMOVE).collect(Collectors.toList());
            removeChoose(groupChooseValueList, warehouse);
        }
        if (currentRemove.contains("location")) {
            List<String> location = Stream.of(LOCATION_REMOVE).collect(Collectors.toList());
            removeChoose(groupChooseValueList, location);
        }
    }

    /**
     * 增加仓库信息
     *
     * @param groupChooseValueList
     */
    private void addStorageInfo(Set<String> groupChooseValueList) {
        // Each present column pulls in all columns above it. Example: selecting only location
        // yields storageorgunit, warehouse and location.
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        if (groupChooseValueList.contains("storageorgunit")) {
            List<String> storage = Stream.of(STORAGE_ORG_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, storage);
        }

        if (groupChooseValueList.contains("warehouse")) {
            List<String> warehouse = Stream.of(WAREHOUSE_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, warehouse);
        }

        if (groupChooseValueList.contains("location")) {
            List<String> location = Stream.of(LOCATION_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, location);
        }
    }

    /**
     * 增加所有人信息
     *
     * @param groupChooseValueList
     */
    private void addOwnerInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        // owner and ownertype always travel together: selecting either one selects both.
        if (groupChooseValueList.contains("owner") || groupChooseValueList.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            addChoose(groupChooseValueList, owner);
        }
    }

    /**
     * 移除所有人信息
     *
     * @param currentRemove
     * @param groupChooseValueList
     */
    private void removeOwnerInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (groupChooseValueList == null || groupChooseValueList.isEmpty()) {
            return;
        }
        // Unchecking either owner column clears both. Because addOwnerInfo already ran, the one
        // still selected was re-added and is removed again here.
        if (currentRemove.contains("owner") || currentRemove.contains("ownertype")) {
            List<String> owner = Stream.of(OWNER_RELATION).collect(Collectors.toList());
            removeChoose(groupChooseValueList, owner);
        }
    }

    /**
     * 增加关联关系的选中
     *
     * @param groupChooseValueList
     * @param waitAddColList
     */
    private void addChoose(Set<String> groupChooseValueList, List<String> waitAddColList) {
        if (waitAddColList == null || waitAddColList.isEmpty()) {
            return;
        }
        groupChooseValueList.addAll(waitAddColList);
    }

    /**
     * 移除关联关系的选中
     *
     * @param groupChooseValueList
     * @param waitDeleteColList
     */
    private void removeChoose(Set<String> groupChooseValueList, List<String> waitDeleteColList) {
        // This method does not guard against a null list, unlike addChoose.
        if (waitDeleteColList.isEmpty()) {
            return;
        }
        groupChooseValueList.removeAll(waitDeleteColList);
    }

    /**
     * 获取本次删除的信息
     *
     * @param e
     * @return
     */
    private List<String> removeInfo(PropertyChangedArgs e) {
        // Only the first change entry is read. If the old or new value is null, the method reports
        // that nothing was removed.
        ChangeData data = e.getChangeSet()[0];
        String oldvalue = (String) data.getOldValue();
        String newvalue = (String) data.getNewValue();
        if (oldvalue == null || newvalue == null) {
            return new ArrayList<>(1);
        }
        String[] oldValue = oldvalue.split(",");
        String[] newValue = newvalue.split(",");

        List<String> oldList = new ArrayList<String>(Arrays.asList(oldValue));
        List<String> newList = new ArrayList<String>(Arrays.asList(newValue));
        // The result is old minus new. Example: old ",a,b,c," and new ",a,c," split to
        // ["","a","b","c"] and ["","a","c"]; keeping the shared items in new and removing them
        // from old leaves ["b"].
        newList.retainAll(oldList);
        oldList.removeAll(newList);
        return oldList;
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        // 分摊标准对比
        Object source = e.getSource();
        // The expense-standard check runs first. Its control is a ComboEdit, so it may still reach
        // the MulComboEdit check below.
        if (source instanceof ComboEdit && "esstandards".equals(((ComboEdit) source).getKey())) {
            esStandardsPostBack(e);
        }
        if (!(source instanceof MulComboEdit)) {
            return;
        }
        MulComboEdit comboEdit = (MulComboEdit) source;
        String key = comboEdit.getFieldKey();
        if ("dividebasiscols".equals(key)) {
            // Compares the value on the page with the value being posted back, to find the
            // divide-basis columns the user just unchecked.
            String oldvalue = (String) getModel().getValue("dividebasiscols");
            String newvalue = (String) e.getValue();
            oldvalue = oldvalue == null ? "" : oldvalue;
            newvalue = newvalue == null ? "" : newvalue;
            String[] oldvalueArr = oldvalue.split(",");
            List<String> newvalueArr = Arrays.asList(newvalue.split(","));
            // The seed condition 1 != 1 is false, so the query returns only rows matched by the
            // like-clauses added with or; if nothing was unchecked, no name is found.
            QFilter divFilter = new QFilter("1", "!=", 1);
            for (String oldDiv : oldvalueArr) {
                if (StringUtils.isNotEmpty(oldDiv) && !newvalueArr.contains(oldDiv)) {
                    // This is a substring match on the stored dividebasis text of each
                    // divide-basis record.
                    divFilter.or("dividebasis", "like", "%" + oldDiv + "%");
                }
            }
            Set<String> divNames = new HashSet<>(16);
            // try-with-resources closes the DataSet after the names are read, including when an
            // exception is thrown.
            try (DataSet divDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_dividebasis",
                    "name", divFilter.toArray(), null)) {
                for (Row row : divDataSet) {
                    divNames.add(row.getString("name"));
                }
            }

            if (!divNames.isEmpty()) {
                //如果划分依据取消的勾选项在划分依据里面还有使用需要阻止修改
                e.setCancel(true);
                getView().updateView("dividebasiscols");
                String msg = MessageFormat.format(ResManager.loadKDString("划分依据取消的勾选项在划分依据{0}中被使用，请先在划分依据列表删除后再取消勾选。",
                        "CalSettingPlugin_2", "fi-cal-formplugin", new Object[0]), String.join(",", divNames));
                getView().showTipNotification(msg);
            }
        }
    }

    private void doCalDimensionChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // A null new value becomes "", so every old dimension then counts as removed.
        String newDimension = changeData.getNewValue() == null ? "" : String.valueOf(changeData.getNewValue());
        String oldDimension = String.valueOf(changeData.getOldValue());
        // Old values of at most two characters are treated as having no prior dimensions, and the
        // usage check and profitcenter append are skipped.
        if (StringUtils.isNotBlank(oldDimension) && oldDimension.length() > 2) {
            // 老字段如果存在，就需要判断新字段是否有删除
            String[] oldDimensions = oldDimension.split(",");
            List<String> newDimensions = Arrays.asList(newDimension.split(","));
            QFilter dimensionFilter = new QFilter("1", "!=", 1);
            for (String oldDim : oldDimensions) {
                if (!StringUtils.isBlank(oldDim) && !newDimensions.contains(oldDim)) {
                    // 取消勾选的字段在核算维度中被使用时需要提示
                    dimensionFilter.or("caldimension", "like", "%" + oldDim + "%");
                }
            }

            DynamicObjectCollection dimensionCol = QueryServiceHelper.query("kd.fi.cal.formplugin.setting.CalSettingPlugin", "cal_bd_caldimension",
                    "caldimension", new QFilter[]{dimensionFilter}, null);
            // The old value is restored before the exception is thrown, because the exception
            // stops this handler from doing anything more.
            if (dimensionCol.size() > 0) {
                // The previous value is restored and the change is aborted while a removed dimension
                // is still referenced by cal_bd_caldimension.
                getModel().setValue("caldimensioncols", changeData.getOldValue());
                throw new KDBizException(ResManager.loadKDString("核算维度取消的勾选项仍在使用，请先在核算维度列表删除后再取消勾选。",
                        "CalSettingPlugin_1", "fi-cal-formplugin", new Object[0]));
            }
            // profitcenter is added back if the user unchecked it. Example: "lot,assist" becomes
            // "lot,assist,profitcenter,", while "lot," becomes "lot,profitcenter,".
            if (!StringUtils.isEmpty(newDimension)) {
                StringBuilder sb = new StringBuilder(newDimension);
                if (newDimension.indexOf("profitcenter") == -1) {
                    if (newDimension.endsWith(",")) {
                        sb.append("profitcenter,");
                    } else {
                        sb.append(",profitcenter,");
                    }
                }
                getModel().setValue("caldimensioncols", sb.toString());
            }
        }
    }

    private List<ComboItem> getCalBalanceComBo(List<String> list) {
        // The balance entity is chosen by the helper's new-balance switch, and options are built
        // from whichever of cal_bal or cal_balance it names.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            // Only basedata and text fields can become dimension options; the fixed names below
            // are excluded as well.
            if (!(pro instanceof BasedataProp) && !(pro instanceof TextProp)) {
                continue;
            }
            String proName = pro.getName();
            if ("material".equals(proName) || "calrange".equals(proName) || "caldimension".equals(proName)
                    || "costaccount".equals(proName) || "periodid".equals(proName) || "seqnum".equals(proName)
                    || "keycol".equals(proName) || "stocktype".equals(proName) || "currency".equals(proName)
                    || "baseunit".equals(proName) || "costelement".equals(proName) || "costsubelement".equals(proName)
                    || "accsys".equals(proName) || "calpolicy".equals(proName)) {
                continue;
            }
            ComboItem item = new ComboItem(pro.getDisplayName(), proName);
            items.add(item);
        }
        if (items.isEmpty()) {
            return items;
        }
        if (!list.isEmpty()) {
            // Names in the preference list sort before all others and among themselves by their
            // position in the list. Two names both outside the list compare equal, and because
            // List.sort is stable they keep their metadata order.
            items.sort(new Comparator<ComboItem>() {
                @Override
                public int compare(ComboItem o1, ComboItem o2) {
                    String name1 = o1.getValue();
                    String name2 = o2.getValue();

                    if (list.indexOf(name2) == -1 && list.indexOf(name1) >= 0) {
                        return -1;
                    } else if (list.indexOf(name1) == -1 && list.indexOf(name2) >= 0) {
                        return 1;
                    }
                    if (list.indexOf(name1) < list.indexOf(name2)) {
                        return -1;
                    } else if (list.indexOf(name1) > list.indexOf(name2)) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        return items;
    }

    /**
     * 获取 cal_costrecord_subentity 实体中的属性和显示单位
     * 用来快速过滤 参与计算 和 费用化 字段问题
     *
     * @param list 收集 cal_costrecord_subentity 实体中可选的字段，用来判断哪些配置值仍有效
     * @return List<ComboItem>
     */
    private List<ComboItem> getCostRecordComBo_calculateInCost_expcost(List<String> list) {
        // Options come from the header fields of cal_costrecord_subentity and then from its entry
        // fields. Every accepted name is also added to the caller's list at most once.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        List<ComboItem> items = new ArrayList<>();

        for (IDataEntityProperty pro : entitytype.getProperties()) {
            // Numeric, unit, user, currency, time, localized-text and varchar fields are rejected
            // by type before any name rule is checked.
            if (pro instanceof UnitProp || pro instanceof LongProp || pro instanceof IntegerProp
                    || pro instanceof QtyProp || pro instanceof DecimalProp || pro instanceof AmountProp
                    || pro instanceof UserProp || pro instanceof CurrencyProp
                    || pro instanceof BigIntProp || pro instanceof TimeProp
                    || pro instanceof DateTimeProp || pro instanceof DynamicLocaleProperty
                    || pro instanceof VarcharProp) {
                continue;
            }

            if (!StringUtils.isEmpty(pro.getName())) {
                if (pro.getName().equals("entry")) {
                    continue;
                }
                // Name rules skip the entry collection itself, names starting with sub, and names
                // ending in id, period or date.
                if (pro.getName().startsWith("sub_") || pro.getName().startsWith("sub")) {
                    continue;
                }
                if (pro.getName().endsWith("id") || pro.getName().endsWith("_id")) {
                    continue;
                }
                // 不允许配置期间和日期字段
                if (pro.getName().endsWith("period") || pro.getName().endsWith("date")) {
                    continue;
                }
            }

            if (!list.contains(pro.getName())) {
                list.add(pro.getName());
            }
            ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
            items.add(item);
        }

        // The child entity named entry is looked up from the metadata and cast to EntityType, so
        // it must exist in cal_costrecord_subentity.
        EntityType entryentity = (EntityType) entitytype.getAllEntities().get("entry");
        for (IDataEntityProperty pro : entryentity.getProperties()) {
            if (pro instanceof UnitProp || pro instanceof LongProp || pro instanceof IntegerProp
                    || pro instanceof QtyProp || pro instanceof DecimalProp || pro instanceof AmountProp
                    || pro instanceof UserProp || pro instanceof CurrencyProp
                    || pro instanceof BigIntProp || pro instanceof TimeProp
                    || pro instanceof DateTimeProp
                    || pro instanceof DynamicLocaleProperty || pro instanceof VarcharProp) {
                continue;
            }
            if (!StringUtils.isEmpty(pro.getName())) {
                if (pro.getName().equals("entry")) {
                    continue;
                }
                if (pro.getName().startsWith("sub_") || pro.getName().startsWith("sub")) {
                    continue;
                }
                if (pro.getName().endsWith("id") || pro.getName().endsWith("_id")) {
                    continue;
                }
                // 不允许配置期间和日期字段
                if (pro.getName().endsWith("period") || pro.getName().endsWith("date")) {
                    continue;
                }
            }
            if (!list.contains(pro.getName())) {
                list.add(pro.getName());
            }

            ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
            items.add(item);
        }
        if (items.isEmpty()) {
            return items;
        }

        return items;
    }

    private List<ComboItem> getCostRecordComBo(List<String> list) {
        // Options for the group and extension columns: basedata, text and combo fields of the
        // header and of the entry entity. The list argument is not read or written here.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        List<ComboItem> items = new ArrayList<>();

        for (IDataEntityProperty pro : entitytype.getProperties()) {

            // In the header, decimal and user fields are dropped even when they would match one of
            // the kept types, and costcenterorg is skipped by name just below.
            if (pro instanceof DecimalProp || pro instanceof UserProp
                    || !(pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp)) {
                continue;
            }
            String proName = pro.getName();
            if ("costcenterorg".equals(proName)) {
                // 过滤成本中心组织
                continue;
            }
            ComboItem item = new ComboItem(pro.getDisplayName(), proName);
            items.add(item);
        }

        EntityType entryentity = (EntityType) entitytype.getAllEntities().get("entry");
        for (IDataEntityProperty pro : entryentity.getProperties()) {

            // Entry fields skip only decimal types, so a user or costcenterorg field in the entry
            // would still be offered.
            if (pro instanceof DecimalProp || !(pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp)) {
                continue;
            }
            String proName = pro.getName();

            ComboItem item = new ComboItem(pro.getDisplayName(), proName);
            items.add(item);
        }
        if (items.isEmpty()) {
            return items;
        }

        return items;
    }

    /**
     * 获取费用标准下拉项
     */
    protected void initExpenseStandard() {
        // Expense-standard options are the decimal, long and integer fields of cal_costdetail that
        // have a display name, except the three id fields named below.
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costdetail");
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty pro : entitytype.getProperties()) {
            if (!(pro instanceof DecimalProp || pro instanceof LongProp || pro instanceof IntegerProp)) {
                continue;
            }

            LocaleString displayName = pro.getDisplayName();
            String name = pro.getName();
            if (displayName == null || "writeoffid".equals(name) || "bizbillentryid".equals(name) || "calentryid".equals(name)) {
                continue;
            }
            ComboItem item = new ComboItem(displayName, pro.getName());
            items.add(item);
        }
        if (items.isEmpty()) {
            // If no field qualifies, the control keeps whatever options it already had.
            return;
        }

        ComboEdit co = this.getView().getControl("esstandards");
        co.setComboItems(items);
    }

    /**
     * 费用标准修改时候，判断是否可以被修改，如果否就做提示
     *
     * @param e
     */
    private void esStandardsPostBack(BeforeFieldPostBackEvent e) {
        // The posted value is split on commas. If it is null, the list holds only "", so any
        // chosen automatic standard counts as dropped.
        String newDimension = e.getValue() == null ? "" : (String) e.getValue();
        List<String> newEsstandardList = Arrays.asList(newDimension.split(","));

        String autoEsStandard = (String) getModel().getValue("autoesstandard");
        // An expense standard cannot be dropped while it is still chosen as the automatic one. The
        // postback is cancelled and the control refreshed, so the old selection stays.
        if (!StringUtils.isEmpty(autoEsStandard) && !newEsstandardList.contains(autoEsStandard)) {
            e.setCancel(true);
            this.getView().updateView("esstandards");
            // The display name is read from cal_costdetail metadata; this assumes the stored
            // automatic standard is still a property of that entity.
            String loserStr = EntityMetadataCache.getDataEntityType("cal_costdetail").getProperties().get(autoEsStandard).getDisplayName().getLocaleValue();
            String content = String.format(ResManager.loadKDString("分摊标准取消的勾选项在自动暂估分摊标准中被使用，请先取消自动暂估分摊标准：%1$s。",
                    "CalCostEstimateSettingPlugin_3", "fi-cal-formplugin", new Object[0]), loserStr);
            this.getView().showTipNotification(content);
        }
    }

    /**
     * Rebuilds the automatic-standard options from the standards currently selected, so it only
     * offers values that esstandards allows. It runs after binding and again whenever esstandards
     * changes.
     */
    private void initAutoEsStandard() {
        ComboEdit co = this.getView().getControl("autoesstandard");
        if (co == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        String esStandards = (String) this.getModel().getValue("esstandards");
        if (esStandards != null) {
            String[] esStandardArr = esStandards.split(",");
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cal_costdetail").getProperties();
            for (String esStandard : esStandardArr) {
                // Empty pieces from leading or trailing commas are skipped, as are names that
                // cal_costdetail does not define.
                if (esStandard.isEmpty()) {
                    continue;
                }

                if (properties.containsKey(esStandard)) {
                    ComboItem item = new ComboItem(properties.get(esStandard).getDisplayName(), esStandard);
                    items.add(item);
                }
            }
        }
        // The options are replaced even when the list is empty, so clearing esstandards also
        // clears the automatic-standard choices.
        co.setComboItems(items);
    }

    /**
     * 检查license并设置群控成本的可见性
     */
    private void checkGroupLicenseSetVisible() {
        // The license check controls the whole group-cost section; the enable-state rules in
        // initGroupCostControl run only when the section is shown.
        boolean hasLicense = LicenseCheckHelper.checkGrayLicense("cal_groupcostlog");
        if (hasLicense) {
            // 如果控件可见，则需要检测按钮是否可点击
            getView().setVisible(true, "groupcostsetting");
            initGroupCostControl();
        } else {
            //不可见则直接隐藏
            getView().setVisible(false, "groupcostsetting");
        }
    }
}
