// Host stand-in: new ids, from the same counter as ID.
package kd.bos.db;

import kd.bos.id.ID;

public class DB {
    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}
