// Stand-in of the platform's button: a control a user clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
