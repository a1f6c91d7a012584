/*
 * Dialog that lets a user trigger group cost synchronization by hand: it gathers a group cost
 * account, a date range, bill entities, optional bill numbers, legal cost accounts, business
 * entities and create types, then hands them to GroupAcctGenDispatcher in a GroupAcctGenContext.
 * F7 pickers are filtered so that only suitable group accounts, legal accounts under the chosen
 * group account and business entities with enabled bill rules can be picked. Changing the group
 * account resets the dates to its current period and clears the legal accounts. Changing the bill
 * entities enables or clears the dependent fields. The dispatcher's message is returned to the
 * parent page before the dialog closes.
 */
package kd.fi.cal.formplugin.groupacct;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.groupacct.GroupAcctGenContext;
import kd.fi.cal.business.groupacct.GroupAcctGenDispatcher;
import kd.fi.cal.business.helper.GroupAcctDataHelper;

/**
 * 手工同步集团成本插件
 *
 */
public class CalGroupCostBatchSyncFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 集团成本账簿
	 */
	private static final String GROUP_ACCOUNT = "groupaccount";

	/**
	 * 根据集团成本账簿获取法人成本账簿
	 */
	private static final String LEGAL_ACCOUNT = "legalaccount";

	/**
	 * 单据实体
	 */
	private static final String MUL_BILLOBJECT = "mulbillobject";

	/**
	 * 业务实体
	 */
	private static final String BIZ_ENTITYOBJECTS = "bizentityobjects";

	/**
	 * 单据特定生成方式
	 */
	private static final String MUL_CREATETYPE = "mulcreatetype";

	/**
	 * 单据编号
	 */
	private static final String BILL_NOS = "billnos";

	/**
	 * 日期范围开始时间
	 */
	private static final String DATE_RANGE_START = "daterange_startdate";

	/**
	 * 日期范围结束时间
	 */
	private static final String DATE_RANGE_END = "daterange_enddate";

	/** 
	 * 添加点击事件以及F7控件的监听
	 * 
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok", "btncancel");// 为按钮添加点击事件
		// The form itself is the listener, so every F7 open on these three fields arrives in
		// beforeF7Select, which routes by property name.
		addF7Listener(this, GROUP_ACCOUNT, LEGAL_ACCOUNT, BIZ_ENTITYOBJECTS);
	}

	/**点击F7控件时触发
	 * 触发对应的事件函数
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Properties not listed fall through to default and leave the picker unfiltered.
		switch(key) {
			// 集团成本账簿
			case GROUP_ACCOUNT:
				groupAccountF7Select(e);
				break;
            // 业务实体
			case BIZ_ENTITYOBJECTS:
				beforeF7Select4BizEntity(e);
				break;
            // 法人账簿
            case LEGAL_ACCOUNT:
                legalAccountF7Select(e);
                break;
            default: 
				break;
		}
	}

	/**
	 * 属性发生改变时触发的事件，触发对应的事件函数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if(GROUP_ACCOUNT.equals(key)) {
            // 集团账簿修改后执行的动作
			groupCostAccountChanged();
		}else if(MUL_BILLOBJECT.equals(key)) {
            // 选择的单据变化后执行的操作
			mulbillobjectChanged();
		}
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the bill entity rules once on a new form so that the business entity and create
        // type fields start in the state that matches the default bill entity value.
        mulbillobjectChanged();
    }

    /**
	 * 单据实体修改时触发的动作，需要根据相应的规则进行控制
	 */
	private void mulbillobjectChanged() {
		// 业务实体
		getView().setEnable(checkMulbillobjectCostRecord(), BIZ_ENTITYOBJECTS);
		// The bill entity field is not changed above, so this re-check gives the same answer as
		// the enable flag; disabling a field also clears any stale selection so it cannot reach
		// excute.
		if(!checkMulbillobjectCostRecord()) {
			getModel().setValue(BIZ_ENTITYOBJECTS, null);
		}
		
		// 单据特定生成方式
		getView().setEnable(checkMulbillobjectAdjuestDiff(), MUL_CREATETYPE);
		if(!checkMulbillobjectAdjuestDiff()) {
			getModel().setValue(MUL_CREATETYPE, null);
		}
		
		// Whenever an adjustment bill or a standard cost difference bill is selected, the field is
		// rewritten to hold both, plus the cost record if it was selected; any other chosen entity
		// is dropped. Example: selecting only cal_costadjustbill yields
		// cal_costadjustbill,cal_stdcostdiffbill.
		if(checkMulbillobjectAdjuestDiff()) {
			if(checkMulbillobjectCostRecord()) {
				getModel().setValue(MUL_BILLOBJECT, "cal_costadjustbill,cal_stdcostdiffbill,cal_costrecord");
			} else {
				getModel().setValue(MUL_BILLOBJECT, "cal_costadjustbill,cal_stdcostdiffbill");
			}
		}
	}

	/**
	 * 集团成本账簿修改后触发的动作
	 */
	private void groupCostAccountChanged() {
		// 日期范围联动当前期间的起始、结束日期
		DynamicObject costAccount = (DynamicObject)getModel().getValue(GROUP_ACCOUNT);
        Date beginDate = null;
        Date endDate = null;
		if(costAccount != null) {
            // 根据集团账簿查询当前期间
            QFilter filter = new QFilter("entry.costaccount.id", "=", costAccount.getPkValue());
            String fields = "entry.currentperiod,entry.currentperiod.begindate,entry.currentperiod.enddate";
            try (DataSet sysCtrlDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                    "cal_sysctrlentity", fields, filter.toArray(), null)) {
                // If several rows come back, the last one with a current period wins; when none
                // has a period the dates stay null and the range is cleared.
                for(Row row : sysCtrlDs) {
                    Long curPeriodId = row.getLong("entry.currentperiod");
                    if(curPeriodId == null) {
                        continue;
                    }
                    beginDate = row.getDate("entry.currentperiod.begindate");
                    endDate = row.getDate("entry.currentperiod.enddate");
                }
            }
			// Dates are only touched when a group account is chosen; clearing the account keeps
			// the previous range but still empties the legal accounts.
			getModel().setValue(DATE_RANGE_START, beginDate);
			getModel().setValue(DATE_RANGE_END, endDate);
		}
        // 清空原法人账簿字段值
        getModel().setValue(LEGAL_ACCOUNT, null);
	}
	
	/**
	 * 集团成本账簿选择的过程中需要进行过滤
	 * @param e
	 */
	private void groupAccountF7Select(BeforeF7SelectEvent e) {
		// Only enabled accounts with status C and accounting cost type B are listed.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and("status", "=", "C");
		filter.and("accountcosttype", "=", "B");
		
		((ListShowParameter)e.getFormShowParameter())
			.getListFilterParameter()
			.setFilter(filter);
	}

    /**
     * 法人账簿过滤
     * @param e
     */
    private void legalAccountF7Select(BeforeF7SelectEvent e) {
        DynamicObject groupCostAccount = (DynamicObject) this.getModel().getValue(GROUP_ACCOUNT);
        // Legal accounts are limited to those under the chosen group account, so without one the
        // picker is cancelled instead of showing every account.
        if(groupCostAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择集团成本账簿。", 
            		"CalBatchSyncFormPlugin_01", "fi-cal-formplugin"));
            e.setCancel(true);
            return;
        }

        // 根据集团账簿获取属于集团账簿下的法人账簿list
        Long groupCostAccountId = groupCostAccount.getLong("id");
        Set<Long> groupCostAccountLeafSet = GroupAcctDataHelper.getGroupCostAccountLeafList(groupCostAccountId);
        // When the group account has no legal accounts, the always-false filter 1 <> 1 opens an
        // empty list rather than an unfiltered one.
        if(groupCostAccountLeafSet != null && groupCostAccountLeafSet.size() > 0) {
        	QFilter filter = new QFilter("id", "in", groupCostAccountLeafSet);
        	((ListShowParameter)e.getFormShowParameter())
				.getListFilterParameter()
				.setFilter(filter);
        } else {
            // 法人账簿list为空时，不显示任何法人账簿
            QFilter filter = QFilter.of("1 <> 1");
            ((ListShowParameter)e.getFormShowParameter())
				.getListFilterParameter()
				.setFilter(filter);
        }
    }

	/**
	 * 业务实体过滤
	 * @param e
	 */
	private void beforeF7Select4BizEntity(BeforeF7SelectEvent e) {
		Set<String> entityNumberSet = getAllEntityNumberSet();
		((ListShowParameter) e.getFormShowParameter())
			.getListFilterParameter()
			.setFilter(new QFilter("number", "in", entityNumberSet));
	}

	/**
	 * 获取所有定义的业务实体
	 * @return
	 */
	private Set<String> getAllEntityNumberSet() {
		QFilter fs = new QFilter("enable", "=", "1");
		Set<String> entityNumberSet = new HashSet<>();
		
		// Several rules may share a source bill, so the numbers are gathered into a set to drop
		// duplicates.
		try(final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"cal_calbillrule", 
				"id,sourcebill.number", 
				new QFilter[]{fs}, 
				null)) {
			for(Row r : dataSet) {
				entityNumberSet.add(r.getString("sourcebill.number"));
			}
		}
		return entityNumberSet;
	}
	
	@Override
	public void click(EventObject evt) {
		// Only button clicks are handled; other event sources are ignored.
		if(evt.getSource() instanceof Button) {
			// 取消，关闭页面
			if("btncancel".equals(((Button)evt.getSource()).getKey())) {
				getView().close();
			} else if("btnok".equals(((Button)evt.getSource()).getKey())) {
				excute();
			}
		}
	}

	/**
	 * 同步单据
	 */
	private void excute() {
		// Checks run in the order group account, date range, bill entities; the first missing one
		// shows a tip and stops before anything is built or dispatched.
		DynamicObject groupCostAccount = (DynamicObject) this.getModel().getValue(GROUP_ACCOUNT);
		if(groupCostAccount == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择集团成本账簿。", 
					"CalBatchSyncFormPlugin_01", "fi-cal-formplugin"));
			return ;
		}
        // The primary key is turned into a Long through its string form, so both Integer and Long
        // key values parse.
        Long groupCostAccountId = Long.parseLong(String.valueOf(groupCostAccount.getPkValue()));

        // 日期范围
		Object dateStart = getModel().getDataEntity().get(DATE_RANGE_START);
		Object dateEnd = getModel().getDataEntity().get(DATE_RANGE_END);
		if(dateEnd == null || dateStart == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期范围。", 
					"CalBatchSyncFormPlugin_0", "fi-cal-formplugin"));
			return;
		}

		// 单据实体
		String mulbillobjectstr = (String) getModel().getValue(MUL_BILLOBJECT);
		if(StringUtils.isEmpty(mulbillobjectstr)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据实体。", 
					"CalBatchSyncFormPlugin_02", "fi-cal-formplugin"));
			return;
		}
		
		GroupAcctGenContext groupAcctGenContext = new GroupAcctGenContext();
        // 单据编号
        String billNoStr = (String) getModel().getValue(BILL_NOS);

		// 单据编号为空时，尝试获取控件tag
		if(StringUtils.isEmpty(billNoStr)) {
			// The bill number field may be empty while its companion _tag field holds the text, so
			// that field is read as a fallback.
			billNoStr = (String) getModel().getValue(BILL_NOS + "_tag");
		}

		Set<String> billNos = new HashSet<>(16);
		// Numbers are split on any run of whitespace, so A01 and A02 on one line with A03 on the
		// next become {A01, A02, A03}; repeats collapse in the set, and with no numbers the set
		// stays empty.
		if(StringUtils.isNotEmpty(billNoStr)) {
		    // 按空白或换行拆分单据编号
			billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
		}

		groupAcctGenContext.setBillNos(billNos);
		// 集团账簿
		groupAcctGenContext.setGroupAcctId(groupCostAccountId);
		// 开始时间
		groupAcctGenContext.setStarDate((Date)dateStart);
		// 结束时间
		groupAcctGenContext.setEndDate((Date)dateEnd);

		// 法人账簿
		DynamicObjectCollection legalaccounts = (DynamicObjectCollection) getModel().getValue("legalaccount");
		Set<Long> mainAcctIds = new HashSet<>(16);
		// Explicitly picked legal accounts take precedence; each entry of the multi-select
		// collection wraps the account in fbasedataid.
		if(legalaccounts != null && legalaccounts.size() > 0) {
			for(DynamicObject costaccount : legalaccounts) {
                // 用户选择的法人账簿
				mainAcctIds.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			}
			groupAcctGenContext.setMainAcctIds(mainAcctIds);
		} else {
            // 获取该集团账簿下的所有法人账簿
            Set<Long> groupCostAccountLeafSet = GroupAcctDataHelper.getGroupCostAccountLeafList(groupCostAccountId);
            // With no pick, every legal account under the group account is used; if none is
            // configured the sync cannot run, so an error is shown and the method returns.
            if(groupCostAccountLeafSet != null && groupCostAccountLeafSet.size() > 0) {
                groupAcctGenContext.setMainAcctIds(groupCostAccountLeafSet);
            } else {
				// 提示需要配置集团账簿对应的法人账簿
				getView().showErrorNotification(ResManager.loadKDString(
						"请先在“基础配置>参数设置>集团成本参数设置”界面，配置集团成本账簿的对应参数。",
						"CalGroupCostBatchSyncFormPlugin_0", "fi-cal-formplugin"));
                return;
            }
		}

		// 查询集团及法人账簿是否分项核算
		Set<Long> allCostAccountSet = new HashSet<>(16);
		// The group account and all legal accounts are looked up in one query to learn whether
		// each calculates by cost element.
		allCostAccountSet.add(groupCostAccountId);
		allCostAccountSet.addAll(groupAcctGenContext.getMainAcctIds());
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
				"id,calpolicy.calbycostelement", new QFilter[] {
				new QFilter("id", "in", allCostAccountSet)
		});

		Map<Long, Boolean> calbycostelementMap = new HashMap<>(16);
		// 按账簿id记录是否分项
		for(DynamicObject costAccountInfo : costAccountInfoS) {
		    Long id = costAccountInfo.getLong("id");
		    Boolean calbycostelement = costAccountInfo.getBoolean("calpolicy.calbycostelement");
		    calbycostelementMap.put(id, calbycostelement);
        }

		// 集团账簿是否分项
        Boolean groupCostAccountcalb = calbycostelementMap.get(groupCostAccountId);
        // 法人是否都是分项
        Set<Long> mainAllAcctIds = groupAcctGenContext.getMainAcctIds();
        boolean allcalbycostelement = true;
		if(mainAllAcctIds != null && mainAllAcctIds.size() > 0) {
            for(Long mainAllAcctId : mainAllAcctIds) {
                Boolean maincalbycostelement = calbycostelementMap.get(mainAllAcctId);
                // An account missing from the query result counts as calculating by cost element;
                // only an explicit false makes allcalbycostelement false. Example: legal accounts
                // A true and B false give false, and with a group account that calculates by cost
                // element the sync is refused.
                if(maincalbycostelement == null || maincalbycostelement) {
                    continue;
                }
                allcalbycostelement = false;
                break;
            }
        }

		// 集团成本账簿为分项、法人存在不分项时，不允许同步
        if(groupCostAccountcalb != null && groupCostAccountcalb && !allcalbycostelement) {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持集团成本账簿为分项，法人成本账簿为不分项的场景。", 
					"CalGroupCostBatchSyncFormPlugin_1", "fi-cal-formplugin"));
            return;
        }
        
		// 单据实体
        if(!StringUtils.isEmpty(mulbillobjectstr)) {
			// The bill entity string is comma separated; empty pieces, such as those left by a
			// trailing comma, are skipped.
			String[] mulbillobjects = mulbillobjectstr.split(",");
			if(mulbillobjects != null && mulbillobjects.length > 0) {
				Set<String> billEntities = new HashSet<>(16);
				for(String mulbillobject : mulbillobjects) {
					if(StringUtils.isEmpty(mulbillobject)) {
						continue;
					}
					billEntities.add(mulbillobject);
				}
				groupAcctGenContext.setBillEntities(billEntities);
			}
		}

		// 业务实体
		DynamicObjectCollection bizentityobjects =
				(DynamicObjectCollection) this.getModel().getValue(BIZ_ENTITYOBJECTS);
		// The business entity ids are passed whenever the collection exists, even when it is
		// empty.
		if(bizentityobjects != null) {
			Set<String> bizObjEntities = new HashSet<>(16);
			for(DynamicObject bizentityobject : bizentityobjects) {
				bizObjEntities.add(bizentityobject.getDynamicObject("fbasedataid").getString("id"));
			}
			groupAcctGenContext.setBizObjEntities(bizObjEntities);
		}

		// 单据特定生成方式
		String mulcreatetypeStr =
				(String) getModel().getValue(MUL_CREATETYPE);
		if(!StringUtils.isEmpty(mulcreatetypeStr)) {
			// Create types come as a comma separated string like the bill entities and are parsed
			// the same way; when the field is empty no create types are set on the context.
			String[] mulcreatetypes = mulcreatetypeStr.split(",");
			if(mulcreatetypes != null && mulcreatetypes.length > 0) {
				Set<String> createTypes = new HashSet<>(16);
				for(String mulcreatetype : mulcreatetypes) {
					if(StringUtils.isEmpty(mulcreatetype)) {
						continue;
					}
					createTypes.add(mulcreatetype);
				}
				groupAcctGenContext.setCreateTypes(createTypes);
			}
		}

		// 调用同步
		String msg = new GroupAcctGenDispatcher().dispatch(groupAcctGenContext);
		
		// 返回结果给父页面并关闭
		msg = StringUtils.isEmpty(msg) ? "btnok" : msg;// 若未返回任何值，则取字面值
		// An empty dispatcher message is replaced by the literal btnok, so the parent always
		// receives a non-empty value.
		getView().returnDataToParent(msg);
		getView().close();
	}

	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		// Names whose control is not found are skipped, so listeners are registered only for
		// fields present on the form.
		for(int i = 0, len = f7Name.length; i < len; i++) {
			f7 = this.<BasedataEdit>getControl(f7Name[i]);
			if(f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}
	
	/**
	 * 当选中的成本入账单据实体中包含成本记录单时，业务实体可用
	 * @return
	 */
	private boolean checkMulbillobjectCostRecord() {
		Set<String> billEntities = getBillEntities();
		// The business entity field only applies when the cost record bill is among the selected
		// entities.
		if(!billEntities.contains("cal_costrecord")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 当选中的成本入账单据实体中包含成本调整单或标准成本差异结转单时，（单据特定生成方式）可用
	 * @return
	 */
	private boolean checkMulbillobjectAdjuestDiff() {
		// Either the adjustment bill or the standard cost difference bill is enough to enable the
		// create type field.
		Set<String> billEntities = getBillEntities();
		if(!billEntities.contains("cal_costadjustbill") 
				&& !billEntities.contains("cal_stdcostdiffbill")) {
			return false;
		}
		
		return true;
	}

	/**
	 * 获取已选择的单据类型
	 * @return
	 */
	private Set<String> getBillEntities() {
		String mulbillobjectstr = (String) getModel().getValue(MUL_BILLOBJECT);
		Set<String> billEntities = new HashSet<>(16);
		// Re-reads the bill entity field on each call, so callers see its current value; an empty
		// field yields an empty set.
		if(!StringUtils.isEmpty(mulbillobjectstr)) {
			String[] mulbillobjects = mulbillobjectstr.split(",");
			if(mulbillobjects != null && mulbillobjects.length > 0) {
				for(String mulbillobject : mulbillobjects) {
					if(StringUtils.isEmpty(mulbillobject)) {
						continue;
					}
					billEntities.add(mulbillobject);
				}
			}
		}

		return billEntities;
	}
}
