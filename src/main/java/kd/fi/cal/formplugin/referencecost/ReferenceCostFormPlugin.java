/*
 * Runs a reference-cost bill form whose header holds a cost-accounting org, a cost account and a
 * currency, with an entry of materials (unit price, effective date) and, under each entry row, a
 * sub-entry of cost sub-elements with their own prices. Whether the cost account prices by cost
 * element is queried from the database on each call of isSubElement. When it does, the sub-element
 * panel is shown, the sub-element fields are required, and each entry unit price is locked and
 * rebuilt as the sum of its sub-row prices whenever sub-rows are added, deleted or repriced.
 * Changing the org or the account wipes all rows and leaves one blank entry row. A toolbar button
 * copies materials with zero actual cost from the current period's cost records into new entry
 * rows, and sub-entry reads and deletes act on whichever entry row is current, so the code sets
 * that row first.
 */
package kd.fi.cal.formplugin.referencecost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 参考成本表单插件
 */
public class ReferenceCostFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ReferenceCostFormPlugin.class);
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_CAL_ORG = "calorg";
    private static final String FIELD_COST_ACCOUNT = "costaccount";
    private static final String FIELD_DATA_STATUS = "status";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_MATERIAL = "material";
    private static final String ENTRY_MATERIAL_NAME = "materialname";
    private static final String ENTRY_UNIT_PRICE = "unitprice";
    private static final String ENTRY_EFFECT_DATE = "effectdate";
    private static final String SUB_ENTRY_ENTITY = "subentryentity";
    /**
     * Container key shown or hidden by updateCostTransferPanelVisible, depending on whether the
     * cost account prices by cost element.
     */
    private static final String PANEL_SUB_COSTELEMENT = "advconap_2";
    private static final String SUB_ENTRY_COST_ELEMENT = "costelement";
    private static final String SUB_ENTRY_COST_SUB_ELEMENT = "costsubelement";
    private static final String SUB_ENTRY_UNIT_PRICE = "e_unitprice";
    private static final String FIELD_CURRENCY = "currency";
    private static final String ELEMENT_DETAIL_SUB_ELEMENT = "subelement";
    private static final String ELEMENT_DETAIL_ELEMENT = "element";
    /**
     * Toolbar item key matched in itemClick to start loadZeroCostMaterials.
     */
    private static final String BTN_GET_ZERO_COST = "getzerocostmaterial";
    private static final String TOOLBAR_MAIN = "tbmain";
    private static final String STATUS_DRAFT = "A";
    private static final String STATUS_SUBMITTED = "B";
    private static final String STATUS_AUDITED = "C";
    private static final String COST_ACCOUNT_ORG_FIELD = "calorg";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Clicks on the main toolbar reach itemClick only because the toolbar is registered here.
        addItemClickListeners(new String[]{TOOLBAR_MAIN});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterCopyData(final EventObject e) {
        super.afterCopyData(e);
        // The copy keeps the source's rows but clears its name and number.
        this.getModel().setValue(FIELD_NAME, null);
        this.getModel().setValue(FIELD_NUMBER, null);
        @SuppressWarnings("deprecation")
        final Date today = TimeServiceHelper.today();
        final int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            // Every copied entry row gets today's date as its effective date, replacing the
            // source's dates.
            this.getModel().setValue(ENTRY_EFFECT_DATE, today, i);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // The account filter is set before any visibility work; each of the next three calls runs
        // isSubElement, so binding queries the cost account three times.
        this.initCostAccountFilter();
        this.updateCostTransferPanelVisible();
        this.updateEntryUnitPriceEnable();
        this.updateSubElementRequired(this.isSubElement());
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        // For entry and sub-entry fields, only the first element of the change set gives the row
        // index, so when several rows change at once only the first row is handled.
        final String key = e.getProperty().getName();
        if (FIELD_CAL_ORG.equals(key)) {
            this.onCalOrgChanged();
        } else if (FIELD_COST_ACCOUNT.equals(key)) {
            this.onCostAccountChanged();
        } else if (ENTRY_MATERIAL.equals(key)) {
            final int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.onMaterialChanged(rowIndex);
        } else if (SUB_ENTRY_COST_SUB_ELEMENT.equals(key)) {
            final int subRowIndex = e.getChangeSet()[0].getRowIndex();
            this.onCostSubElementChanged(subRowIndex);
        } else if (SUB_ENTRY_UNIT_PRICE.equals(key)) {
            final int subRowIndex = e.getChangeSet()[0].getRowIndex();
            this.onSubEntryUnitPriceChanged(subRowIndex);
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if (BTN_GET_ZERO_COST.equals(itemKey)) {
            this.loadZeroCostMaterials();
        }
    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions from the sub-entry trigger a price rebuild; deleting entry rows is not
        // handled here.
        if (SUB_ENTRY_ENTITY.equals(e.getEntryProp().getName())) {
            final int entryRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // With a current entry row only that row is summed; with no current row (index below
            // zero) every entry row is rebuilt.
            if (entryRowIndex >= 0) {
                this.recalcEntryUnitPrice(entryRowIndex);
            } else {
                this.recalcAllEntryUnitPrice();
            }
            this.updateEntryUnitPriceEnable();
        }
    }

    /**
     * 成本核算组织变更事件：重新过滤成本账簿，清空成本账簿，清空单据行信息
     */
    private void onCalOrgChanged() {
        // The account picker is narrowed to the new org before the old account is cleared.
        this.initCostAccountFilter();
        this.getModel().setValue(FIELD_COST_ACCOUNT, null);
        final int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            // deleteEntryData on the sub-entry clears only the children of the current entry row,
            // so each entry row is made current in turn before its sub-rows are removed.
            this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, i);
            this.getModel().deleteEntryData(SUB_ENTRY_ENTITY);
        }
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // After all rows are removed one blank entry row is added, so the grid is left with
        // exactly one row.
        this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getView().updateView(ENTRY_ENTITY);
        this.getView().updateView(SUB_ENTRY_ENTITY);
        this.updateCostTransferPanelVisible();
        this.updateEntryUnitPriceEnable();
        // False is passed directly because the account has just been cleared, so no query is
        // needed.
        this.updateSubElementRequired(false);
    }

    /**
     * 根据成本核算组织动态过滤成本账簿。
     */
    private void initCostAccountFilter() {
        final DynamicObject calOrg = (DynamicObject) this.getModel().getValue(FIELD_CAL_ORG);
        final BasedataEdit costAccountEdit = (BasedataEdit) (Object) this.getControl(FIELD_COST_ACCOUNT);
        if (calOrg != null) {
            // Only accounts whose calorg.id equals the selected org's id can be picked.
            final QFilter qf = new QFilter("calorg.id", "=", calOrg.getLong("id"));
            costAccountEdit.setQFilter(qf);
        } else {
            // An always-true condition lifts the org restriction when no org is chosen.
            costAccountEdit.setQFilter(QFilter.of("1 = 1"));
        }
    }

    /**
     * 成本账簿变更事件：填入计价币别（由成本账簿带出），判断成本核算要素体系，清空单据行信息
     */
    private void onCostAccountChanged() {
        this.fillCurrencyFromCostAccount();
        // The flag is read once for the required setting and the sub-row step below, while the two
        // update calls query it again.
        final boolean isSubElement = this.isSubElement();
        this.updateCostTransferPanelVisible();
        this.updateEntryUnitPriceEnable();
        this.updateSubElementRequired(isSubElement);
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, i);
            this.getModel().deleteEntryData(SUB_ENTRY_ENTITY);
        }
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().createNewEntryRow(ENTRY_ENTITY);
        this.getView().updateView(ENTRY_ENTITY);
        this.getView().updateView(SUB_ENTRY_ENTITY);
        // Under element pricing each entry row gets one blank sub-row; the size check stops a
        // second sub-row being added to a row that already has one.
        if (isSubElement) {
            rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            for (int i = 0; i < rowCount; i++) {
                this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, i);
                final int size = this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY);
                if (size == 0) {
                    this.getModel().createNewEntryRow(SUB_ENTRY_ENTITY);
                }
            }
        }
        this.getView().updateView(SUB_ENTRY_ENTITY);
    }

    /**
     * 根据成本账簿的字段 cal_bd_costaccount.calpolicy.currency 自动填入单据的计价币别。
     */
    private void fillCurrencyFromCostAccount() {
        final DynamicObject costAccount = (DynamicObject) this.getModel().getValue(FIELD_COST_ACCOUNT);
        // A missing account and an id of zero both clear the currency.
        if (costAccount == null) {
            this.getModel().setValue(FIELD_CURRENCY, null);
            this.getView().updateView(FIELD_CURRENCY);
            return;
        }
        final Long costAccountId = costAccount.getLong("id");
        if (costAccountId == null || costAccountId == 0L) {
            this.getModel().setValue(FIELD_CURRENCY, null);
            this.getView().updateView(FIELD_CURRENCY);
            return;
        }
        // Reads calpolicy.currency.id of the account by id and stores the first row's value; with
        // no row the currency is cleared, and the DataSet is closed when the block ends.
        try (final DataSet ds = QueryServiceHelper.queryDataSet("ReferenceCostFormPlugin#fillCurrencyFromCostAccount",
                "cal_bd_costaccount", "calpolicy.currency.id",
                new QFilter[]{new QFilter("id", "=", costAccountId)}, null)) {
            if (ds != null && ds.hasNext()) {
                final Long currencyId = ds.next().getLong("calpolicy.currency.id");
                this.getModel().setValue(FIELD_CURRENCY, currencyId);
            } else {
                this.getModel().setValue(FIELD_CURRENCY, null);
            }
        }
        this.getView().updateView(FIELD_CURRENCY);
    }

    /**
     * 成本子项变更回调：根据成本子项自动反查成本要素
     */
    private void onCostSubElementChanged(final int subRowIndex) {
        final DynamicObject subElement = (DynamicObject) this.getModel().getValue(SUB_ENTRY_COST_SUB_ELEMENT, subRowIndex);
        if (subElement == null) {
            this.getModel().setValue(SUB_ENTRY_COST_ELEMENT, null, subRowIndex);
            this.getView().updateView(SUB_ENTRY_ENTITY);
            return;
        }
        final Long subElementId = subElement.getLong("id");
        // Finds which cost element the chosen sub-element belongs to in the element detail table,
        // and only the first returned row is used.
        final DynamicObjectCollection result = QueryServiceHelper.query(
                "cad_elementdetail", "element.id",
                new QFilter[]{new QFilter("subelement.id", "=", subElementId)});
        if (result != null && !result.isEmpty()) {
            final Long elementId = ((DynamicObject) result.get(0)).getLong("element.id");
            this.getModel().setValue(SUB_ENTRY_COST_ELEMENT, elementId, subRowIndex);
        } else {
            this.getModel().setValue(SUB_ENTRY_COST_ELEMENT, null, subRowIndex);
        }
        this.getView().updateView(SUB_ENTRY_ENTITY);
    }

    /**
     * 动态设置子分录字段的必录属性
     */
    private void updateSubElementRequired(final boolean required) {
        final AbstractGrid subEntryGrid = (AbstractGrid) (Object) this.getView().getControl(SUB_ENTRY_ENTITY);
        // Nothing is changed when the sub-entry grid control cannot be found.
        if (subEntryGrid == null) {
            return;
        }
        // Both the sub-element and the sub-row price become required or optional together.
        subEntryGrid.setMustInput(SUB_ENTRY_COST_SUB_ELEMENT, required);
        subEntryGrid.setMustInput(SUB_ENTRY_UNIT_PRICE, required);
    }

    private void onMaterialChanged(final int rowIndex) {
    }

    /**
     * 根据成本账簿是否启用成本要素核算，控制成本子项面板的显示/隐藏。
     */
    private void updateCostTransferPanelVisible() {
        final boolean isSubElement = this.isSubElement();
        // The panel is visible exactly when isSubElement returns true, so it is hidden when there
        // is no account.
        this.getView().setVisible(isSubElement, PANEL_SUB_COSTELEMENT);
    }

    /**
     * 单价是否可编辑：启用成本要素核算时单价不可编辑，
     * 通过 isSubElement() 读取成本账簿的 calbycostelement 判断
     */
    private void updateEntryUnitPriceEnable() {
        final boolean isSubElement = this.isSubElement();
        final int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            // Enablement is set per row, so rows added later need another call; this is why add
            // and delete handlers call this method again.
            this.getView().setEnable(!isSubElement, i, ENTRY_UNIT_PRICE);
        }
    }

    /**
     * 子项明细单价变更：重新汇总父行单价
     */
    private void onSubEntryUnitPriceChanged(final int subRowIndex) {
        // Sub-row prices roll up only under element pricing; otherwise the entry price stays as
        // the user entered it.
        if (!this.isSubElement()) {
            return;
        }
        final DynamicObjectCollection subEntries = this.getModel()
                .getEntryEntity(SUB_ENTRY_ENTITY);
        // Stops when the changed sub-row index lies beyond the current entry row's sub-rows.
        if (subEntries == null || subRowIndex >= subEntries.size()) {
            return;
        }
        final int entryRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (entryRowIndex >= 0) {
            this.recalcEntryUnitPrice(entryRowIndex);
        } else {
            this.recalcAllEntryUnitPrice();
        }
        this.updateEntryUnitPriceEnable();
    }

    /**
     * 重算指定父分录行的单价：它的所有子分录e_unitprice相加
     *
     * @param entryRowIndex 父分录行索引
     */
    private void recalcEntryUnitPrice(final int entryRowIndex) {
        // Null sub-row prices are skipped, and with no sub-rows the total stays zero. Example:
        // sub-row prices 1.20, empty and 3.05 give 4.25 as the entry unit price.
        BigDecimal total = BigDecimal.ZERO;
        final DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Sub-rows are read from the entry row object itself rather than through the current row,
        // so any index can be rebuilt without changing the current row.
        final DynamicObjectCollection subRows = (entryRows != null && entryRowIndex < entryRows.size())
                ? entryRows.get(entryRowIndex).getDynamicObjectCollection(SUB_ENTRY_ENTITY) : null;
        if (subRows != null) {
            for (final DynamicObject subRow : subRows) {
                final BigDecimal subPrice = subRow.getBigDecimal(SUB_ENTRY_UNIT_PRICE);
                if (subPrice != null) {
                    total = total.add(subPrice);
                }
            }
        }
        this.getModel().setValue(ENTRY_UNIT_PRICE, total, entryRowIndex);
        // The changed cell is refreshed on its own instead of the whole grid.
        this.getView().updateView(ENTRY_UNIT_PRICE, entryRowIndex);
    }

    /**
     * 重算所有父分录行的单价
     */
    private void recalcAllEntryUnitPrice() {
        final int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            this.recalcEntryUnitPrice(i);
        }
        // Re-applies the price lock on every row after the rebuild.
        this.updateEntryUnitPriceEnable();
    }

    /**
     * 根据成本账簿启用标识判断是否启用成本要素核算计价：cal_bd_costaccount.calpolicy.calbycostelement
     */
    private boolean isSubElement() {
        final DynamicObject costAccount = (DynamicObject) this.getModel().getValue(FIELD_COST_ACCOUNT);
        // No account, an account id of zero, or no matching account row all count as not pricing
        // by cost element.
        if (costAccount == null) {
            return false;
        }
        final Long costAccountId = costAccount.getLong("id");
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        // Each call runs a fresh query without caching, so every caller costs a database round
        // trip.
        try (final DataSet ds = QueryServiceHelper.queryDataSet(
                "ReferenceCostFormPlugin#isSubElement",
                "cal_bd_costaccount",
                "calpolicy.calbycostelement",
                new QFilter[]{new QFilter("id", "=", costAccountId)}, null)) {
            if (ds != null && ds.hasNext()) {
                return ds.next().getBoolean("calpolicy.calbycostelement");
            }
        }
        return false;
    }

    /**
     * 获取零成本物料。
     * 1) 取当前成本账簿的当期期间，期间起始日作为截止日期
     * 2) 查核算单分录（cal_costrecord_subentity）：
     * 核算单日期 >= 截止日期 且 分录.实际单价=0 且 分录.数据来源=空 且 核算单状态=已提交
     * 3) 查核算单分录（cal_costrecord_subentity）：
     * 核算单日期 >= 截止日期 且 分录.实际单价=0 且 分录.数据来源=空 且 核算单状态=已审核 且
     * 业务实体对象标识 IN (其他入库单, 产品入库单)
     *
     * 去重合并结果，去除已存在于明细分录中的物料，逐行写入参考成本分录
     */
    private void loadZeroCostMaterials() {
        final DynamicObject costBook = (DynamicObject) this.getModel().getValue(FIELD_COST_ACCOUNT);
        if (costBook == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入成本账簿。", "ReferenceCostFormPlugin_0",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The account's id is used to find its current period and to filter the cost records.
        final Long costBookId = costBook.getLong("id");
        // 获取当前期间的起始日期作为截止日期
        final DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costBookId);
        if (currentPeriod == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到当前期间，请先完成账簿初始化。", "ReferenceCostFormPlugin_2",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The current period's start date is the lower bound on bookdate in both queries and later
        // becomes every new row's effective date.
        final Date currentPeriodBeginDate = currentPeriod.getDate("begindate");
        // 查询条件1：核算单日期 >= 截止日期 且 分录.实际单价=0 且 分录.数据来源=空 且 核算单状态=已提交
        final QFilter validBillFilter = new QFilter("costaccount.id", "=", costBookId)
                .and("bookdate", ">=", currentPeriodBeginDate)
                .and("entry.unitactualcost", "=", BigDecimal.ZERO)
                .and("entry.costpricesource", "=", ' ')
                .and("billstatus", "=", STATUS_SUBMITTED);
        // 查询条件2：核算单日期 >= 截止日期 且 分录.实际单价=0 且 分录.数据来源=空 且 核算单状态=已审核
        // 且 业务实体对象标识 IN (其他入库单, 产品入库单)
        final QFilter inBillFilter = new QFilter("costaccount.id", "=", costBookId)
                .and("bookdate", ">=", currentPeriodBeginDate)
                .and("entry.unitactualcost", "=", BigDecimal.ZERO)
                .and("entry.costpricesource", "=", ' ')
                .and("billstatus", "=", STATUS_AUDITED)
                .and(new QFilter("bizentityobject", "in", new String[] {"im_otherinbill", "im_productinbill"}));
        // Insertion order keeps materials from submitted records first, then any new ones from
        // audited records; only the keys are used when rows are written.
        final Map<Long, String> materialMap = new LinkedHashMap<>();
        this.collectMaterials(materialMap, validBillFilter);
        this.collectMaterials(materialMap, inBillFilter);
        if (materialMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到零成本物料。", "ReferenceCostFormPlugin_1",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 使用截止日期作为生效日期
        final Date effectDate = currentPeriodBeginDate;
        // 记录明细分录中已有的非空物料集合
        final Set<Long> existingMaterials = new HashSet<>();
        // Becomes true as soon as any row holds a material with a nonzero id.
        boolean entryHasValidData = false;
        final int existingRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < existingRowCount; i++) {
            final DynamicObject material = (DynamicObject) this.getModel().getValue(ENTRY_MATERIAL, i);
            if (material != null) {
                final Long matId = material.getLong("id");
                if (matId != null && matId != 0L) {
                    existingMaterials.add(matId);
                    entryHasValidData = true;
                }
            }
        }
        // 去除已存在的物料
        materialMap.keySet().removeAll(existingMaterials);
        if (materialMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所有零成本物料已存在于分录中。", "ReferenceCostFormPlugin_3",
                    "fi-cal-formplugin", new Object[0]));
            return;
        }
        // 若分录无有效数据，清除空行再添加
        if (!entryHasValidData) {
            // When no row holds a material, all rows, such as the blank row left after an org or
            // account change, are deleted from last to first so the remaining indexes stay valid.
            // Example: with two blank rows, index 1 is deleted, then index 0.
            for (int i = existingRowCount - 1; i >= 0; i--) {
                this.getModel().deleteEntryRow(ENTRY_ENTITY, i);
            }
        }
        // 逐行添加物料
        for (final Map.Entry<Long, String> entry : materialMap.entrySet()) {
            // Each material gets a new row; the material is set by id and the effective date by
            // the period start.
            final int newRowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue(ENTRY_MATERIAL, entry.getKey(), newRowIndex);
            this.getModel().setValue(ENTRY_EFFECT_DATE, effectDate, newRowIndex);
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 查询并收集零成本物料（去重后按查询顺序写入）。
     */
    private void collectMaterials(final Map<Long, String> materialMap, final QFilter filter) {
        // distinct removes repeated id and name pairs within one query, and putIfAbsent merges
        // across the two queries.
        try (final DataSet ds = QueryServiceHelper.queryDataSet(
                "ReferenceCostFormPlugin#loadZeroCostMaterials",
                "cal_costrecord_subentity",
                "entry.material.id,entry.material.name",
                new QFilter[]{filter}, null).distinct()) {
            if (ds != null) {
                while (ds.hasNext()) {
                    final Row row = ds.next();
                    final Long materialId = row.getLong("entry.material.id");
                    // Rows without a material id, or with id zero, are skipped.
                    if (materialId != null && materialId != 0L) {
                        // putIfAbsent，保留首次出现的顺序
                        materialMap.putIfAbsent(materialId, row.getString("entry.material.name"));
                    }
                }
            }
        }
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (e.getEntryProp().getName().equals(ENTRY_ENTITY)) {
            // The lock is re-applied first so the new row follows the account's pricing mode.
            this.updateEntryUnitPriceEnable();
            final boolean isSubElement = this.isSubElement();
            if (isSubElement) {
                int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
                // The added entry row is taken to be the last one and made current, so the
                // sub-entry count below refers to its children. Example: with three rows, row
                // index 2 becomes current.
                this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, --rowCount);
                final int size = this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY);
                if (size == 0) {
                    this.getModel().createNewEntryRow(SUB_ENTRY_ENTITY);
                }
            }
        } else {
            // A sub-row was added, so the current entry row's price is rebuilt from its sub-rows,
            // or every row's price when none is current.
            final int entryRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            if (entryRowIndex >= 0) {
                this.recalcEntryUnitPrice(entryRowIndex);
            } else {
                this.recalcAllEntryUnitPrice();
            }
            this.updateEntryUnitPriceEnable();
        }
    }
}
