// Stand-in of the platform's bill plug-in interface: a form plug-in that the platform hosts on a
// bill; its events are those of the form plug-in base.
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
