// Stand-in of the platform's list column: its field key and visibility (0 hidden).
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
