// Stand-in for the kd.bos host platform: opens transactions on the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
