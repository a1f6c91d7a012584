// Stand-in of the platform's progress listener: polled while a progress bar runs.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
