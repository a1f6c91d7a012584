// Stand-in of the platform's DataSet for running the module here: rows held in memory, read once.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet filter(String expression);

    DataSet filter(FilterFunction function);

    DataSet where(String expression);

    DataSet addField(String expression, String alias);

    DataSet map(MapFunction function);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet... others);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet top(int count);

    DataSet limit(int start, int length);

    int count(String field, boolean distinct);

    DataSet[] splitByFilter(String[] expressions, boolean withOthers);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
