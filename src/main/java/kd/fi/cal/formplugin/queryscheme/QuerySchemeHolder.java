/*
 * Saves and restores a form's whole state as named per-user schemes. initSchemesList fills the
 * scheme list from the stored rows. setDefaultScheme or setScheme selects one and writes its JSON
 * back into the data model. saveScheme serializes the model and stores it as the only default.
 * toJson and fromJson share a tagging scheme so that dates, longs, decimals and references come
 * back with their types. addRemoveEntities has to be called before saving for its entries to be
 * left out of content.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The query schemes of a form: each is a row of {@code cal_query_scheme} owned by its creator
 * and keyed by the form id, holding the form's values (head fields, entry rows and the rows
 * selected in each entry grid) as JSON in {@code content}. The form lists the current user's
 * schemes in the entry {@code scheme_entry} (fields {@code schemeid_entry},
 * {@code schemename_entry}); the selected row there is the current scheme.
 */
public class QuerySchemeHolder {

	private static final String SCHEME_ENTITY = "cal_query_scheme";

	private static final String SCHEME_ENTRY = "scheme_entry";

	private static final String SCHEME_ID = "schemeid_entry";

	private static final String SCHEME_NAME = "schemename_entry";

	/**
	 * Reserved content key holding each entry grid's selected row indexes. It is skipped when
	 * field values are restored.
	 */
	private static final String SELECTED = "@selected";

	private final IFormView view;

	private final IDataModel model;

	/**
	 * Entry names left out of both saving and clearing. They are matched exactly, while "id" and
	 * the scheme list are matched ignoring case.
	 */
	private final List<String> removeEntities = new ArrayList<>();

	public QuerySchemeHolder(IFormView view) {
		this.view = view;
		this.model = view.getModel();
	}

	/** Lists the current user's schemes of this form, oldest first. */
	public void initSchemesList() {
		// Clearing the list first keeps repeated calls from duplicating rows. Row i then holds the
		// i-th loaded scheme.
		model.deleteEntryData(SCHEME_ENTRY);
		for (DynamicObject scheme : loadSchemes()) {
			DynamicObject row = model.getEntryEntity(SCHEME_ENTRY).addNew();
			row.set(SCHEME_ID, scheme.getPkValue());
			row.set(SCHEME_NAME, scheme.getString("name"));
		}
	}

	/** Applies the scheme marked default (the one saved last), else the first one. */
	public void setDefaultScheme() {
		DynamicObjectCollection rows = model.getEntryEntity(SCHEME_ENTRY);
		if (rows.isEmpty()) {
			return;
		}
		// The index into the loaded schemes is used as a list row, matching how initSchemesList
		// adds one row per loaded scheme in order. With no default scheme, row 0 is applied.
		int index = 0;
		List<DynamicObject> schemes = loadSchemes();
		for (int i = 0; i < schemes.size(); i++) {
			if (schemes.get(i).getBoolean("isdefault")) {
				index = i;
				break;
			}
		}
		setScheme(index);
	}

