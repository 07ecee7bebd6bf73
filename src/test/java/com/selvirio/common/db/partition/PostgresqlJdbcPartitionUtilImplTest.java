/*
 * Checks partition names and partition creation for PostgreSQL. Names are the table name, an
 * optional time zone abbreviation, "_p", then the date fields of the partition type. A plain table
 * gets an inherited child with a CHECK range on the timestamp column and runs additional SQL with
 * placeholders. A declaratively partitioned table gets an attached partition whose day follows the
 * given time zone. Bad arguments throw IllegalArgumentException.
 */
package com.selvirio.common.db.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvirio.common.TestSupport;
import com.selvirio.common.db.partition.PartitionUtil.PartitionType;
import com.selvirio.common.db.partition.impl.postgresql.PostgresqlJdbcPartitionUtilImpl;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class PostgresqlJdbcPartitionUtilImplTest {
    /**
     * Calendar.Builder uses the JVM's default time zone, so this fixed Thursday afternoon is local
     * time when no zone is passed.
     */
    private static final Date THURSDAY = new Calendar.Builder().setDate(2026, Calendar.MARCH, 5).setTimeOfDay(14, 30, 0).build().getTime();
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    private final TestSupport.Database db = new TestSupport.Database();
    private final JdbcTemplate jdbc = db.jdbc();
    private final PostgresqlJdbcPartitionUtilImpl partitions = new PostgresqlJdbcPartitionUtilImpl();

    @BeforeEach
    void tables() {
        // cascade also drops the partitions created by earlier tests, so each test starts without
        // children.
        jdbc.execute("drop table if exists part_plain, part_decl cascade;"
                + "create table part_plain (id int, ts timestamp);"
                + "create table part_decl (id int, ts timestamptz) partition by range (ts)");
        partitions.setTemplateFactory(db.templates);
        partitions.setTransactionFactory(db.transactions);
    }

    @Test
    void namesPartitionsPerType() {
        // An hourly name keeps the hour and drops the minutes: 14:30 gives 1400.
        assertEquals("part_plain_p2026_03_05_1400", partitions.getPartitionName("part_plain", PartitionType.HOURLY, THURSDAY));
        assertEquals("part_plain_p2026_03_05", partitions.getPartitionName("part_plain", PartitionType.DAILY, THURSDAY));
        // Weekly names use the ISO week number; ISO weeks run Monday to Sunday.
        assertEquals("part_plain_p2026w10", partitions.getPartitionName("part_plain", PartitionType.WEEKLY, THURSDAY));
        Date sunday = new Calendar.Builder().setDate(2026, Calendar.MARCH, 8).build().getTime();
        assertEquals("part_plain_p2026w10", partitions.getPartitionName("part_plain", PartitionType.WEEKLY, sunday), "a Sunday ends its week");
        Date monday = new Calendar.Builder().setDate(2025, Calendar.DECEMBER, 29).build().getTime();
        // A Monday in the last days of December already belongs to ISO week 1 of the next year,
        // and the name uses that week-based year.
        assertEquals("part_plain_p2026w1", partitions.getPartitionName("part_plain", PartitionType.WEEKLY, monday), "the week's own year");
        assertEquals("part_plain_p2026_03", partitions.getPartitionName("part_plain", PartitionType.MONTHLY, THURSDAY));
        assertEquals("part_plain_p2026", partitions.getPartitionName("part_plain", PartitionType.YEARLY, THURSDAY));
        // Passing a zone adds its short name, here est, before "_p".
        assertEquals("part_plain_est_p2026_03_05", partitions.getPartitionName("part_plain", PartitionType.DAILY, THURSDAY, NEW_YORK));
        assertEquals("part_decl", partitions.getPartitionName("part_decl", PartitionType.DAILY, THURSDAY));
    }

    @Test
    void createsInheritedChildWithRangeAndAdditionalSql() {
        assertFalse(partitions.doesPartitionExist("part_plain", PartitionType.DAILY, THURSDAY));
        // Both placeholders are replaced before the SQL runs; the index check below expects
        // %%TBLNAME%% to become the partition name, giving the index name
        // part_plain_p2026_03_05_ts.
        partitions.createPartition("part_plain", PartitionType.DAILY, THURSDAY, "ts", "CREATE INDEX %%TBLNAME%%_ts ON %%PARTNAME%% (ts)");
        assertTrue(partitions.doesPartitionExist("part_plain", PartitionType.DAILY, THURSDAY));
        assertEquals("part_plain", jdbc.queryForObject("select inhparent::regclass::text from pg_inherits where inhrelid = 'part_plain_p2026_03_05'::regclass", String.class));
        String check = jdbc.queryForObject("select pg_get_constraintdef(oid) from pg_constraint where conrelid = 'part_plain_p2026_03_05'::regclass and contype = 'c'", String.class);
        // The CHECK range runs from midnight of the partition's day to midnight of the next day.
        assertTrue(check.contains("2026-03-05 00:00:00") && check.contains("2026-03-06 00:00:00"), check);
        assertEquals(1, jdbc.queryForObject("select count(*) from pg_indexes where indexname = 'part_plain_p2026_03_05_ts'", Integer.class));
    }

    @Test
    void createsDeclarativePartitionInTimeZone() {
        // No additional SQL is passed; relispartition being true shows the new table is attached
        // as a declarative partition.
        partitions.createPartition("part_decl", PartitionType.DAILY, THURSDAY, "ts", null, NEW_YORK);
        assertTrue(jdbc.queryForObject("select relispartition from pg_class where relname = 'part_decl_est_p2026_03_05'", Boolean.class));
        // 23:30 New York time falls within that New York day, so the partition's bounds follow the
        // zone, not UTC.
        jdbc.update("insert into part_decl values (1, '2026-03-05 23:30:00 America/New_York')");
        // 02:00 UTC is 21:00 the previous evening in New York (UTC-5), so this creates the
        // partition for the day before, and row 2 lands there.
        Date newYorkEvening = Date.from(Instant.parse("2026-03-05T02:00:00Z"));
        partitions.createPartition("part_decl", PartitionType.DAILY, newYorkEvening, "ts", null, NEW_YORK);
        jdbc.update("insert into part_decl values (2, '2026-03-05 02:00:00+00')");
        assertEquals("part_decl_est_p2026_03_04", jdbc.queryForObject("select tableoid::regclass::text from part_decl where id = 2", String.class));
    }

    @Test
    void rejectsBadArguments() {
        // An empty table name, a null type, a null date, a date given as text, and a
        // CUSTOM_TIME_INTERVAL type each throw IllegalArgumentException when asked for a name.
        assertThrows(IllegalArgumentException.class, () -> partitions.getPartitionName("", PartitionType.DAILY, THURSDAY));
        assertThrows(IllegalArgumentException.class, () -> partitions.getPartitionName("part_plain", null, THURSDAY));
        assertThrows(IllegalArgumentException.class, () -> partitions.getPartitionName("part_plain", PartitionType.DAILY, null));
        assertThrows(IllegalArgumentException.class, () -> partitions.getPartitionName("part_plain", PartitionType.DAILY, "2026-03-05"));
        assertThrows(IllegalArgumentException.class, () -> partitions.getPartitionName("part_plain", PartitionType.CUSTOM_TIME_INTERVAL, THURSDAY));
    }
}
