// Stand-in of the platform's conversion plug-in base: the events the conversion host raises,
// each doing nothing until a plug-in overrides it.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
