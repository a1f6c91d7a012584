// Stand-in of the platform's progress listener (the name is the platform's).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
