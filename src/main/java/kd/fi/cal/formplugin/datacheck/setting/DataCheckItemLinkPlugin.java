/*
 * Backs a form whose rows list check items linked to a bill entity. It stops deletion of any row
 * marked standard and registers an F7 listener on the "billentity" field. That listener, like the
 * click override, adds no behaviour of its own.
 */
package kd.fi.cal.formplugin.datacheck.setting;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataCheckItemLinkPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BIZOBJECT = "billentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // No control keys are passed, so this call registers no click listeners.
        addClickListeners();
        addF7Listener(this, BIZOBJECT);
    }

    /**
     * Looks up each named control as a BasedataEdit and attaches the listener, skipping keys that
     * have no control on the view.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(name);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Every selected row is checked; if any is a standard item the exception stops the
        // whole delete.
        for (int rowIndex : e.getRowIndexs()) {
            // Reads the row's "isstandard" flag; a true value blocks the delete for every selected
            // row.
            boolean ispreitem = (boolean) getModel().getValue("isstandard", rowIndex);
            if(ispreitem){
                throw new KDBizException(ResManager.loadKDString("不允许删除“允许修改”字段为“否”或者系统预设的检查项。",
                        "DataCheckTaskPlugin_1", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    public void click(EventObject evt) {
        super.click(evt);
    }
}
