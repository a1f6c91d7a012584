/*
 * Runs the form for the inventory fall-price provision bill. Choosing a calculation org fills the
 * cost account, and the cost account fills currency, period and dates. Choosing a provision
 * setting rebuilds the entry rows: getTableSetterBySetting reads the setting's entries, widens
 * them by provision way (A per material, B per material group expanded to its materials, C per
 * warehouse group), left-joins them to grouped opening balances and copies the rows into a
 * TableValueSetter. Editing the fall scale, unit realizable amount or realizable amount on a row
 * recomputes the other two plus the required and replenish amounts. After an init bill is
 * imported, rows are regenerated and kept only where their dimension key matches an imported row.
 */
package kd.fi.cal.formplugin.fallprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.business.formula.StandGroupBaseDataConverter;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 跌价计提核算单插件
 */
public class FallPriceProvBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Keys of the linked provision fields on each entry row; they serve both as the property names
	 * tested in propertyChanged and as the field keys passed to setValue and updateView.
	 */
	private static final String unit_realizable_amount = "unitrealizableamount";
	private static final String realizable_amount = "realizableamount";
	private static final String require_amount = "requireamount";
	private static final String fall_price_scale = "fallpricescale";
	private static final String replenish_amount = "replenishamount";

	/**
	 * Entry key of the provision rows and two of its columns, reused as field keys when rows are
	 * generated from the setting.
	 */
	private static final String entry = "entry";
	private static final String material = "material";
	private static final String baseunit = "baseunit";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Imported bills skip the org and cost account cascade so imported header values stay as
		// loaded; afterImportData does its own narrower refresh.
		if (((IBillModel) this.getView().getModel()).isFromImport()) {
			return;
		}
		// Fills the cost account from the org first, then refreshes the cost-account-driven header
		// fields; with no cost account found, costaccountChanged clears currency, period and both
		// dates.
		calorgChanged();
		costaccountChanged();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Order matters: amount columns are hidden for init bills first, then dimension columns
		// are hidden or shown per setting, then rows with no stock have their realizable fields
		// locked.
		initBillResolve();
		setDimVisible(getAllDims(null));
		setRealizableAmountEnable();
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// Only an init bill that already has a provision setting gets its rows regenerated; any
		// other import is left as loaded.
		DynamicObject accsettingInfo = (DynamicObject) getModel().getValue("accsetting");
		if (accsettingInfo == null) {
			return;
		}

		Object isinitbill = getModel().getValue("isinitbill");
		if (isinitbill == null || !(Boolean) isinitbill) {
			return;
		}
		// Refreshes currency, period and dates from the imported cost account before the rows are
		// rebuilt, since the balance query reads the org and cost account from the header.
		costaccountChanged();

		settingAndImportDataIntersection(accsettingInfo);

	}

	/**
	 * 根据实际结存数量以及实际结存金额判断单据行是否能输入本月可变现金额和单位可变现金额
	 */
	private void setRealizableAmountEnable() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(entry);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryRow = entryEntity.get(i);
			BigDecimal baseQty = entryRow.getBigDecimal("baseqty");
			BigDecimal amount = entryRow.getBigDecimal("amount");

			// A row is locked when base quantity or balance amount is zero or negative, because
			// the realizable-amount handlers divide by these values; rows are only ever disabled
			// here, never re-enabled.
			boolean qtyLessEqualZero = baseQty.compareTo(BigDecimal.ZERO) <= 0;
			boolean endAmountLessEqualZero = amount.compareTo(BigDecimal.ZERO) <= 0;
			if (qtyLessEqualZero || endAmountLessEqualZero) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { realizable_amount });
				this.getView().setEnable(Boolean.FALSE, i, new String[] { unit_realizable_amount });
			}

		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if ("org".equals(key)) {
			calorgChanged();
		} else if ("costaccount".equals(key)) {
			costaccountChanged();
			accsettingChanged();
		} else if ("accsetting".equals(key)) {
			accsettingChanged();
		} else if (fall_price_scale.equals(key)) {
			fallpricescaleChanged();
		} else if (unit_realizable_amount.equals(key)) {
			unitrealizableamountChanged();
		} else if (realizable_amount.equals(key)) {
			realizableamountChanged();
		} else if (material.equals(key)) {
			materialChanged(e);
		}
		// The base handler runs after the field-specific recalculations.
		super.propertyChanged(e);
	}

	/**
	 * 物料切换时，清空库存类型并更新基本单位字段
	 */
	private void materialChanged(PropertyChangedArgs e) {
		// Takes the row from the first change-set entry only.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject materialInfo = (DynamicObject) this.getModel().getValue(material, rowIndex);
		// Stock type is cleared before the null check, so removing the material still resets it.
		getModel().setValue("stocktype", null,rowIndex);
		if (materialInfo == null) {
			return;
		}
		DynamicObject bastunitObj = materialInfo.getDynamicObject(baseunit);
		// The base unit is set by id from the material's own base unit.
		this.getModel().setValue(baseunit, bastunitObj.get("id"), rowIndex);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate source = (AbstractOperate) e.getSource();
		String key = source.getOperateKey();
		if ("submit".equals(key)) {
			// Submit flags the operation as coming from the edit form and drops rows with nothing
			// to replenish before the operation runs.
			source.getOption().setVariableValue("fromedit", "true");
			deleteRepZeroEntry();
		} else if ("linkagerpt".equals(key)) {
			linkToStockAgeRpt();
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Reloads the bill only after an audit that succeeded, so the form shows the state the
		// audit wrote.
		if (e.getOperateKey().equals("audit") && e.getOperationResult().isSuccess()) {
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * 联查库龄报表
	 */
	private void linkToStockAgeRpt() {
		FilterInfo filter = new FilterInfo();
		DynamicObject calOrg = (DynamicObject) getModel().getValue("org");
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		Date bookdate = (Date) this.getModel().getValue("bookdate");

		List<String> rptDims = getAgeRptDims();

		filter.addFilterItem("mulcostaccount", calOrg);
		filter.addFilterItem("mulcalorg", costAccount);

		// 成本账簿
		if (costAccount != null) {
			// Each multi-select filter item takes a collection, so a new object of the target
			// entity type is built holding only the id and wrapped in one.
			DynamicObject newCostAcctDyc = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
			newCostAcctDyc.set("id", costAccount.get("id"));
			DynamicObjectCollection costAcctDycs = new DynamicObjectCollection();
			costAcctDycs.add(newCostAcctDyc);
			filter.getFilterItem("mulcostaccount").setValue(costAcctDycs);
		}
		// 核算组织
		if (calOrg != null) {
			DynamicObject newCalOrgDycs = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
			newCalOrgDycs.set("id", calOrg.get("id"));
			DynamicObjectCollection calOrgDycs = new DynamicObjectCollection();
			calOrgDycs.add(newCalOrgDycs);
			filter.getFilterItem("mulcalorg").setValue(calOrgDycs);
		}
		// 统计截至日期
		filter.addFilterItem("enddate", bookdate);
		// 维度列表
		String dimStr = ",calorg,costaccount,material,";
		if (!rptDims.isEmpty()) {
			dimStr += String.join(",", rptDims);
		}
		filter.addFilterItem("showkeycols", dimStr);
		filter.addFilterItem("enddate", bookdate);
		filter.addFilterItem("localcurrency", currency);

		EntryGrid entryGrid = this.getControl(entry);
		int[] selectRows = entryGrid.getSelectRows();
		// Selected rows narrow the report to their storage orgs, warehouse groups, materials,
		// owners, warehouses and locations; with no selection, only the org, account, date and
		// currency filters apply.
		if (selectRows.length != 0) {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity(entry);
			DynamicObjectCollection storageDys = new DynamicObjectCollection();
			DynamicObjectCollection wareGroupDys = new DynamicObjectCollection();
			DynamicObjectCollection matDys = new DynamicObjectCollection();
			DynamicObjectCollection ownerDys = new DynamicObjectCollection();
			DynamicObjectCollection wareDys = new DynamicObjectCollection();
			DynamicObjectCollection locDys = new DynamicObjectCollection();
			for (int i = 0; i < selectRows.length; i++) {
				// 行index
				DynamicObject entryRow = entrys.get(selectRows[i]);
				DynamicObject storageorgunit = entryRow.getDynamicObject("storageorgunit");
				DynamicObject warehousegroup = entryRow.getDynamicObject("warehousegroup");
				DynamicObject material = entryRow.getDynamicObject("material");
				DynamicObject owner = entryRow.getDynamicObject("owner");
				DynamicObject warehouse = entryRow.getDynamicObject("warehouse");
				DynamicObject location = entryRow.getDynamicObject("location");
				if (storageorgunit != null) {
					storageDys.add(storageorgunit);
				}
				if (warehousegroup != null) {
					wareGroupDys.add(warehousegroup);
				}
				if (material != null) {
					matDys.add(material);
				}
				if (owner != null) {
					ownerDys.add(owner);
				}
				if (warehouse != null) {
					wareDys.add(warehouse);
				}
				if (location != null) {
					locDys.add(location);
				}
			}
			if (!storageDys.isEmpty()) {
				filter.addFilterItem("mulstorageorg", storageDys);
			}
			if (!wareGroupDys.isEmpty()) {
				filter.addFilterItem("mulwarehsgroup", wareGroupDys);
			}
			if (!matDys.isEmpty()) {
				filter.addFilterItem("mulmaterial", matDys);
				// When exactly one material is selected it also becomes the upper bound of the
				// material range.
				if (matDys.size() == 1) {
					filter.addFilterItem("materialto", matDys.get(0));
				}
			}
			if (!ownerDys.isEmpty()) {
				filter.addFilterItem("mulowner", ownerDys);
			}
			if (!wareDys.isEmpty()) {
				filter.addFilterItem("mulwarehouse", wareDys);
			}
			if (!locDys.isEmpty()) {
				filter.addFilterItem("mullocation", locDys);
			}

		}

		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cal_stock_age_newrpt");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setQueryParam(queryParam);
		this.getView().showForm(showParameter);
	}

	/** 库龄报表查询维度 */
	private List<String> getAgeRptDims() {
		List<String> rptDims = new ArrayList<>(16);
		DynamicObject accSetting = (DynamicObject) this.getModel().getValue("accsetting");
		if (accSetting == null) {
			return rptDims;
		}
		String setDimension = accSetting.getString("setdimension");
		// Setting dimensions and provision dimensions are merged and de-duplicated, so a dimension
		// in both yields one report column.
		String[] setDims = setDimension.split(",");

		String provDimension = accSetting.getString("provdimension");
		String[] provDims = provDimension.split(",");
		String[] dims = (String[]) ArrayUtils.concatAll(setDims, provDims);

		Set<String> dimDists = new HashSet<>(Arrays.asList(dims));
		for (String dim : dimDists) {
			// Only five dimension keys map to report columns, storage org unit being renamed to
			// storageorg; "x" and every other key are dropped, and output order follows set
			// iteration.
			if (dim.equals("x")) {
				continue;
			}
			if (dim.equals("warehouse")) {
				rptDims.add("warehouse");
			}
			if (dim.equals("location")) {
				rptDims.add("location");
			}
			if (dim.equals("storageorgunit")) {
				rptDims.add("storageorg");
			}
			if (dim.equals("owner")) {
				rptDims.add("owner");
			}
			if (dim.equals("profitcenter")) {
				rptDims.add("profitcenter");
			}
		}
		// 按仓库分组计提时增加分组维度
		if (accSetting != null &&
					"C".equals(accSetting.getString("provisionway"))) {
			// Provision way C groups by warehouse group, so the report also needs its group
			// column.
			rptDims.add("group");
		}
		return rptDims;
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {

	}

	private void deleteRepZeroEntry() {
		// 参数全部计提时不删除补提金额为0的分录
		Object org = this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		// Reads the org's provall application parameter; when set, rows with zero replenish amount
		// are kept.
		Boolean provAll = (Boolean) ParamsHelper.getAppParam((Long) ((DynamicObject) org).getPkValue(), "provall");
		if (provAll) {
			return;
		}

		List<Integer> rowIndexs = new ArrayList<>(16);
		DynamicObjectCollection entryDycs = this.getModel().getEntryEntity(entry);
		// Init bills keep zero rows, since their indicator values may legitimately be zero.
		boolean notInitBill = !(Boolean) this.getModel().getValue("isinitbill");
		for (int i = 0; i < entryDycs.size(); i++) {
			BigDecimal repAmount = ((DynamicObject) entryDycs.get(i)).getBigDecimal(replenish_amount);
			// 初始化单包含指标为0的数据
			boolean delete = notInitBill && repAmount != null && repAmount.compareTo(BigDecimal.ZERO) == 0;
			if (delete) {
				rowIndexs.add(i);
			}
		}

		// Indices are collected first and deleted in one call, so removing a row never shifts the
		// indices still to be checked.
		if (rowIndexs.size() > 0) {
			int[] rows = new int[rowIndexs.size()];
			for (int i = 0; i < rowIndexs.size(); i++) {
				rows[i] = rowIndexs.get(i);
			}
			this.getModel().deleteEntryRows(entry, rows);
		}
	}

	private void realizableamountChanged() {
		// Works on the current entry row, taking the newly entered realizable amount as given.
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
		BigDecimal baseqty = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									 .getBigDecimal("baseqty");

		BigDecimal amount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									.getBigDecimal("amount");
		BigDecimal realizableamount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
											  .getBigDecimal(realizable_amount);
		// Example: amount 1000, base quantity 10, realizable 800 gives unit 80 at 10 decimals and
		// scale (1000-800)*100/1000 = 20.00 percent; required is 200 and, with 50 already
		// provided, replenish is 150.
		BigDecimal unitrealizableamount = realizableamount.divide(baseqty, 10, RoundingMode.HALF_UP);
		BigDecimal fallpricescale = amount.subtract(realizableamount).multiply(new BigDecimal(100)).divide(amount, 2,
				RoundingMode.HALF_UP);

		BigDecimal hasamount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									   .getBigDecimal("hasamount");

		BigDecimal requireamount = amount.subtract(realizableamount);
		BigDecimal replenishamount = requireamount.subtract(hasamount);

		// Values are written in init mode, as in the other two recalculations, and each field is
		// pushed to the view explicitly with updateView before init mode ends.
		getModel().beginInit();
		getModel().setValue(fall_price_scale, fallpricescale, rowIndex);
		getModel().setValue(unit_realizable_amount, unitrealizableamount, rowIndex);
		getModel().setValue(replenish_amount, replenishamount, rowIndex);
		getModel().setValue(require_amount, requireamount, rowIndex);
		
		getView().updateView(fall_price_scale, rowIndex);
		getView().updateView(unit_realizable_amount, rowIndex);
		getView().updateView(replenish_amount, rowIndex);
		getView().updateView(require_amount, rowIndex);
		getModel().endInit();
	}

	private void unitrealizableamountChanged() {
		// Amounts round to the currency's amount precision, or to 10 places when no currency is
		// set.
		int amtPrecision = 10;
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (currency != null) {
			amtPrecision = currency.getInt("amtprecision");
		}

		int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
		BigDecimal baseqty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
		// Null base quantity or base price count as zero.
		baseqty = baseqty == null ? BigDecimal.ZERO : baseqty;

		BigDecimal baseprice = (BigDecimal) this.getModel().getValue("baseprice", rowIndex);
		baseprice = baseprice == null ? BigDecimal.ZERO : baseprice;

		BigDecimal unitrealizableamount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
												  .getBigDecimal(unit_realizable_amount);
		// Example: unit 80, quantity 10, precision 2 gives realizable 800.00; with base price 100
		// the scale is (100-80)*100/100 = 20.00 percent, measured on unit price rather than
		// amount.
		BigDecimal realizableamount = unitrealizableamount.multiply(baseqty).setScale(amtPrecision,
				RoundingMode.HALF_UP);
		BigDecimal fallpricescale = baseprice.subtract(unitrealizableamount).multiply(new BigDecimal(100)).divide(
				baseprice, 2, RoundingMode.HALF_UP);

		BigDecimal amount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									.getBigDecimal("amount");
		// Required and replenish follow the same rule as the other handlers: required = amount -
		// realizable, replenish = required - hasamount.
		BigDecimal requireamount = amount.subtract(realizableamount);
		BigDecimal hasamount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
				.getBigDecimal("hasamount");
		BigDecimal replenishamount = requireamount.subtract(hasamount);

		getModel().beginInit();
		getModel().setValue(fall_price_scale, fallpricescale, rowIndex);
		getModel().setValue(realizable_amount, realizableamount, rowIndex);
		getModel().setValue(require_amount, requireamount, rowIndex);
		getModel().setValue(replenish_amount, replenishamount, rowIndex);

		getView().updateView(fall_price_scale, rowIndex);
		getView().updateView(realizable_amount, rowIndex);
		getView().updateView(require_amount, rowIndex);
		getView().updateView(replenish_amount, rowIndex);
		getModel().endInit();
	}

	private void fallpricescaleChanged() {
		int amtPrecision = 10;
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if (currency != null) {
			amtPrecision = currency.getInt("amtprecision");
		}

		// 本月可变现金额=期末结存金额-（期末结存金额*跌价比例）
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
		BigDecimal baseqty = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									 .getBigDecimal("baseqty");
		BigDecimal amount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									.getBigDecimal("amount");
		BigDecimal fallpricescale = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
											.getBigDecimal(fall_price_scale);

		// Example: amount 1000 and scale 20 give 1000*(100-20)/100 = 800.00 at precision 2.
		BigDecimal realizableamount = amount.multiply(new BigDecimal(100).subtract(fallpricescale)).divide(
				new BigDecimal(100), amtPrecision, RoundingMode.HALF_UP);
		BigDecimal unitrealizableamount = BigDecimal.ZERO;
		// With zero base quantity the unit realizable amount stays zero instead of dividing.
		if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
			unitrealizableamount = realizableamount.divide(baseqty, 10, RoundingMode.HALF_UP);
		}

		BigDecimal requireamount = amount.subtract(realizableamount);
		BigDecimal hasamount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex))
									   .getBigDecimal("hasamount");
		BigDecimal replenishamount = requireamount.subtract(hasamount);

		getModel().beginInit();
		getModel().setValue(unit_realizable_amount, unitrealizableamount, rowIndex);
		getModel().setValue(realizable_amount, realizableamount, rowIndex);
		getModel().setValue(require_amount, requireamount, rowIndex);
		getModel().setValue(replenish_amount, replenishamount, rowIndex);

		getView().updateView(unit_realizable_amount, rowIndex);
		getView().updateView(realizable_amount, rowIndex);
		getView().updateView(require_amount, rowIndex);
		getView().updateView(replenish_amount, rowIndex);
		getModel().endInit();
	}

	private void initBillResolve() {
		// Init bills hide the quantity, price and amount columns listed in initBillHideFields.
		boolean initbill = (Boolean) this.getModel().getValue("isinitbill");
		getModel().beginInit();
		if (initbill) {
			getView().setVisible(false, initBillHideFields);
		}
		getModel().endInit();
	}

	private void accsettingChanged() {
		DynamicObject accsettingInfo = (DynamicObject) this.getModel().getValue("accsetting");
		// Rows are cleared before the null check, so removing the setting leaves an empty entry.
		this.getModel().deleteEntryData(entry);
		if (accsettingInfo == null) {
			return;
		}

		String provisionWay = accsettingInfo.getString("provisionway");
		this.getModel().deleteEntryData(entry);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		// The setter's fields and rows come from the setting joined with opening balances; see
		// getTableSetterBySetting.
		TableValueSetter vs = getTableSetterBySetting(accsettingInfo);
		int rowCount = vs.getCount();
		if (rowCount != 0) {
			model.batchCreateNewEntryRow(entry, vs);
		}
		model.endInit();
		this.getView().updateView(entry);
		// Rows are new and start at index 0, so the first rowCount rows are the generated ones;
		// outside way C their material is fixed by the setting and locked.
		if (!"C".equals(provisionWay)) {
			for (int i = 0; i < rowCount; i++) {
				this.getView().setEnable(Boolean.FALSE, i, new String[] { material });
				this.getView().updateView(material, i);
			}
		}

	}

	/**
	 * 根据跌价设置获取分录值
	 */
	private TableValueSetter getTableSetterBySetting(DynamicObject accsettingInfo) {
		TableValueSetter vs = new TableValueSetter();
		// entryDims holds query selects of the form "entry.x as x", while allRealDims is the
		// ordered column list that both names the setter fields and drives positional copying in
		// addTableSetterRow, so the two orders must stay in step.
		List<String> entryDims = getEntryRealDims(accsettingInfo);
		List<String> allRealDims = getRealDims(accsettingInfo);
		// Both lists are de-duplicated through a HashSet, so column order is the set's iteration
		// order.
		allRealDims = new ArrayList<>(new HashSet<>(allRealDims));

		entryDims = new ArrayList<>(new HashSet<>(entryDims));

		List<String> allDims = getAllDims(null);
		// Also resets which dimension columns the form shows for this setting.
		setDimVisible(allDims);

		String provisionWay = accsettingInfo.getString("provisionway");
		allRealDims.add("materialgroup");
		allRealDims.add(material);
		allRealDims.add("ownertype");
		allRealDims.add(unit_realizable_amount);
		allRealDims.add(fall_price_scale);
		allRealDims.add("invagefrom");
		allRealDims.add("invageto");
		allRealDims.add("expirydatefrom");
		allRealDims.add("expirydateto");

		entryDims.add("entry.ownertype as ownertype");
		entryDims.add("entry.unitrealizableamount as unitrealizableamount");
		entryDims.add("entry.fallpricescale as fallpricescale");
		entryDims.add("entry.invagefrom as invagefrom");
		entryDims.add("entry.invageto as invageto");
		entryDims.add("entry.expirydatefrom as expirydatefrom");
		entryDims.add("entry.expirydateto as expirydateto");

		// Setter fields are added in allRealDims order, then baseunit; each branch below appends
		// baseunit to allRealDims (and for way C warehousegroup after it, matching the extra
		// field) so positions line up.
		for (String string : allRealDims) {
			vs.addField(string);
		}
		vs.addField(baseunit);
		Object accsettingId = accsettingInfo.get("id");
		QFilter accsettingFilter = new QFilter("id", "=", accsettingId);

		// Setting dimensions excluding the group dimension serve as join keys to the balances;
		// provision dimensions are taken from the balance side.
		List<String> setDims = FallPriceHelper.getSetDimStrsWithoutGroup(accsettingInfo);
		Set<String> provDims = FallPriceHelper.getDropdownList(accsettingInfo.getString("provdimension"));

		// For a profit-center cost account, profitcenter is joined on like a setting dimension
		// unless the setting already provides it as a provision dimension.
		if (this.isProfitCenterAccount() && !provDims.contains("profitcenter")) {
			setDims.add("profitcenter");
		}

		DataSet initBalDs = getInitBalDs(accsettingInfo);

		if ("A".equals(provisionWay)) {

			allRealDims.add(baseunit);

			entryDims.add("entry.material.group as materialgroup");
			entryDims.add("entry.material as material");
			entryDims.add("entry.material.baseunit as baseunit");
			DataSet matSettingDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_fallprice_setting", String.join(",", new HashSet<>(entryDims)),
					accsettingFilter.toArray(), null);

			// Way A: each setting material is joined to its balances by the setting dimensions.
			matSettingDs = settingDsJoinBalDs(setDims, provDims, initBalDs, matSettingDs);
			addTableSetterRow(vs, allRealDims, matSettingDs, provisionWay);

		} else if ("B".equals(provisionWay)) {

			entryDims.add("entry.materialgroup as materialgroup");
			entryDims.add("entry.materialgroup.longnumber as grouplnum");
			allRealDims.add(baseunit);

			// 未设置物料分组标准时取默认分组标准
			String mgsSel = String.format(
					"case when (materialgroupstandard is null or materialgroupstandard = 0) then %s else materialgroupstandard end as materialgroupstandard",
					Long.valueOf(730148448254487552L));
			DataSet matGroupSettingDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_fallprice_setting", String.join(",", new HashSet<>(entryDims)) + ","
																+ "entry.materialgroup.longnumber" + "," + mgsSel,
					accsettingFilter.toArray(), null);

			Set<Long> matGroupIds = new HashSet<>(16);
			// Iterates a copy, so matGroupSettingDs is still available for the join below.
			for (Row row : matGroupSettingDs.copy()) {
				matGroupIds.add(row.getLong("materialgroup"));
			}

			String matGroupDLM = FallPriceHelper.getMatGroupDLM();
			// With no material groups in the setting, way B produces no rows.
			if (matGroupIds.size() > 0) {
				DataSet materialDataSet = getMatDsByMatGroup(matGroupIds, accsettingInfo);

				// Material and base unit are dropped from the setting side so the joined columns
				// come from the material-group detail data.
				List<String> settingFields = new ArrayList<>(Arrays.asList(matGroupSettingDs.getRowMeta().getFieldNames()));
				settingFields.remove(material);
				settingFields.remove(baseunit);
				// Keeps a material when its group long number equals the setting's group or lies
				// beneath it: setting group "01" matches "01" and "01" followed by the delimiter
				// and a child number, but not "011".
				String format = "matgrouplnum = grouplnum or StartsWith(matgrouplnum,grouplnum + '%s')";
				format = String.format(format, matGroupDLM);

				matGroupSettingDs = matGroupSettingDs.join(materialDataSet)
											.on("materialgroupstandard", "standard")
											.select(settingFields.toArray(new String[] {}),
													new String[] { material,
															baseunit, "matgrouplnum", "detailmatgroup" })
											.finish().filter(format);

				matGroupSettingDs = settingDsJoinBalDs(setDims, provDims, initBalDs, matGroupSettingDs);

				addTableSetterRow(vs, allRealDims, matGroupSettingDs, provisionWay);
			}

		} else if ("C".equals(provisionWay)) {
			vs.addField("warehousegroup");
			allRealDims.add(baseunit);
			allRealDims.add("warehousegroup");
			entryDims.add("entry.warehousegroup as warehousegroup");

			DataSet warehouseGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"cal_fallprice_setting", String.join(",", entryDims), accsettingFilter.toArray(), null);

			// Way C joins on the warehouse group as well, and takes material, base unit and
			// material group from the balances, so one setting row can expand to many materials.
			setDims.add("warehousegroup");
			provDims.add(material);
			provDims.add(baseunit);
			provDims.add("materialgroup");

			warehouseGroupDs = settingDsJoinBalDs(setDims, provDims, initBalDs, warehouseGroupDs);

			addTableSetterRow(vs, allRealDims, warehouseGroupDs, provisionWay);
		}

		return vs;
	}

	/** 是否成本类型为C */
	private boolean isProfitCenterAccount() {
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null) {
			return false;
		}

		// Looks up the account's cost type by id; true only when it is "C".
		DynamicObject costTypeObj = QueryServiceHelper.queryOne("cal_bd_costaccount",
				"accountcosttype", new QFilter[] { new QFilter("id", "=", costAccount.getPkValue()) });

		return costTypeObj != null && "C".equals(costTypeObj.getString("accountcosttype"));
	}

	/** 跌价分录维度设置 */
	private List<String> getEntryRealDims(DynamicObject accsettingInfo) {
		List<String> entryDims = new ArrayList<>(16);
		// 核算维度
		String[] setDimArr = FallPriceHelper
									 .getDropdownListStr(accsettingInfo.getString("setdimension"))
									 .split(",");
		Set<String> setDims = new HashSet<>(Arrays.asList(setDimArr));
		// Empty strings from splitting a blank dropdown value are dropped so no "entry. as "
		// select is built.
		setDims.remove("");
		for (String realDim : setDims) {
			entryDims.add("entry." + realDim + " as " + realDim);
		}
		return entryDims;
	}

	/** 所有维度设置（去重） */
	private List<String> getRealDims(DynamicObject accsettingInfo) {
		String[] setDimArr = FallPriceHelper
									 .getDropdownListStr(accsettingInfo.getString("setdimension"))
									 .split(",");
		List<String> setDims = new ArrayList<>(Arrays.asList(setDimArr));
		// Union of setting and provision dimensions, de-duplicated, plus profitcenter for a
		// profit-center cost account.
		Set<String> realDims = FallPriceHelper.getDropdownList(accsettingInfo.getString("provdimension"));
		setDims.addAll(realDims);
		Set<String> allRealDimSet = new HashSet<>(setDims);
		allRealDimSet.remove("");
		// 如果成本类型为C 则添加利润中心字段
		if (this.isProfitCenterAccount()) {
			allRealDimSet.add("profitcenter");
		}

		setDims = new ArrayList<>(allRealDimSet);
		return setDims;
	}

	private DataSet getMatDsByMatGroup(Set<Long> matGroupIds, DynamicObject accsettingInfo) {
		Long mgsId = accsettingInfo.getLong("materialgroupstandard_id");
		// A null or zero standard on the setting falls back to the same default standard id used
		// in the way B query.
		mgsId = mgsId == null || mgsId.equals(0L) ? Long.valueOf(730148448254487552L) : mgsId;
		StandGroupBaseDataConverter baseDataParser = new StandGroupBaseDataConverter("bd_materialgroupdetail",
				material);
		// Returns per material its standard, base unit, group long number and detail group, which
		// the way B join and prefix filter rely on.
		String matSelField = "standard,material,group.longnumber as matgrouplnum,material.baseunit baseunit,group detailmatgroup";
		DataSet materialDataSet = baseDataParser.getBaseDataDs(mgsId, matGroupIds, matSelField);
		return materialDataSet;
	}

	private List<String> getAllDims(List<String> entryDims) {
		List<String> allDims = new ArrayList<>(16);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
		// Every combo item of the setting-dimension field except "x" is a possible entry column;
		// when a list is passed, matching "entry.x as x" selects are appended to it.
		List<ValueMapItem> setDimensions = ((MulComboProp) dataEntityType.getAllFields().get("setdimension"))
												   .getComboItems();
		for (ValueMapItem dim : setDimensions) {
			if (dim.getValue().equals("x")) {
				continue;
			}

			allDims.add(dim.getValue());
			if (entryDims != null) {
				entryDims.add("entry." + dim.getValue() + " as " + dim.getValue());
			}
		}
		return allDims;
	}

	private void setDimVisible(List<String> allDims) {
		DynamicObject accsettingInfo = (DynamicObject) this.getModel().getValue("accsetting");
		if (accsettingInfo == null) {
			// Without a setting, every dimension column is hidden.
			getView().setVisible(Boolean.FALSE, allDims.toArray(new String[] {}));
		} else {
			String[] setDims = FallPriceHelper
									   .getDropdownListStr(accsettingInfo.getString("setdimension"))
									   .split(",");
			// 提供维度
			String[] provDims = FallPriceHelper
										.getDropdownListStr(accsettingInfo.getString("provdimension"))
										.split(",");

			// Hide all first, then show only this setting's dimensions, so columns left from a
			// previous setting disappear.
			getView().setVisible(Boolean.FALSE, allDims.toArray(new String[] {}));
			getView().setVisible(Boolean.TRUE, setDims);
			getView().setVisible(Boolean.TRUE, provDims);
			// 显示利润中心
			if (this.isProfitCenterAccount()) {
				getView().setVisible(Boolean.TRUE, new String[] { "profitcenter" });
			}

			String provisionWay = accsettingInfo.getString("provisionway");
			// Warehouse group columns appear only for provision way C.
			getView().setVisible(Boolean.FALSE, new String[] { "warehousegroup", "warehousegroupname" });
			if ("C".equals(provisionWay)) {
				getView().setVisible(Boolean.TRUE, new String[] { "warehousegroup", "warehousegroupname" });
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addF7Listener(this, new String[] { "org", "costaccount", "accsetting" });
	}

	/**
	 * Controls that do not exist on the form are skipped.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		int len = f7Name.length;

		for (int i = 0; i < len; ++i) {
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}

	}

	/**
	 * 成本账簿修改时，更新币别、期间及日期字段
	 */
	private void costaccountChanged() {
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount == null) {
			// Without a cost account, the dates, period, currency and profit-center column are all
			// cleared.
			getModel().setValue("bizdate", null);
			getModel().setValue("bookdate", null);
			getModel().setValue("periodid", null);
			getModel().setValue("currency", null);

			this.getView().setVisible(Boolean.FALSE, new String[] { "profitcenter" });
			return;
		}

		String accountCostType = QueryServiceHelper.queryOne("cal_bd_costaccount",
				"accountcosttype", new QFilter[] { new QFilter("id", "=", costAccount.getPkValue()) })
										 .getString("accountcosttype");

		this.getView().setVisible("C".equals(accountCostType),
				new String[] { "profitcenter" });

		// Currency comes from the first row of the account's calculation policy.
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy",
				"id,currency",
				new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
		getModel().setValue("currency", (coll.get(0)).get("currency"));

		// Period and both dates follow the account's current period, both dates set to its end
		// date; when no current period exists they keep their previous values.
		DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
		if (currentPeriod != null) {
			getModel().setValue("periodid", currentPeriod.getPkValue());
			getModel().setValue("bizdate", currentPeriod.getDate("enddate"));
			getModel().setValue("bookdate", currentPeriod.getDate("enddate"));
			getModel().setValue("period", 0);

		}
	}

	/**
	 * 核算组织切换后，更新成本帐簿
	 */
	private void calorgChanged() {
		DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
		if (calOrg == null) {
			return;
		}
		// When the org has no cost account, the current one is left unchanged.
		DynamicObject costaccout = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
		if (costaccout != null) {
			this.getModel().setValue("costaccount", costaccout.get("id"));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if ("org".equals(key)) {
			beforeF7Select4Calorg(e);
		} else if ("costaccount".equals(key)) {
			beforeF7Select4Costaccount(e);
		} else if ("accsetting".equals(key)) {
			beforeF7Select4AccSetting(e);
		}

	}

	private void beforeF7Select4AccSetting(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		// Starts from a filter on id -1, used when neither cost account nor org is chosen;
		// otherwise settings are matched by cost account if set, else by org.
		QFilter q = new QFilter("id", "=", -1L);
		if (costaccount != null) {
			q = new QFilter("costaccount", "=", costaccount.getPkValue());
		} else if (calOrg != null) {
			q = new QFilter("calorg", "=", calOrg.getPkValue());
		}
		// Only settings with status C that are enabled can be picked.
		q.and("status", "=", Character.valueOf('C'));
		q.and("enable", "=", true);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

	}

	private void beforeF7Select4Costaccount(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrg != null) {
			q = new QFilter("calorg", "=", calOrg.getPkValue());
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		} else {
			// Picking a cost account without an org is refused with a message rather than showing
			// an unfiltered list.
			throw new KDBizException(ResManager.loadKDString("请输入核算组织。", "FallPriceProvBillPlugin_0", "fi-cal-formplugin", new Object[0]));
		}
	}

	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// 根据用户权限过滤核算组织
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_price_provbill",
				"47156aff000000ac");
		if (list != null) {
			QFilter q = new QFilter("id", "in", list);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * 导入后按跌价设置重新生成分录，只保留与导入数据维度一致的行
	 *
	 * @param accsettingInfo
	 */
	private void settingAndImportDataIntersection(DynamicObject accsettingInfo) {
		String[] setDims = FallPriceHelper
								   .getDropdownListStr(accsettingInfo.getString("setdimension"))
								   .split(",");

		String[] provDims = FallPriceHelper
									.getDropdownListStr(accsettingInfo.getString("provdimension"))
									.split(",");
		// 如果成本类型为C 则添加利润中心字段
		if (this.isProfitCenterAccount()) {
			// Adds profitcenter to the setting dimensions under the same rule as
			// getTableSetterBySetting, so imported and generated keys carry the same parts.
			Set<String> setDimSet = new HashSet<>(Arrays.asList(setDims));
			Set<String> provDimSet = new HashSet<>(Arrays.asList(provDims));
			if (!provDimSet.contains("profitcenter")) {
				setDimSet.add("profitcenter");
				setDimSet.remove("");
				setDims = setDimSet.toArray(new String[] {});
			}
		}

		// Imported rows are read before the entry is cleared below.
		Map<String, List<Map<String, Object>>> importDimValuesMap = getSetDimImportValueMap(
				accsettingInfo, setDims, provDims);

		TableValueSetter vs = getTableSetterBySetting(accsettingInfo);

		// The new setter has the generated fields plus hasamount and id as its last two, so
		// imported values land at fixed tail positions.
		TableValueSetter newVs = new TableValueSetter();

		List<String> fields = vs.getFields();
		for (String field : fields) {
			newVs.addField(field);
		}
		newVs.addField("hasamount");
		newVs.addField("id");
		List<String> newVsFields = newVs.getFields();

		String provisionWay = accsettingInfo.getString("provisionway");

		for (int i = 0; i < vs.getCount(); i++) {

			StringBuilder sb = new StringBuilder();
			Object matGroup = vs.get("materialgroup", i);
			Object warehouseGroup = vs.get("warehousegroup", i);
			Object material = vs.get("material", i);
			// A key is built per generated row: provision-way dimensions, setting dimensions, age
			// and expiry bounds, then provision dimensions, comma separated, e.g. way A with
			// warehouse gives "material,warehouse,agefrom,ageto,expfrom,expto".
			appendProvWayDim(sb, provisionWay, material, matGroup, warehouseGroup);

			for (String item : setDims) {
				if (item.isEmpty()) {
					continue;
				}

				// getDimValue turns base data into its id and empty values into 0 or "", matching
				// how imported rows are keyed.
				sb.append(getDimValue(item, vs.get(item, i)));
				sb.append(",");

			}

			sb.append((Object) vs.get("invagefrom", i));
			sb.append(",");
			sb.append((Object) vs.get("invageto", i));
			sb.append(",");
			sb.append((Object) vs.get("expirydatefrom", i));
			sb.append(",");
			sb.append((Object) vs.get("expirydateto", i));
			sb.append(",");

			for (String item : provDims) {
				if (item.isEmpty()) {
					continue;
				}

				sb.append(getDimValue(item, vs.get(item, i)));
				sb.append(",");
			}

			// Drops the trailing comma.
			String key = sb.substring(0, sb.length() - 1);
			List<Map<String, Object>> importValues = importDimValuesMap.get(key);

			if (importValues != null && !importValues.isEmpty()) {
				Map<String, Object> firstImportValue = importValues.get(0);
				// Each imported row is consumed once: two generated rows with the same key take
				// two imported rows in order, and generated rows with no remaining match are not
				// kept.
				importValues.remove(0);
				Object[] newRow = new Object[newVsFields.size()];

				for (int index = 0; index < fields.size(); index++) {
					newRow[index] = vs.get(fields.get(index), i);
				}

				// Carries over the imported provided amount and entry id onto the regenerated row.
				newRow[newVsFields.size() - 2] = firstImportValue.get("hasamount");
				newRow[newVsFields.size() - 1] = firstImportValue.get("entry.id");

				newVs.addRow(newRow);

			}
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		int rowCount = newVs.getCount();
		// The imported rows are replaced wholesale by the matched rows.
		model.deleteEntryData(entry);
		if (rowCount != 0) {
			model.batchCreateNewEntryRow(entry, newVs);
		}
		model.endInit();
		getView().updateView(entry);
	}

	private void appendProvWayDim(StringBuilder sb, String provisionWay, Object material, Object materialgroup,
			Object warehousegroup) {
		// Way A keys on material, B on material and material group, C on material and warehouse
		// group.
		if (provisionWay.equals("A")) {
			sb.append(material);
			sb.append(",");
		}
		if (provisionWay.equals("B")) {
			sb.append(material);
			sb.append(",");
			sb.append(materialgroup);
			sb.append(",");
		}
		if (provisionWay.equals("C")) {
			sb.append(material);
			sb.append(",");
			sb.append(warehousegroup);
			sb.append(",");
		}
	}

	/**
	 * 获取当前跌价分录的维度值，用于设置维度与导入的维度比较
	 *
	 * @param setDims
	 * @param provDims
	 */
	private Map<String, List<Map<String, Object>>> getSetDimImportValueMap(DynamicObject accsettingInfo, String[] setDims, String[] provDims) {
		// Key building mirrors settingAndImportDataIntersection so both sides produce equal
		// strings for equal dimension values.
		Map<String, List<Map<String, Object>>> importDimValuesMap = new HashMap<>(16);
		String provisionWay = accsettingInfo.getString("provisionway");
		int rowCount = this.getModel().getEntryEntity(entry).size();
		for (int i = 0; i < rowCount; i++) {
			Map<String, Object> importRowDimValue = new HashMap<>(16);
			StringBuilder sb = new StringBuilder();
			Object matGroup = this.getModel().getValue("materialgroup", i);
			matGroup = getDimValue("materialgroup", matGroup);
			Object warehouseGroup = this.getModel().getValue("warehousegroup", i);
			warehouseGroup = getDimValue("warehousegroup", warehouseGroup);

			Object material = this.getModel().getValue("material", i);
			material = getDimValue("material", material);
			appendProvWayDim(sb, provisionWay, material, matGroup, warehouseGroup);

			for (String item : setDims) {
				if (item.isEmpty()) {
					continue;
				}

				Object dimValue = this.getModel().getValue(item, i);
				dimValue = getDimValue(item, dimValue);
				sb.append(dimValue);
				sb.append(",");
				importRowDimValue.put(item, dimValue);

			}
			sb.append(this.getModel().getValue("invagefrom", i));
			sb.append(",");
			sb.append(this.getModel().getValue("invageto", i));
			sb.append(",");
			sb.append(this.getModel().getValue("expirydatefrom", i));
			sb.append(",");
			sb.append(this.getModel().getValue("expirydateto", i));
			sb.append(",");
			for (String item : provDims) {
				if (item.isEmpty()) {
					continue;
				}

				Object dimValue = this.getModel().getValue(item, i);
				dimValue = getDimValue(item, dimValue);
				sb.append(dimValue);
				sb.append(",");
				importRowDimValue.put(item, dimValue);

			}

			String key = sb.substring(0, sb.length() - 1);
			// Rows sharing a key are listed in entry order, which is the order they are consumed
			// in.
			List<Map<String, Object>> importRowValue = importDimValuesMap.computeIfAbsent(key, k -> new ArrayList<>());
			importRowDimValue.put("material", material);
			importRowDimValue.put("hasamount", this.getModel().getValue("hasamount", i));
			// Keeps the provided amount and entry id so the regenerated row can reuse them.
			importRowDimValue.put("entry.id", this.getModel().getEntryEntity(entry).get(i).getPkValue());

			importRowValue.add(importRowDimValue);
		}
		return importDimValuesMap;
	}

	/**
	 * 获取某维度值，如果为空 基础资料取0，文本取""
	 */
	private Object getDimValue(String dimField, Object dimValue) {
		// Base data values compare by id; a null on a base data field becomes 0L and on a text
		// field "", so empty dimensions from the two sides give the same key text.
		if (dimValue instanceof DynamicObject) {
			dimValue = ((DynamicObject) dimValue).getPkValue();
		}
		if (dimValue == null && this.getModel().getDataEntityType().findProperty(dimField) instanceof BasedataProp) {
			dimValue = 0L;
		}
		if (dimValue == null && this.getModel().getDataEntityType().findProperty(dimField) instanceof TextProp) {
			dimValue = "";
		}

		return dimValue;
	}

	/**
	 * Columns hidden on init bills by initBillHideFields.
	 */
	private static final String[] initBillHideFields = new String[] { "baseqty", "baseprice",
			"amount", "fallpricescale", "unitrealizableamount",
			"realizableamount", "requireamount", "replenishamount",
			"rushbaseqty", "rushamount", };

	/**
	 * 获取初始库存余额数据，供各计提方式与跌价设置关联
	 */
	private DataSet getInitBalDs(DynamicObject accsettingInfo) {

		List<String> setDims = FallPriceHelper.getSetDimStrsWithoutGroup(accsettingInfo);
		String[] provDims = FallPriceHelper
									.getDropdownListStr(accsettingInfo.getString("provdimension"))
									.split(",");
		Set<String> balDims = new HashSet<>(setDims);
		balDims.addAll(Arrays.asList(provDims));
		// Material group and warehouse group are selected under aliases so they join to the
		// setting columns of the same name.
		balDims.add("material.group as materialgroup");
		balDims.add("warehouse.group as warehousegroup");
		balDims.add(material);
		balDims.add(baseunit);
		balDims.remove("");
		// 如果成本类型为C 则添加利润中心字段
		if (this.isProfitCenterAccount()) {
			balDims.add("profitcenter");
		}

		String balDimSelects = String.join(",", balDims);
		List<QFilter> balFilter = new ArrayList<>(16);
		QFilter orgf = new QFilter("calorg", "=", getModel().getValue("org_id"));
		balFilter.add(orgf);
		Object costaccountId = this.getModel().getValue("costaccount_id");
		QFilter acctf = new QFilter("costaccount", "=", costaccountId);
		balFilter.add(acctf);
		// Only period 0 balances with an org owner type are read.
		QFilter periodf = new QFilter("period", "=", 0L);
		balFilter.add(periodf);
		QFilter ownerTypef = new QFilter("ownertype", "=", "bos_org");
		balFilter.add(ownerTypef);
		String balName = "cal_balance";
		// Reads cal_bal instead of cal_balance when the new balance model is active.
		boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
		if (isNewBalance) {
			balName = "cal_bal";
		}

		DataSet balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, balDimSelects,
				balFilter.toArray(new QFilter[] {}), null);

		return balDs;
	}

	private DataSet settingDsJoinBalDs(List<String> setDims, Set<String> provDims, DataSet initBalDs,
			DataSet settingDs) {

		List<String> groupDims = new ArrayList<String>(setDims);
		groupDims.addAll(provDims);
		// Grouping by all dimensions with no aggregates leaves one row per distinct dimension
		// combination.
		initBalDs = initBalDs.groupBy(groupDims.toArray(new String[] {})).finish();
		JoinDataSet matSettingJoinBalDs = settingDs.leftJoin(initBalDs);
		Set<String> settingFieldSet = new HashSet<>(Arrays.asList(settingDs.getRowMeta().getFieldNames()));
		// Joins only on setting dimensions the setting data actually has.
		for (String item : setDims) {
			if (settingFieldSet.contains(item)) {
				matSettingJoinBalDs.on(item, item);
			}
		}
		Set<String> settingAllFields = new HashSet<>(settingFieldSet);
		// Removes from the caller's set every field the setting side already supplies, so the
		// balance side only adds provision columns; profitcenter is added back when it is a join
		// key missing from the setting side.
		provDims.removeAll(settingAllFields);
		if (setDims.contains("profitcenter")
					&& !settingFieldSet.contains("profitcenter")) {
			provDims.add("profitcenter");
		}

		// Left join: a setting row with no balance still gives one row with null provision
		// dimensions; a setting warehouse W1 with balances at locations L1 and L2 gives two rows.
		settingDs = matSettingJoinBalDs
							.select(settingDs.getRowMeta().getFieldNames(), provDims.toArray(new String[] {}))
							.finish();
		return settingDs;
	}

	private void addTableSetterRow(TableValueSetter vs, List<String> allDims, DataSet settingDsJoinBalDs,
			String provisionWay) {

		// For way B the material group column is filled from the detail group of the matched
		// material, not from the setting's group.
		boolean isProvMatGroup = "B".equals(provisionWay);

		// The dataset is closed after copying, and values are copied by position in allDims order.
		try (DataSet settingDataset = settingDsJoinBalDs) {

			int size = allDims.size();
			Object[] values = new Object[size];
			for (Row row : settingDataset) {
				for (int i = 0; i < size; i++) {
					String field = allDims.get(i);
					if ("materialgroup".equals(field) && isProvMatGroup) {
						field = "detailmatgroup";
					}
					values[i] = row.get(field);
				}
				vs.addRow(values);
			}

		}

	}

}
