/*
 * Opens the in-time calculation report from a hyperlink click in a new main tab of the view given
 * at construction, passing the clicked bill's entity number and primary key as the custom
 * parameters entity and billid.
 */
package kd.fi.cal.business.calculate.out.calintime;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;

/**
 * Plain stand-in: opens the in-time calculation report (cal_calintimerpt) on the clicked bill row.
 */
public class CalInTimeRptLinkHelper {
    private final IFormView view;

    public CalInTimeRptLinkHelper(IFormView view) {
        this.view = view;
    }

    public void link(String entityNumber, HyperLinkClickArgs e) {
        FormShowParameter report = new FormShowParameter();
        report.setFormId("cal_calintimerpt");
        report.setCustomParam("entity", entityNumber);
        report.setCustomParam("billid", e.getPkValue());
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(report);
    }
}
