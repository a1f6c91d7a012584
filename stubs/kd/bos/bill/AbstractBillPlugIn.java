// Stand-in of the platform's bill plug-in base: a form plug-in with the bill's entry and import
// events, each doing nothing until a plug-in overrides it.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }
}
