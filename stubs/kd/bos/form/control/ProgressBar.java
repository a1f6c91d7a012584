// Stand-in of the platform's progress bar: started or stopped, its percent, its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** The text the listeners gave at the last poll. */
    public String getText() {
        return text;
    }

    public int getPercent() {
        return percent;
    }

    /** What the browser's polling of a started bar does: asks the listeners for the progress. */
    public int poll() {
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        text = evt.getText();
        return percent;
    }
}
