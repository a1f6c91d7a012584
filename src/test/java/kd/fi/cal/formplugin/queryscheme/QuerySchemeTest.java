/*
 * Tests query schemes on the close form. savescheme stores the form's current values as a
 * cal_query_scheme row, and addscheme, clickRow, resetcheme and deletescheme manage the
 * scheme_entry list. The last saved scheme becomes the default that the next open applies. The
 * share form copies a scheme to each chosen user. Closing with unsaved changes asks first.
 */
package kd.fi.cal.formplugin.queryscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * The query schemes of a form (here the close form, whose scheme can be saved once an owner row
 * is selected) and their sharing.
 */
class QuerySchemeTest extends StoreFixture {
    private static final String FORM = "cal_closeaccount";

    /**
     * Reloads every stored scheme with no filter, so each call sees the store's current state.
     */
    private static List<DynamicObject> schemes() {
        return List.of(BusinessDataServiceHelper.load("cal_query_scheme", "id,name,creator,formid,content", new QFilter[0]));
    }

    @Test
    void saveApplyAddResetAndDeleteSchemes() {
        FormView v = Host.open(FORM);
        // Saving needs a selected owner row, so row 0 is selected first.
        Host.selectEntryRows(v, "entryentity", 0);
        Host.setValue(v, "remark", "first");
        Host.doOperation(v, "savescheme");
        assertEquals(1, schemes().size());
        DynamicObject saved = schemes().get(0);
        assertEquals(FORM, saved.getDynamicObject("formid").getPkValue());
        assertEquals(1L, saved.getLong("creator"));
        // Default names are numbered in creation order, as "方案2" below shows.
        assertEquals("方案1", saved.getString("name"));
        // The holder reads the current scheme id from the view; it must be the scheme just saved.
        assertEquals(saved.getPkValue(), new QuerySchemeHolder(v).getCurSchemeId());

        // A new scheme starts blank; saved, it becomes the default that the next open applies.
        Host.doOperation(v, "addscheme");
        assertNull(v.getModel().getValue("remark"));
        assertEquals(2, v.getModel().getEntryRowCount("scheme_entry"));
        assertEquals("方案2", v.getModel().getValue("schemename_entry", 1));
        Host.setValue(v, "remark", "second");
        Host.doOperation(v, "savescheme");
        FormView again = Host.open(FORM);
        assertEquals("second", again.getModel().getValue("remark"));
        // Applying the default scheme on open does not mark the model as changed.
        assertFalse(again.getModel().getDataChanged());

        // Clicking the first row applies the first scheme.
        Host.clickRow(again, "scheme_entry", 0);
        assertEquals("first", again.getModel().getValue("remark"));
        // Reset clears the values but keeps the scheme.
        Host.doOperation(again, "resetcheme");
        assertNull(again.getModel().getValue("remark"));

        // Deleting removes the currently applied first scheme. The stored content that remains
        // holds "second", which the regex extracts from its remark field.
        Host.doOperation(again, "deletescheme");
        assertEquals(1, schemes().size());
        assertEquals("second", Store.query("cal_query_scheme", "content", null, null, -1).get(0).getString("content")
                .replaceAll(".*\"remark\":\"(\\w+)\".*", "$1"));
        assertEquals(1, again.getModel().getEntryRowCount("scheme_entry"));

        // With no row selected, delete only tells the user.
        Host.doOperation(again, "deletescheme");
        assertEquals(1, schemes().size());
        assertTrue(again.getNotifications().contains("tip: 请选择要删除的方案。"));
    }

    @Test
    void shareOpensTheShareFormWhichCopiesTheSchemeToEachUser() {
        FormView v = Host.open(FORM);
        Host.selectEntryRows(v, "entryentity", 0);
        Host.setValue(v, "remark", "mine");
        Host.doOperation(v, "savescheme");
        // Renaming row 0 and saving again updates the scheme; shared copies take this name with a
        // suffix.
        Host.setValue(v, "schemename_entry", "month end", 0);
        Host.doOperation(v, "savescheme");
        Host.doOperation(v, "sharescheme");
        FormView share = Host.openShown(v);
        assertEquals("cal_share_filterscheme", share.getFormShowParameter().getFormId());

        // Users are added straight into the share model's user entry.
        share.getModel().getEntryEntity("shareusers").addNew().set("fbasedataid", 7L);
        share.getModel().getEntryEntity("shareusers").addNew().set("fbasedataid", 8L);
        Host.click(share, "btnok");
        // Sharing again replaces each user's copy instead of adding a second one.
        Host.click(share, "btnok");
        // The owner's scheme plus one copy for each of the two users makes three, because the
        // second share replaces the copies.
        assertEquals(3, schemes().size());
        for (long user : new long[] {7L, 8L}) {
            DynamicObject copy = BusinessDataServiceHelper.loadSingle("cal_query_scheme", "id,name,content",
                    new QFilter("creator", "=", user).toArray());
            assertEquals("month end（共享）", copy.getString("name"));
            assertTrue(copy.getString("content").contains("mine"));
        }

        // Without a scheme nothing is shared.
        FormShowParameter empty = new FormShowParameter();
        empty.setFormId("cal_share_filterscheme");
        FormView noScheme = Host.open(empty);
        Host.click(noScheme, "btnok");
        assertEquals(List.of("tip: 方案名称不能为空。"), noScheme.getNotifications());
    }

    @Test
    void closingWithChangesAsksFirst() {
        FormView v = Host.open(FORM);
        Host.setValue(v, "remark", "edited");
        // Close returns false while the confirm is pending. Cancel keeps the form open, and Yes
        // closes it.
        assertFalse(Host.close(v));
        assertEquals(1, v.getConfirms().size());
        Host.answerConfirm(v, MessageBoxResult.Cancel);
        assertFalse(v.isClosed());
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertTrue(v.isClosed());

        // buttonap keeps only the first of the selected scheme rows.
        FormView other = Host.open(FORM);
        other.getModel().getEntryEntity("scheme_entry").addNew();
        other.getModel().getEntryEntity("scheme_entry").addNew();
        // Rows 1 and 0 are selected in that order; afterwards only row 1 remains selected.
        Host.selectEntryRows(other, "scheme_entry", 1, 0);
        Host.click(other, "buttonap");
        assertEquals(1, ((EntryGrid) other.getControl("scheme_entry")).getSelectRows()[0]);
        assertEquals(1, ((EntryGrid) other.getControl("scheme_entry")).getSelectRows().length);
    }
}
