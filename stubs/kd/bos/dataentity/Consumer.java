// Stand-in of the platform's consumer of an event.
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T t);
}