	/** Selects the scheme of a row and fills the form with its values. */
	public void setScheme(int row) {
		// Selects the row first, because getCurSchemeId reads the current selection.
		grid().selectRows(row);
		Long schemeId = getCurSchemeId();
		DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, SCHEME_ENTITY);
		// An unsaved row, or a scheme without content, leaves the form's values unchanged,
		// although the row stays selected.
		if (scheme == null || scheme.getString("content") == null) {
			return;
		}
		JSONObject content = JSON.parseObject(scheme.getString("content"));
		DynamicObject data = model.getDataEntity(true);
		for (String key : content.keySet()) {
			if (!SELECTED.equals(key)) {
				// Each stored key is set directly on the data entity. An entry value is rebuilt in
				// place by fromJson before it is set back.
				data.set(key, fromJson(data, key, content.get(key)));
			}
		}
		JSONObject selected = content.getJSONObject(SELECTED);
		// Content that has no selection key restores no grid selection.
		for (String entry : selected == null ? new ArrayList<String>() : selected.keySet()) {
			((EntryGrid) view.getControl(entry)).selectRows(selected.getJSONArray(entry).toJavaObject(int[].class));
		}
		view.updateView();
	}

	/** Entries whose rows are not saved with a scheme. */
	public void addRemoveEntities(List<String> entities) {
		for (String entity : entities) {
			// Blank names are dropped, and the rest are stored trimmed.
			if (!entity.trim().isEmpty()) {
				removeEntities.add(entity.trim());
			}
		}
	}

	/** Saves the form's values into the current scheme (a new one when none is current), made the default. */
	public void saveScheme() {
		int[] rows = grid().getSelectRows();
		int row = rows.length > 0 ? rows[0] : -1;
		if (row < 0) {
			// With no selected row a new row is added, so this save creates a scheme.
			row = newRow();
		}
		Long schemeId = getCurSchemeId();
		// A selected row whose id no longer loads also gets a new scheme.
		DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, SCHEME_ENTITY);
		Date now = new Date();
		long userId = RequestContext.get().getCurrUserId();
		if (scheme == null) {
			scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY);
			scheme.set("formid", formId());
			scheme.set("creator", userId);
			scheme.set("createtime", now);
		}
		String name = (String) model.getValue(SCHEME_NAME, row);
		// A blank name falls back to the row's default name. For example, row 2 gets the localized
		// prefix followed by 3.
		scheme.set("name", name == null || name.trim().isEmpty() ? defaultName(row) : name);
		scheme.set("modifier", userId);
		scheme.set("modifytime", now);
		scheme.set("isdefault", true);
		scheme.set("content", content().toJSONString());
		List<DynamicObject> toSave = new ArrayList<>();
		// Clears the default flag on the user's other schemes of this form in the same save, so
		// only this scheme stays default.
		for (DynamicObject other : loadSchemes()) {
			if (other.getBoolean("isdefault") && !other.getPkValue().equals(scheme.getPkValue())) {
				other.set("isdefault", false);
				toSave.add(other);
			}
		}
		toSave.add(scheme);
		SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		// The row receives the saved id, so later saves update this scheme instead of creating
		// another one.
		DynamicObject entryRow = model.getEntryEntity(SCHEME_ENTRY).get(row);
		entryRow.set(SCHEME_ID, scheme.getPkValue());
		entryRow.set(SCHEME_NAME, scheme.getString("name"));
		grid().selectRows(row);
	}

	/** Deletes the selected scheme and its row. */
	public void deleteScheme() {
		int[] rows = grid().getSelectRows();
		if (rows.length < 1) {
			return;
		}
		Long schemeId = getCurSchemeId();
		// An unsaved row is only removed from the list; nothing is deleted from storage.
		if (schemeId != null) {
			DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[] {new QFilter("id", QCP.equals, schemeId)});
		}
		model.getEntryEntity(SCHEME_ENTRY).remove(rows[0]);
		// Clearing the selection means no row reads as the current scheme afterwards.
		grid().selectRows(new int[0]);
		view.updateView(SCHEME_ENTRY);
	}

	/** Adds an unsaved scheme row, selected, and clears the form's values. */
	public void addScheme() {
		// The new row has no id, so getCurSchemeId returns null and the next save creates a
		// scheme.
		grid().selectRows(newRow());
		clearValues();
	}

	/** Clears the form's values; the current scheme keeps what it saved until saved again. */
	public void resetScheme() {
		clearValues();
	}

	/** The id of the selected scheme, or null when none is selected or it is not saved yet. */
	public Long getCurSchemeId() {
		int[] rows = grid().getSelectRows();
		// A selected index beyond the last row reads as no selection.
		if (rows.length < 1 || rows[0] >= model.getEntryRowCount(SCHEME_ENTRY)) {
			return null;
		}
		Object id = model.getEntryEntity(SCHEME_ENTRY).get(rows[0]).get(SCHEME_ID);
		// An id of 0 counts as unsaved, the same as no id.
		return id == null || ((Number) id).longValue() == 0L ? null : ((Number) id).longValue();
	}

	private List<DynamicObject> loadSchemes() {
		QFilter filter = new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId());
		filter.and("formid", QCP.equals, formId());
		// Only the current user's schemes of this form are loaded. List.of makes the returned list
		// unmodifiable.
		return List.of(BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,name,isdefault,content", filter.toArray()));
	}

	private String formId() {
		return view.getFormShowParameter().getFormId();
	}

	private EntryGrid grid() {
		return view.getControl(SCHEME_ENTRY);
	}

	private int newRow() {
		DynamicObjectCollection rows = model.getEntryEntity(SCHEME_ENTRY);
		// The default name uses the new row's index. For example, a fourth row is named with the
		// prefix and 4.
		rows.addNew().set(SCHEME_NAME, defaultName(rows.size() - 1));
		return rows.size() - 1;
	}

	private static String defaultName(int row) {
		return ResManager.loadKDString("方案", "QuerySchemeHolder_1", "fi-cal-formplugin") + (row + 1);
	}

	/** The values a scheme keeps: every field but the id and the scheme list, minus the removed entries. */
	private boolean kept(String key) {
		return !"id".equalsIgnoreCase(key) && !SCHEME_ENTRY.equalsIgnoreCase(key) && !removeEntities.contains(key);
	}

	private void clearValues() {
		DynamicObject data = model.getDataEntity(true);
		for (DynamicProperty p : new ArrayList<>(data.getDataEntityType().getProperties())) {
			// The scheme list itself is never cleared, so the schemes stay listed while the values
			// are emptied.
			if (!kept(p.getName()) || SCHEME_ENTRY.equalsIgnoreCase(p.getName())) {
				continue;
			}
			// Entries are emptied in place, and every other field is set to null.
			if (data.get(p.getName()) instanceof DynamicObjectCollection) {
				data.getDynamicObjectCollection(p.getName()).clear();
			} else {
				data.set(p.getName(), null);
			}
		}
		view.updateView();
	}

	private JSONObject content() {
		DynamicObject data = model.getDataEntity(true);
		JSONObject content = new JSONObject();
		JSONObject selected = new JSONObject();
		for (DynamicProperty p : data.getDataEntityType().getProperties()) {
			String key = p.getName();
			if (!kept(key)) {
				continue;
			}
			Object value = data.get(key);
			content.put(key, toJson(value));
			// A grid is looked up only for collection values, under the same name as the entry.
			Object grid = value instanceof DynamicObjectCollection ? view.getControl(key) : null;
			if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
				// Only grids with at least one selected row are recorded.
				selected.put(key, ((EntryGrid) grid).getSelectRows());
			}
		}
		content.put(SELECTED, selected);
		return content;
	}

	/** A reference is kept as its id, rows as lists, dates, longs and decimals tagged so they come back as such. */
	private static Object toJson(Object value) {
		if (value instanceof DynamicObject) {
			// A reference without a primary key is stored as null.
			return ((DynamicObject) value).getPkValue() == null ? null : tagged("@id", ((DynamicObject) value).getPkValue());
		}
		if (value instanceof DynamicObjectCollection) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : (DynamicObjectCollection) value) {
				JSONObject one = new JSONObject();
				// Each row stores all of its own properties, with nested references, dates, longs
				// and decimals tagged the same way.
				for (DynamicProperty p : row.getDataEntityType().getProperties()) {
					one.put(p.getName(), toJson(row.get(p.getName())));
				}
				rows.add(one);
			}
			return rows;
		}
		if (value instanceof Date) {
			return tagged("@date", ((Date) value).getTime());
		}
		// Longs are tagged because reading JSON back can give an Integer for a small number.
		if (value instanceof Long) {
			return tagged("@long", value);
		}
		// Decimals are stored as text, so their digits and scale come back unchanged. For example,
		// 1.50 returns as 1.50.
		return value instanceof BigDecimal ? tagged("@decimal", value.toString()) : value;
	}

	private static JSONObject tagged(String tag, Object value) {
		JSONObject o = new JSONObject();
		o.put(tag, value);
		return o;
	}

	private static Object fromJson(DynamicObject owner, String key, Object value) {
		if (value instanceof JSONArray) {
			// Rows are rebuilt into the owner's existing collection after it is cleared, and that
			// same collection is returned to be set.
			DynamicObjectCollection rows = owner.getDynamicObjectCollection(key);
			rows.clear();
			for (Object one : (JSONArray) value) {
				DynamicObject row = rows.addNew();
				for (Map.Entry<String, Object> e : ((JSONObject) one).entrySet()) {
					row.set(e.getKey(), fromJson(row, e.getKey(), e.getValue()));
				}
			}
			return rows;
		}
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			if (o.containsKey("@date")) {
				return new Date(o.getLongValue("@date"));
			}
			if (o.containsKey("@decimal")) {
				return new BigDecimal(o.getString("@decimal"));
			}
			// Any other object is read as @id, else as @long, and a number comes back as a Long.
			// For example, {"@id": 7} gives 7L. An object with none of the tags restores as null.
			Object id = o.containsKey("@id") ? o.get("@id") : o.get("@long");
			return id instanceof Number ? (Object) ((Number) id).longValue() : id;
		}
		return value;
	}
}
