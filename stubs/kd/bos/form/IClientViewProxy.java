// Stand-in of the platform's client view proxy: actions sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
