// Stand-in for TDengine: TDengine SQL functions that H2 lacks, registered in the H2 database.
package com.lanrilor.iiot.stubs.tdengine;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.h2.api.AggregateFunction;

public final class TdFunctions {

    private TdFunctions() {
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** TO_ISO8601(ts, 'Z') for a timestamp kept as epoch milliseconds, e.g. 2024-01-01T00:00:00.000Z */
    public static String iso8601(Long millis) {
        return millis == null ? null : ISO.format(Instant.ofEpochMilli(millis));
    }

    /** now in epoch milliseconds */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** first(x): the non-null value with the smallest timestamp. Arguments: value, timestamp. */
    public static class First implements AggregateFunction {
        private Object value;
        private Long ts;
        private int type;

        @Override
        public void init(Connection conn) {
        }

        @Override
        public int getType(int[] inputTypes) throws SQLException {
            type = inputTypes[0];
            return type;
        }

        @Override
        public void add(Object row) {
            Object[] args = (Object[]) row;
            if (args[0] == null || args[1] == null) {
                return;
            }
            long t = ((Number) args[1]).longValue();
            if (ts == null || pick(t, ts)) {
                ts = t;
                value = args[0];
            }
        }

        boolean pick(long t, long current) {
            return t < current;
        }

        @Override
        public Object getResult() {
            return value;
        }
    }

    /** last(x): the non-null value with the largest timestamp. */
    public static class Last extends First {
        @Override
        boolean pick(long t, long current) {
            return t >= current;
        }
    }
}
