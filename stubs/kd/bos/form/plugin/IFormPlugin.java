// Stand-in of the platform's form plug-in interface: what a helper is handed as the plug-in that
// a close callback goes back to.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
