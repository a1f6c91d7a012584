// Stand-in of the platform's bill view: a form view on one bill.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
