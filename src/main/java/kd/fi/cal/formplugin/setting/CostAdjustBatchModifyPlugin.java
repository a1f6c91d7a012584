/*
 * Drives a batch-modify dialog that writes chosen field values onto the cost adjustment bills
 * passed in the ids custom parameter, or onto the entity named by caldifffromentity when that is
 * set. On creation, getBatchModifyComBo builds the field-choice combo from cal_batchmodify
 * metadata and caches the offered names as allFields. setDefaultSelect and setOwnerDefault then
 * fill in default values. propertyChanged shows the selected fields and hides the rest. On OK,
 * click checks which fields must be chosen together, and chenckNullFields asks for confirmation
 * when a chosen field is empty; confirmCallBack or chenckNullFields then calls doModifyBills.
 * doModifyBills loads the bills, writes header and entry values, checks must-input dimensions and
 * saves the bills that pass. beforeF7Select limits the four lookups using the first bill's cost
 * account and calc org.
 */
package kd.fi.cal.formplugin.setting;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Acts as its own F7 listener: registerListener passes this plugin to addF7Listener, so
 * beforeF7Select receives the events of the four lookup fields.
 */
public class CostAdjustBatchModifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Maps cost account id to must-input division dimension names; doModifyBills replaces it on
	 * the cost adjustment bill path and reads it per bill.
	 */
	private Map<Long, Set<String>> divideDimsMap = new HashMap<>(16);
	/**
	 * Maps calc org id to difference allocation dimension names; doModifyBills fills it only when
	 * caldifffromentity is set.
	 */
	private Map<Long, Set<String>> orgAndDiffDimsMap = new HashMap<>(16);
	/**
	 * Key of the multi-select combo; its value is a comma-joined string of the chosen field names,
	 * and the key itself is left out of the combo's items.
	 */
	private static final String ModifyFields = "modifyfields";
	/**
	 * Localized dimension label that doModifyBills inserts into its must-input error messages.
	 */
	private String dimInfoStr = "";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
		addF7Listener(this, "storageorgunit", "warehouse", "owner", "location");
	}

	/**
	 * Controls that are not found are skipped without error, so a missing field name only means
	 * that field gets no filter.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		int len = f7Name.length;
		for (int i = 0; i < len; i++) {
			f7 = (BasedataEdit) this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters here: initSelectFields caches allFields, which propertyChanged reads,
		// before setDefaultSelect writes into the combo. setOwnerDefault acts only for billstatus
		// A.
		super.afterCreateNewData(e);
		String billStatus = (String) getView().getFormShowParameter().getCustomParam("billstatus");
		initSelectFields(billStatus);
		setDefaultSelect(billStatus);
		setOwnerDefault(billStatus);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// setDefaultSelect writes the value with a leading comma, for example
		// ",adminorg,cstype,custsupplier,productline", so it passes through trimComma before being
		// split.
		String[] selectFields = CommonUtils.trimComma((String) getModel().getValue(ModifyFields)).split(",");
		this.getView().setVisible(Boolean.TRUE, selectFields);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		// 选择修改字段
		if (ModifyFields.equals(propertyName)) {
			// allFields is written to the page cache by getBatchModifyComBo, so this branch
			// depends on initSelectFields having run first.
			String[] allFields = getView().getPageCache().get("allFields").split(",");
			Set<String> allFieldsSet = new HashSet<>(16);
			for (String fields : allFields) {
				allFieldsSet.add(fields);
			}
			String selectFieldsString = (String) getModel().getValue(ModifyFields);
			// 全部取消勾选时隐藏所有字段
			if (selectFieldsString == null) {
				getView().setVisible(Boolean.FALSE, allFieldsSet.toArray(new String[0]));
				return;
			}
			String[] selectFields = CommonUtils.trimComma(selectFieldsString).split(",");
			Set<String> selectFieldsSet = new HashSet<>(16);
			for (String fields : selectFields) {
				selectFieldsSet.add(fields);
			}
			// 去除要显示的字段
			allFieldsSet.removeAll(selectFieldsSet);
			// Example: with allFields "a,b,c" and selection "a,c", fields a and c are shown and b
			// is hidden.
			this.getView().setVisible(Boolean.TRUE, selectFieldsSet.toArray(new String[0]));
			getView().setVisible(Boolean.FALSE, allFieldsSet.toArray(new String[0]));

		}
		//库存组织变了，仓库也清空
		else if ("storageorgunit".equals(propertyName)) {
			this.getModel().setValue("warehouse", null);
		}
		// 仓库改变，仓位清空
		else if ("warehouse".equals(propertyName)) {
			this.getModel().setValue("location", null);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Checks the required field pairings in a fixed order and stops at the first one that
		// fails; each check is a String.contains substring test on the raw comma string.
		if (evt.getSource() instanceof Button) {
			if ("btnok".equals(((Button) evt.getSource()).getKey())) {
				String selectFieldsString = (String) getModel().getValue(ModifyFields);
				if (selectFieldsString == null) {
					getView().showErrorNotification(ResManager.loadKDString("请选择需要修改的字段。",
							"CostAdjustBatchModifyPlugin_1", "fi-cal-formplugin", new Object[0]));
					return;
				}
				// Together with the next check, this forces cstype and custsupplier to be either
				// both selected or both unselected.
				if (selectFieldsString.contains("cstype") && !selectFieldsString.contains("custsupplier")) {
					getView().showErrorNotification(ResManager.loadKDString("修改字段勾选“往来类型”时必须勾选“往来单位”。",
							"CostAdjustBatchModifyPlugin_2", "fi-cal-formplugin", new Object[0]));
					return;
				}
				if (selectFieldsString.contains("custsupplier") && !selectFieldsString.contains("cstype")) {
					getView().showErrorNotification(ResManager.loadKDString("修改字段勾选“往来单位”时必须勾选“往来类型”。",
							"CostAdjustBatchModifyPlugin_3", "fi-cal-formplugin", new Object[0]));
					return;
				}
				// This check and the storageorgunit check below make warehouse and storageorgunit
				// require each other, and location additionally requires warehouse.
				if (selectFieldsString.contains("warehouse") && !selectFieldsString.contains("storageorgunit")) {
					getView().showErrorNotification(ResManager.loadKDString("修改字段勾选仓库时必须勾选库存组织。",
							"CostAdjustBatchModifyPlugin_4", "fi-cal-formplugin", new Object[0]));
					return;
				}
				if (selectFieldsString.contains("location") && !selectFieldsString.contains("warehouse")) {
					getView().showErrorNotification(ResManager.loadKDString("修改字段勾选仓位时必须勾选仓库",
							"CostAdjustBatchModifyPlugin_5", "fi-cal-formplugin", new Object[0]));
					return;
				}
				if(selectFieldsString.contains("storageorgunit") && !selectFieldsString.contains("warehouse")) {
					getView().showErrorNotification(ResManager.loadKDString("修改字段勾选库存组织时必须勾选仓库",
							"CostAdjustBatchModifyPlugin_7", "fi-cal-formplugin", new Object[0]));
					return;
				}
				// Once every pairing passes, modification goes through chenckNullFields, either at
				// once or after the user confirms.
				chenckNullFields(selectFieldsString);
			}
		}
	}

	/**
	 * Collects the display names of selected fields whose form value is null or an empty string.
	 * If there are any, it shows a Yes/No confirm with id callbackId and returns, leaving
	 * doModifyBills to confirmCallBack; otherwise it modifies at once.
	 */
	private void chenckNullFields(String selectFieldsString) {
		String[] selectFields = CommonUtils.trimComma((String) selectFieldsString).split(",");
		StringBuilder nullFieldName = new StringBuilder();
		// Keyed by field name so each field appears once; because it is a HashMap, the names in
		// the message follow no fixed order.
		Map<String, String> nullFieldMap = new HashMap<>(16);
		for (String field : selectFields) {
			Object filedObject = getModel().getValue(field);
			if (filedObject == null || "".equals(filedObject)) {
				String fieldKey = getModel().getDataEntityType().getProperty(field).getName();
				String name = getModel().getDataEntityType().getProperty(field).getDisplayName().toString();
				nullFieldMap.put(fieldKey, name);
			}
		}
		if (nullFieldMap.size() > 0) {
			for (Map.Entry<String, String> entry : nullFieldMap.entrySet()) {
				String name = entry.getValue();
				nullFieldName.append(name);
				nullFieldName.append(',');
			}
			// Example: empty warehouse and owner values produce one message naming both, joined by
			// a comma, with the trailing comma trimmed.
			if (CommonUtils.trimComma(nullFieldName.toString()).length() != 0) {
				ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("callbackId", this);
				String confirmMsg = String.format(
						ResManager.loadKDString("“%1$s”字段值为空，请确认是否要批量清空？",
								"CostAdjustBatchModifyPlugin_12", "fi-cal-formplugin", new Object[0]),
						CommonUtils.trimComma(nullFieldName.toString()));
				this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, callBackListener);
				return;
			}
		}
		doModifyBills();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		Object[] ids = ((JSONArray) getView().getFormShowParameter().getCustomParam("ids")).toArray();
		String fromentity = (String) getView().getFormShowParameter().getCustomParam("caldifffromentity");
		DynamicObject billInfo = null;
		if (StringUtils.isEmpty(fromentity)) {
			billInfo = BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjustbill", "costaccount,calorg");
		} else {
			billInfo = BusinessDataServiceHelper.loadSingle(ids[0], fromentity, "costaccount,calorg");
		}
		DynamicObject costAccount = billInfo.getDynamicObject("costaccount");
		DynamicObject calOrg = billInfo.getDynamicObject("calorg");
		if ("owner".equals(key)) {
			beforeF7Select4Owner(e, costAccount);
		} else if ("storageorgunit".equals(key)) {
			beforeF7Select4Storageorg(e, calOrg);
		} else if ("warehouse".equals(key)) {
			beforeF7Select4WareHouse(e);
		} else if ("location".equals(key)) {
			beforeF7Select4Location(e);
		}

	}

	/**
	 * 货主显示范围：成本账簿的核算体系中设置的记账范围对应的货主组织
	 */
	private void beforeF7Select4Owner(BeforeF7SelectEvent e, DynamicObject costAccount) {
		// An empty owner list raises a business exception, which stops the lookup from opening.
		Long[] ownerIsArray = AccountingSysHelper.getOwners(costAccount.getLong("id"));
		if (ownerIsArray.length == 0) {
			throw new KDBizException(
					ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "CostAdjustBatchModifyPlugin_9",
							"fi-cal-formplugin", new Object[0]));
		}
		QFilter q = new QFilter("id", "in", ownerIsArray);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 库存组织显示范围：核算组织对应的库存组织
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e, DynamicObject calOrg) {
		// Only the storage orgs that OrgHelper returns for the first bill's calc org can be
		// chosen.
		List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
		QFilter q = new QFilter("id", "in", list);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 仓库显示范围：所选库存组织下的仓库
	 */
	private void beforeF7Select4WareHouse(BeforeF7SelectEvent e) {
		// Reads the storageorgunit currently on this form, so it must be filled before a warehouse
		// is picked; SCMHelper is given the org's number, not its id.
		DynamicObject storageorgUnit = (DynamicObject) getModel().getValue("storageorgunit");
		Set<Object> set = new HashSet<>();
		if (storageorgUnit == null) {
			throw new KDBizException(ResManager.loadKDString("请输入库存组织。", "CostAdjustBatchModifyPlugin_10",
					"fi-cal-formplugin", new Object[0]));
		}
		Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(storageorgUnit.getString("number"));
		if (warehouseIds != null) {
			for (long id : warehouseIds) {
				set.add(id);
			}
		}
		// Starts from an id = -1 filter and switches to the in-filter only when at least one
		// warehouse id came back, so a null or empty result still sets a filter.
		QFilter q = new QFilter("id", "=", -1L);
		if (set.size() > 0) {
			q = new QFilter("id", "in", set);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 仓位显示范围：所选仓库下的仓位
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		// The warehouse on this form must be chosen first; once that check passes, the initial -1
		// filter is always replaced by the location filter.
		DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse");
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouse == null) {
			throw new KDBizException(ResManager.loadKDString("请先录入仓库", "CostAdjustBatchModifyPlugin_11",
					"fi-cal-formplugin", new Object[0]));
		}
		Set<Object> set = new HashSet<>();
		set.add(warehouse.getLong("id"));
		q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 根据单据状态初始化界面下拉列表
	 */
	private void initSelectFields(String billStatus) {
		List<String> list = new ArrayList<>();
		// Building the items also caches allFields in the page cache, which propertyChanged reads.
		List<ComboItem> items = getBatchModifyComBo(list, billStatus);
		ComboEdit co = (ComboEdit) this.getView().getControl(ModifyFields);
		co.setComboItems(items);
		co.selectedStore(items);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		// Only "Yes" proceeds with the modification. Any other result cancels.
		if (e.getCallBackId().equals("callbackId")) {
			if (!MessageBoxResult.Yes.equals(result)) {
				return;
			}
			doModifyBills();
		}
	}

	/**
	 * Copies each selected form value onto the header or the entry rows of every loaded bill.
	 * Bills that fail a must-input dimension check are left unsaved, the others are saved, and the
	 * result is reported back to the parent form.
	 */
	private void doModifyBills() {
		String fieldNames = CommonUtils.trimComma((String) getModel().getValue(ModifyFields));
		String[] selectFields = fieldNames.split(",");
		Map<String, Object> fieldsMap = new HashMap<>(16);
		StringBuilder adjustSelectFields = new StringBuilder();
		// 拿到界面的修改信息
		for (String field : selectFields) {
			Object fieldValue = getModel().getValue(field);
			fieldsMap.put(field, fieldValue);
			adjustSelectFields.append(field);
			adjustSelectFields.append(',');
		}
		// When warehouse is chosen without location, location is also loaded so it can be cleared
		// on the rows. accounttype is loaded whenever warehouse is chosen, and click makes
		// warehouse required by both storageorgunit and location, so every accounttype reset below
		// has it loaded.
		if (fieldNames.contains("warehouse") && !fieldNames.contains("location")) {
			adjustSelectFields.append("location");
			adjustSelectFields.append(',');
		}
		if (fieldNames.contains("warehouse")) {
			adjustSelectFields.append("accounttype");
			adjustSelectFields.append(',');
		}
		// Drops the final comma. Example: a selection of "storageorgunit,warehouse" gives
		// "storageorgunit,warehouse,location,accounttype".
		String adjustSelectString = adjustSelectFields.substring(0, adjustSelectFields.length() - 1);

		Object[] ids = ((JSONArray) getView().getFormShowParameter().getCustomParam("ids")).toArray();
		String fromentity = (String) getView().getFormShowParameter().getCustomParam("caldifffromentity");

		DynamicObject[] billInfos = null;

		// An empty caldifffromentity selects the cost adjustment bill path, which uses the account
		// division dimensions; otherwise that entity is loaded and the org difference dimensions
		// are used.
		boolean isAdjBill = StringUtils.isEmpty(fromentity);
		if (isAdjBill) {
			billInfos = BusinessDataServiceHelper.load("cal_costadjustbill",
					CommonUtils.trimComma(adjustSelectString) + ",entryentity,isupdatecost,billno,costaccount,calorg,billstatus",
							new QFilter("id", "in", ids).toArray());
		} else {
			billInfos = BusinessDataServiceHelper.load(fromentity,
					CommonUtils.trimComma(adjustSelectString)
							+ ",entryentity,isupdatecost,billno,costaccount,calorg,billstatus",
					new QFilter("id", "in", ids).toArray());
		}

		// isonlynullfield chooses between filling only empty targets and overwriting every target.
		boolean isOnlyNullField = (Boolean) getModel().getValue("isonlynullfield");

		StringBuilder errorMsgBuilder = new StringBuilder();
		Set<DynamicObject> errorBillInfo = new HashSet<>(16);

		Set<Long> accountIdSet = new HashSet<>(16);
		Set<Long> orgIdSet = new HashSet<>(16);
		// Account and org ids are gathered first so that each dimension helper is called once for
		// all bills.
		for (DynamicObject billInfo : billInfos) {
			accountIdSet.add(billInfo.getLong("costaccount.id"));
			orgIdSet.add(billInfo.getLong("calorg.id"));
		}
		if (isAdjBill) {
			dimInfoStr = ResManager.loadKDString("划分依据","CostAdjustBatchModifyPlugin_17", "fi-cal-formplugin", new Object[0]);
			divideDimsMap = MustInputDimHelper.getAccountDivideDims(accountIdSet);
		} else {
			dimInfoStr = ResManager.loadKDString("差异分摊维度","CostAdjustBatchModifyPlugin_18", "fi-cal-formplugin", new Object[0]);
			orgAndDiffDimsMap = MustInputDimHelper.getOrgAndDiffDims(orgIdSet);
		}

		// Built for account type C; the loop below compares each bill's mapped account type with
		// C.
		Map<Long, String> costAcctIdTypeMap = AccountingSysHelper.getCostAcctIdTypeMap(Collections.singleton("C"));
		for (DynamicObject billInfo : billInfos) {
			// 已审核、账簿类型为C且修改了利润中心的单据不做修改
			String billStatus = billInfo.getString("billstatus");
			boolean isAudit = "C".equals(billStatus);
			long costAcctId = billInfo.getLong("costaccount_id");
			String costAcctType = costAcctIdTypeMap.get(costAcctId);
			boolean isProfitAcctType = "C".equals(costAcctType);
			boolean isSelProfitCenter = fieldsMap.containsKey("profitcenter");
			//只要三个都成立的才过滤,其他保留修改
			if (isAudit && isProfitAcctType && isSelProfitCenter) {
				continue;
			}
			// 单据对应的必录维度
			Set<String> divideDims = null;
			if (isAdjBill) {
				divideDims = divideDimsMap.get(billInfo.getLong("costaccount.id"));
			} else {
				divideDims = orgAndDiffDimsMap.get(billInfo.getLong("calorg.id"));
			}
			// A bill with no configured dimensions gets an empty set, so no must-input check can
			// fire for it.
			if (divideDims == null) {
				divideDims = new HashSet<>(16);
			}

			// Metadata is used only to tell header fields from entry fields, by checking whether a
			// property's parent is an EntryType.
			MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
			if (!StringUtils.isEmpty(fromentity)) {
				billEntity = MetadataServiceHelper.getDataEntityType(fromentity);
			}

			boolean isUpdateCost = billInfo.getBoolean("isupdatecost");
			String billno = billInfo.getString("billno");
			// Header pass: entry-level fields are skipped here and handled in the row loop below.
			for (Map.Entry<String, Object> fieldMapEntry : fieldsMap.entrySet()) {
				String fieldname = fieldMapEntry.getKey();
				IDataEntityProperty billFieldProperty = billEntity.findProperty(fieldMapEntry.getKey());
				if (billFieldProperty.getParent() instanceof EntryType) {
					continue;
				}
				// With isonlynullfield set, a header value that is non-null and not an empty
				// string is kept.
				if (isOnlyNullField) {
					if (billInfo.get(fieldname) != null && !"".equals(billInfo.get(fieldname))) {
						continue;
					}
					billInfo.set(fieldname, fieldMapEntry.getValue());
				} else {
					billInfo.set(fieldname, fieldMapEntry.getValue());
				}
			}
			DynamicObjectCollection entrys = billInfo.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				DynamicObject oldStrongeUnit = null;

				DynamicObject oldWareHouse = null;

				DynamicObject oldLocation = null;

				// Old values are captured before any field of this row is written, so the
				// comparisons below see the row's original storage org, warehouse and location.
				if(adjustSelectString.contains("storageorgunit")) {
					oldStrongeUnit = entry.getDynamicObject("storageorgunit");
				}
				if(adjustSelectString.contains("warehouse")) {
					oldWareHouse = entry.getDynamicObject("warehouse");
					oldLocation = entry.getDynamicObject("location");
				}

				for (Map.Entry<String, Object> fieldMapEntry : fieldsMap.entrySet()) {
					String fieldname = fieldMapEntry.getKey();
					IDataEntityProperty billFieldProperty = billEntity.findProperty(fieldMapEntry.getKey());
					if (billFieldProperty.getParent() instanceof EntryType) {
						// Clearing warehouse on a bill that has isupdatecost set and whose
						// dimensions include warehouse records an error and leaves this row's
						// field loop. Later rows are still visited, each row that reaches this
						// point adds its own message, and the bill is later excluded from saving.
						if ("warehouse".equals(fieldname) && fieldMapEntry.getValue() == null && isUpdateCost
								&& divideDims.contains("warehouse")) {
							if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
								errorMsgBuilder.append("\n");
							}
							String errormsg = String.format(
									ResManager.loadKDString("单据（编号：%1$s）修改失败，账簿下的“%2$s”包含仓库，仓库必录，但未录入值。", "CostAdjustBatchModifyPlugin_13",
											"fi-cal-formplugin", new Object[0]),
									billno, dimInfoStr);
							errorMsgBuilder.append(errormsg);
							errorBillInfo.add(billInfo);
							break;
						} else if ("location".equals(fieldname)) {
							Object wareHouse = fieldsMap.get("warehouse");
							// Location fails only when a warehouse value is chosen, location is
							// left empty, the bill has isupdatecost set, its dimensions include
							// location and the chosen warehouse has isopenlocation true.
							if (wareHouse != null && fieldMapEntry.getValue() == null) {
								Boolean isOpenLocation = ((DynamicObject)wareHouse).getBoolean("isopenlocation");
								if (isUpdateCost && divideDims.contains("location") && isOpenLocation) {
									if (!StringUtils.isEmpty(errorMsgBuilder.toString())) {
										errorMsgBuilder.append("\n");
									}
									String errormsg = String.format(
											ResManager.loadKDString("单据（编号：%1$s）修改失败，账簿下的“%2$s”包含仓位且仓库启用仓位，仓位必录，但未录入值。",
													"CostAdjustBatchModifyPlugin_14", "fi-cal-formplugin",
													new Object[0]),
											billno, dimInfoStr);
									errorMsgBuilder.append(errormsg);
									errorBillInfo.add(billInfo);
									break;
								}
							}
						}

						if (isOnlyNullField) {
							// 同时修改仓库和仓位时，原仓库已有值则不修改仓位
							if ((fieldNames.contains("warehouse") && fieldNames.contains("location")
									&& oldWareHouse != null && "location".equals(fieldname))) {
								continue;
							}
							// A row that had no warehouse, or no location, has accounttype reset
							// when it receives a non-null value.
							if (oldWareHouse == null && "warehouse".equals(fieldname)
									&& fieldMapEntry.getValue() != null) {
								entry.set("accounttype", null);
							}
							if (oldLocation == null && "location".equals(fieldname)
									&& fieldMapEntry.getValue() != null) {
								entry.set("accounttype", null);
							}
							// A row value that is already non-null and not an empty string is
							// kept.
							if (entry.get(fieldname) != null && !"".equals(entry.get(fieldname))) {
								continue;
							}
						    entry.set(fieldname, fieldMapEntry.getValue());
						}
						else {
						    entry.set(fieldname, fieldMapEntry.getValue());
						    // The comparison uses ==, so accounttype is reset unless the new value
						    // and the old one are the same object reference, or both are null.
						    if("storageorgunit".equals(fieldname) && !(oldStrongeUnit == fieldMapEntry.getValue())) {
						    	entry.set("accounttype", null);
						    }
						    if("warehouse".equals(fieldname) && !(oldWareHouse == fieldMapEntry.getValue())) {
						    	entry.set("accounttype", null);
						    }
						    if("location".equals(fieldname) && !(oldLocation == fieldMapEntry.getValue())) {
						    	entry.set("accounttype", null);
						    }
						    // 选了仓库没选仓位的时候把仓位清空
						    if(fieldNames.contains("warehouse") && !fieldNames.contains("location")) {
						        entry.set("location", null);
						    }
						}

					}
				}
			}

		}
		// Bills with errors are not saved; all the others are, including unchanged ones skipped by
		// the audited profit-center rule. Example: five bills with two failing give counts of 3
		// and 2, followed by the collected messages.
		if (!errorBillInfo.isEmpty()) {
			Set<DynamicObject> successBills = new HashSet<>(16);
			for (DynamicObject bill : billInfos) {
				successBills.add(bill);
			}
			successBills.removeAll(errorBillInfo);
			String msg = String.format(
					ResManager.loadKDString("修改成功%1$s条，修改失败%2$s条。", "CostAdjustBatchModifyPlugin_16",
							"fi-cal-formplugin", new Object[0]),
					successBills.size(), errorBillInfo.size());
			if (!successBills.isEmpty()) {
				SaveServiceHelper.save(successBills.toArray(new DynamicObject[0]));
			}
			String errorMsg = errorMsgBuilder.toString();
			getView().showTipNotification(msg + '\n' + errorMsg);
		} else {
			SaveServiceHelper.save(billInfos);
			getView().showSuccessNotification(ResManager.loadKDString("修改成功。",
					"CostAdjustBatchModifyPlugin_15", "fi-cal-formplugin", new Object[0]));
		}
		// btnok is returned to the parent form in every outcome, including partial failure.
		getView().returnDataToParent("btnok");
	}

	/**
	 * Builds combo options from cal_batchmodify properties, skipping LongProp properties, the
	 * combo itself and isonlynullfield. Billstatus A leaves out adminorg, cstype and custsupplier;
	 * any other status leaves out storageorgunit, warehouse, owner and location. The names offered
	 * are cached as allFields.
	 */
	private List<ComboItem> getBatchModifyComBo(List<String> list, String billStatus) {
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_batchmodify");
		List<ComboItem> items = new ArrayList<>();
		StringBuilder allFields = new StringBuilder();
		for (IDataEntityProperty pro : entitytype.getProperties()) {
			if (pro instanceof LongProp) {
				continue;
			}
			String proName = pro.getName();
			if (ModifyFields.equals(proName) || "isonlynullfield".equals(proName)
					|| ("A".equals(billStatus) && ("adminorg".equals(proName)
							|| "cstype".equals(proName) || "custsupplier".equals(proName)))
					|| (!"A".equals(billStatus) && ("storageorgunit".equals(proName)
					|| "warehouse".equals(proName) || "owner".equals(proName) || "location".equals(proName)))) {
				continue;
			}
			ComboItem item = new ComboItem(pro.getDisplayName(), proName);
			allFields.append(proName);
			allFields.append(',');
			items.add(item);
		}
		this.getView().getPageCache().put("allFields", CommonUtils.trimComma(allFields.toString()));
		return items;
	}

	/**
	 * 按单据状态设置默认勾选的修改字段
	 */
	private void setDefaultSelect(String billStatus) {
		String defaultSelect;
		// Each default lists only fields that getBatchModifyComBo offers for the same status, plus
		// productline; the leading comma is removed by trimComma wherever the value is read.
		if ("A".equals(billStatus)) {
			defaultSelect = ",storageorgunit,warehouse,owner,productline";
		} else {
			defaultSelect = ",adminorg,cstype,custsupplier,productline";
		}
		getModel().setValue(ModifyFields, defaultSelect);
	}

	/**
	 * 处理货主字段默认值，取首张单据的核算组织
	 */
	private void setOwnerDefault(String billStatus) {
		// Only for billstatus A, where owner is offered, owner defaults to the calc org primary
		// key of the first bill in ids.
		if ("A".equals(billStatus)) {
			Object[] ids = ((JSONArray) getView().getFormShowParameter().getCustomParam("ids")).toArray();
			String fromentity = (String) getView().getFormShowParameter().getCustomParam("caldifffromentity");
			if (StringUtils.isEmpty(fromentity)) {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(ids[0], "cal_costadjustbill",
						"costaccount,calorg");
				DynamicObject calOrg = billInfo.getDynamicObject("calorg");
				getModel().setValue("owner", calOrg.getPkValue());
			} else {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(ids[0], fromentity, "costaccount,calorg");
				DynamicObject calOrg = billInfo.getDynamicObject("calorg");
				getModel().setValue("owner", calOrg.getPkValue());
			}

		}
	}

}
