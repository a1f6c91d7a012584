package kd.fi.cal.common.helper;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The F7 lists of the module's query forms.
 */
public class ReportF7Helper {

    /** The material F7 offers the audited, enabled materials. */
    public static void beforeF7Select4Material(BeforeF7SelectEvent event) {
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        parameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C").and("enable", "=", "1"));
    }
}
