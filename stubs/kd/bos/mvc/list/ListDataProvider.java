// Stand-in of the platform's list data provider: whether a select-all loads primary keys only.
package kd.bos.mvc.list;

public class ListDataProvider {
    public boolean isOnlyPK4SelectedAllRows() {
        return false;
    }
}
