// Host stand-in: new ids from a counter that starts past the int range, as 64-bit ids do.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(3_000_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
