// Stand-in of the platform's list column.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
