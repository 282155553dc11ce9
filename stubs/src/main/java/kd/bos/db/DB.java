// Stand-in for the platform's database access: ids count up in the in-memory store.
package kd.bos.db;

import standin.Store;

public class DB {

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
