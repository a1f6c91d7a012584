package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener{

	private String CALORG = "calorgfilter";
	private String COSTACCOUNT = "costaccountfilter";
	private String BIZTYPE = "biztypefilter";
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String BILLTYPE = "billtypefilter";
    private String COSTSUBELEMENT = "costsubelementfilter";

	/**
	 * 查看进度
	 */
	private void viewLog() {
		// Task ids are kept in the page cache as a JSON list. When nothing is cached, a
		// no-progress message is shown instead of the task list.
		String taskId_str = getPageCache().get("taskIds");
		if (StringUtils.isNotEmpty(taskId_str)) {
			List<String> taskIds = (List<String>) SerializationUtils.fromJsonString(taskId_str, ArrayList.class);
			LinkQueryPkIdCollection linkQueryPkIDCollection = new LinkQueryPkIdCollection();
			for (String pkId : taskIds) {
				linkQueryPkIDCollection.addLinkQueryPkId(pkId);
			}
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			showParameter.setBillFormId("sch_task");
			showParameter.setAppId("cal");
			// The sch_task list opens in a new main tab, limited to the cached task ids.
			showParameter.setLinkQueryPkIdCollection(linkQueryPkIDCollection);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		} else {
			getView().showMessage(ResManager.loadKDString("暂无进度", "ExpBillCostPlugin_38", "fi-cal-formplugin", new Object[]{}));
		}
	}
    /**
     * 执行校验
     */
    private void checkRequireIsNull() {
        // Checks run in this order and stop at the first missing field with a KDBizException, so
        // the user sees one message at a time.
        DynamicObject calorg = (DynamicObject) getModel().getDataEntity().getDynamicObject(CALORG);
        if (calorg == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请输入“核算组织”。", "CalculateInCostTask_23", "fi-cal-formplugin",new Object[]{}));
        }

        DynamicObject info = (DynamicObject) getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        if (info == null) {
            throw new KDBizException(
                    ResManager.loadKDString("“成本账簿”不能为空。", "CalculateInCostTask_14", "fi-cal-formplugin",new Object[]{}));
        }
        String biztypes = getModel().getDataEntity().getString(BIZTYPE);
        if (StringUtils.isEmpty(biztypes)) {
            throw new KDBizException(
                    ResManager.loadKDString("“核算单类型”为空，请维护。", "CalculateInCostTask_15", "fi-cal-formplugin",new Object[]{}));
        }
        DynamicObjectCollection mulbilltype = getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
        if (mulbilltype.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("“单据类型”为空，请维护。", "CalculateInCostTask_16", "fi-cal-formplugin",new Object[]{}));
        }
        // A year or period of 0 counts as not filled in.
        int year = getModel().getDataEntity().getInt(YEAR);
        if (year == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("“会计年度”为空，请维护。", "CalculateInCostTask_19", "fi-cal-formplugin",new Object[]{}));
        }

        int periodNum = getModel().getDataEntity().getInt(PERIOD_NUM);
        if (periodNum == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("“会计期间”为空，请维护。", "CalculateInCostTask_20", "fi-cal-formplugin",new Object[]{}));
        }

        // Cost sub-elements are required only when this lookup returns true for the cost account.
        // info cannot be null here because the cost account check above throws first.
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        DynamicObjectCollection costSubElements = getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        if (isCostRecordDetail && costSubElements.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("“成本子要素”为空，请维护。", "CalculateInCostPlugin_52", "fi-cal-formplugin",new Object[]{}));
        }
    }
    /**
     * Splits ids into sets of at most 100000, in iteration order. For example, 250000 ids give
     * three sets of 100000, 100000 and 50000, and an empty input gives an empty list.
     */
    private List<Set<Long>> getBatchIdList(Set<Long> ids) {
        Set<Long> balIds = null;
        List<Set<Long>> balIdsArray = new ArrayList<Set<Long>>(16);
        long index = 0L;
        for (Long id : ids) {
            // A new set starts at index 0, 100000, 200000 and so on, so the first id always opens
            // a set.
            if (index % 100000L == 0L) {
                balIds = new HashSet<Long>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            ++index;
        }
        return balIdsArray;
    }
}
