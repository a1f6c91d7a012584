/*
 * Drives the query scheme maintenance form: an entry grid lists the schemes, and the selected row
 * is applied through QuerySchemeHolder. Save, delete, add, reset and share are handled after the
 * platform operation succeeds, inside a new transaction that rolls back if a handler throws. Every
 * handler creates a fresh QuerySchemeHolder over the current view, so the plugin keeps no state
 * beyond page cache keys. Loading or switching a scheme clears the dirty flag, so beforeClosed
 * only asks for confirmation after real edits.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final String SAVE_SCHEME_OP_KEY = "savescheme";

	private static final String DELETE_SCHEME_OP_KEY = "deletescheme";

	private static final String ADD_SCHEME_OP_KEY = "addscheme";

	private static final String SHARE_SCHEME_OP_KEY = "sharescheme";

	private static final String RESET_SCHEME_OP_KEY = "resetcheme";

	private String schemeEntryKey = "scheme_entry";

	private static final String BUTTONAP_KEY = "buttonap";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
		holder.initSchemesList();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
		holder.setDefaultScheme();
		afterSelScheme();
		// Applying the default scheme marks the model as changed; clearing the flag keeps
		// beforeClosed from prompting on a form the user has not touched.
		this.getView().getModel().setDataChanged(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(schemeEntryKey);
		// The plugin listens to its own grid and to buttonap, so entryRowClick and click check
		// control keys before acting.
		entryGrid.addRowClickListener(this);
		Button defaultBtn = (Button) this.getView().getControl(BUTTONAP_KEY);
		defaultBtn.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (BUTTONAP_KEY.equals(source.getKey())) {
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(schemeEntryKey);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				return;
			}
			// Re-selects the first selected row; if no row is selected, the click does nothing.
			entryGrid.selectRows(selectRows[0]);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		// Holder calls run only after the platform operation reports success; a missing result is
		// ignored as well.
		if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
			return;
		}
		String opKey = event.getOperateKey();
		// A new transaction keeps holder writes separate; any exception marks it for rollback and
		// is rethrown.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (SAVE_SCHEME_OP_KEY.equals(opKey)) {
					QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
					// removeEntities is a comma list kept in the page cache, so a value of a,b
					// becomes [a, b] and reaches the holder before saveScheme; an empty or absent
					// value adds nothing.
					String removeEntitiesStr = this.getView().getPageCache().get("removeEntities");
					if (StringUtils.isNotEmpty(removeEntitiesStr)) {
						List<String> entitys = Arrays.asList(removeEntitiesStr.split(","));
						holder.addRemoveEntities(entitys);
					}
					holder.saveScheme();
				} else if (DELETE_SCHEME_OP_KEY.equals(opKey)) {
					int[] selectRows = ((EntryGrid) this.getView().getControl(schemeEntryKey)).getSelectRows();
					if (selectRows.length < 1) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。",
							"QuerySchemeHolder_0", "fi-calx-algox"));
						// The platform operation already succeeded, so its default message is
						// hidden when no row was selected.
						event.getOperationResult().setShowMessage(false);
						return;
					}
					QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
					holder.deleteScheme();
				} else if (ADD_SCHEME_OP_KEY.equals(opKey)) {
					QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
					holder.addScheme();
					afterAddScheme();
				} else if(RESET_SCHEME_OP_KEY.equals(opKey)) {
					QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
					holder.resetScheme();
					afterAddScheme();
				}
				else if (SHARE_SCHEME_OP_KEY.equals(opKey)) {
					int[] selectRows = ((EntryGrid) this.getView().getControl(schemeEntryKey)).getSelectRows();
					if (selectRows.length >= 1) {
						int currentRow = selectRows[0];
						// Only the first selected row is shared, and the cast expects
						// schemeid_entry to hold a Long.
						Long schemeId = (Long) this.getView().getModel().getValue("schemeid_entry", currentRow);
						showShareSchemeForm(schemeId);
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("请选择要分享的方案。",
							"SchemeSettingPlugin_2", "fi-cal-formplugin", new Object[0]));
						event.getOperationResult().setShowMessage(false);
					}
				}
			} catch (Exception e1) {
				tx.markRollback();
				throw e1;
			}
		}
	}

	/**
	 * 显示共享方案窗口。
	 *
	 */
	private void showShareSchemeForm(Long schemeId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("cal_share_filterscheme");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// CalShareFilterSchemePlugin.afterCreateNewData reads this back to prefill its scheme
		// field; the modal dialog saves the copies itself.
		parameter.setCustomParam("schemeid", schemeId);
		this.getView().showForm(parameter);
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		String key = ((EntryGrid) e.getSource()).getKey();
		if (schemeEntryKey.equals(key)) {
			QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
			// The row is loaded between beginInit and endInit, and the dirty flag is cleared
			// afterwards, so switching rows alone never triggers the leave prompt.
			getModel().beginInit();
			holder.setScheme(e.getRow());
			getModel().endInit();
			afterSelScheme();
			this.getView().getModel().setDataChanged(false);
		}
	}

	protected void afterSelScheme() {

	}

	protected void afterAddScheme() {

	}

	// 询问是否离开页面
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		MessageBoxResult result = e.getResult();
		// Only the close prompt raised by beforeClosed is handled. Yes stores true and closes
		// again, which beforeClosed now lets through; Cancel stores false, so the next close
		// prompts again.
		if (e.getCallBackId().equals("close")) {
			boolean isClose = true;
			if (MessageBoxResult.Yes.equals(result)) {
				this.getView().getPageCache().put("isclose", String.valueOf(true));
				this.getView().close();
			} else if (MessageBoxResult.Cancel.equals(result)) {
				isClose = false;
			}
			this.getView().getPageCache().put("isclose", String.valueOf(isClose));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		boolean isDataChange = getModel().getDataChanged();
		boolean isClose = "true".equals(this.getView().getPageCache().get("isclose"));
		// The prompt appears only when the model is dirty and the user has not already chosen to
		// leave. The close is then cancelled and confirmCallBack decides, with the Cancel and Yes
		// buttons relabelled as return to edit and exit directly.
		if (isDataChange && !isClose) {
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("返回编辑", "BillView_0", "bos-form-mvc"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("直接退出", "BillView_1", "bos-form-mvc"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("close", this);
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "BillView_2",
				"bos-form-mvc");
			this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save,
				callBackListener, btnNameMaps);
			e.setCancel(true);
		}
	}
}
