package net.zalvovan.crash.impl;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * FlatbuffersV3 bodies: one table a body, its fields in slot order, its kind in the file
 * identifier.
 */
class FlatbuffersUtils {
    enum a {
        ROUND_LOG("NRLG"), CRASH_LOG("NCLG"), PING_RESULT("NPRS"), PING_LOG("NPLG"), HTTPSTAT_LOG("NHLG"), META_INFO("NMIF"), NETWORK_LOG("NNLG"), NETWORK_LOG_DATA("NNLD");

        final String identifier;

        a(String identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * True when the bytes are a FlatbuffersV3 body of that kind.
     */
    static boolean a(a kind, byte[] data) {
        return data != null && data.length >= 8 && new String(data, 4, 4, StandardCharsets.US_ASCII).equals(kind.identifier);
    }

    /**
     * The body of that kind with the values in slots 0, 1, ...: String, Integer, Long, long[]
     * (a vector of long) or List of byte[] (a vector of tables whose slot 0 holds each entry's
     * bytes). A null value leaves its slot out.
     */
    static byte[] b(a kind, Object... values) {
        FlatBufferBuilder builder = new FlatBufferBuilder(1024);
        // Strings and vectors are built before the table that points at them.
        int[] offsets = new int[values.length];
        for (int n = 0; n < values.length; ++n) {
            offsets[n] = offset(builder, values[n]);
        }
        builder.startTable(values.length);
        for (int n = 0; n < values.length; ++n) {
            if (values[n] instanceof Long) {
                builder.addLong(n, (Long)values[n], 0L);
            } else if (values[n] instanceof Integer) {
                builder.addInt(n, (Integer)values[n], 0);
            } else if (offsets[n] != 0) {
                builder.addOffset(n, offsets[n], 0);
            }
        }
        builder.finish(builder.endTable(), kind.identifier);
        return builder.sizedByteArray();
    }

    @SuppressWarnings("unchecked")
    private static int offset(FlatBufferBuilder builder, Object value) {
        if (value instanceof String) {
            return builder.createString((String)value);
        }
        if (value instanceof long[]) {
            long[] longs = (long[])value;
            builder.startVector(8, longs.length, 8);
            for (int n = longs.length - 1; n >= 0; --n) {
                builder.addLong(longs[n]);
            }
            return builder.endVector();
        }
        if (value instanceof List) {
            List<byte[]> entries = (List<byte[]>)value;
            int[] tables = new int[entries.size()];
            for (int n = 0; n < tables.length; ++n) {
                int bytes = builder.createByteVector(entries.get(n));
                builder.startTable(1);
                builder.addOffset(0, bytes, 0);
                tables[n] = builder.endTable();
            }
            return builder.createVectorOfTables(tables);
        }
        return 0;
    }
}
