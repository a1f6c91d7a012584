// Stand-in of the platform's AlgoX for running the module here: opens an in-memory job session.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
