// Stand-in for the kd.bos host platform: ids that no stored row holds.
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return MemoryStore.newId();
    }
}
