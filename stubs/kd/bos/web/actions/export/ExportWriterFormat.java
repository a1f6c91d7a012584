// Stand-in of the platform's export format: the columns' field keys and captions.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {
    private List<String> keys = new ArrayList<>();
    private List<String> captions = new ArrayList<>();

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getCaptions() {
        return captions;
    }

    public void setCaptions(List<String> captions) {
        this.captions = captions;
    }
}
