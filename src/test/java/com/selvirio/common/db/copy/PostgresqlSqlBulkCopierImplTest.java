/*
 * Loads items into copy_items through the PostgreSQL bulk copier. ItemConverter turns each pair
 * into one row. The copy helper sets the converter on an input stream factory, appends the items,
 * copies in and destroys the factory. The tests cover the byte array, file and StringBuilder
 * factories, empty input, a stream that reports nothing available, a copier without a data source,
 * conflict avoidance against an existing key, and the sample printed by main.
 */
package com.selvirio.common.db.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvirio.common.TestSupport;
import com.selvirio.common.db.copy.impl.postgresql.PostgresqlSqlBulkCopierImpl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PostgresqlSqlBulkCopierImplTest {
    /**
     * A Database per test instance, since JUnit creates one instance per test method.
     */
    private final TestSupport.Database db = new TestSupport.Database();

    /** The converter a caller writes: one row per {id, name} pair. */
    static class ItemConverter extends AbstractCopyInConverterImpl<String[]> {
        @Override
        public String getTableName() {
            return "copy_items";
        }

        @Override
        public String[] getCopyInFields() {
            return new String[] {"id", "name"};
        }

        @Override
        protected List<List<String>> getCopyInValuesImpl(String[] item, SqlBulkCopier bulkCopier) {
            // Arrays.asList is used because List.of rejects null elements. A null name is left
            // unescaped so it loads as SQL NULL, and other names go through the copier's escaping.
            return List.of(Arrays.asList(item[0], item[1] == null ? null : bulkCopier.escapeString(item[1])));
        }
    }

    /**
     * The converter must be set before append, and destroy runs in finally, so the factory's
     * buffer or file is released even when the copy throws.
     */
    private long copy(PostgresqlSqlBulkCopierImpl copier, AbstractCopyInInputStreamFactoryImpl<String[]> factory, String[]... items) throws Exception {
        factory.setConverter(new ItemConverter());
        factory.append(copier, items);
        try {
            return copier.copyIn(factory);
        } finally {
            factory.destroy();
        }
    }

    private PostgresqlSqlBulkCopierImpl freshTable() {
        // The table is recreated so each test counts only its own rows.
        db.jdbc().execute("drop table if exists copy_items; create table copy_items (id int primary key, name text)");
        PostgresqlSqlBulkCopierImpl copier = new PostgresqlSqlBulkCopierImpl();
        copier.setDataSourceProvider(db.dataSources);
        return copier;
    }

    @Test
    void eachFactoryCopiesItsRowsIn() throws Exception {
        PostgresqlSqlBulkCopierImpl copier = freshTable();
        assertEquals(2, copy(copier, new ByteArrayCopyInInputStreamFactoryImpl<>(), new String[] {"1", "plain"}, new String[] {"2", null}));
        assertEquals(2, copy(copier, new FileCopyInInputStreamFactoryImpl<>(), new String[] {"3", "a, \"quoted\""}, new String[] {"4", "x"}));
        assertEquals(2, copy(copier, new StringBuilderCopyInInputStreamFactoryImpl<>(), new String[] {"5", "line\nbreak"}, new String[] {"6", "y"}));
        // A factory with no items copies in zero rows.
        assertEquals(0, copy(copier, new StringBuilderCopyInInputStreamFactoryImpl<>()));
        assertEquals(0, copy(copier, new ByteArrayCopyInInputStreamFactoryImpl<>()));
        // The channel-backed stream reports 0 available bytes, so the copy is expected to read to
        // end of stream rather than stop on available().
        InputStream pipe = Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream("7,piped\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals(1, copier.copyIn("copy_items", new String[] {"id", "name"}, pipe), "a stream that reports nothing available yet");
        // A copier without a data source provider fails with IllegalStateException and adds no
        // row.
        assertThrows(IllegalStateException.class, () -> new PostgresqlSqlBulkCopierImpl().copyIn("copy_items", new String[] {"id"}, new ByteArrayInputStream("8\n".getBytes(StandardCharsets.UTF_8))),
                "a copy without a data source fails");
        Map<Integer, String> rows = new java.util.HashMap<>();
        db.jdbc().query("select id, name from copy_items", rs -> {
            rows.put(rs.getInt(1), rs.getString(2));
        });
        // 2 + 2 + 2 + 0 + 0 + 1 = 7 rows; the failed copy adds none.
        assertEquals(7, rows.size());
        assertEquals(null, rows.get(2));
        assertEquals("a, \"quoted\"", rows.get(3));
        assertEquals("line\nbreak", rows.get(5));
    }

    @Test
    void conflictsAreSkippedWhenAvoided() throws Exception {
        PostgresqlSqlBulkCopierImpl copier = freshTable();
        db.jdbc().update("insert into copy_items values (1, 'kept')");
        copier.setTransactionFactory(db.transactions);
        // With conflict avoidance on, the copy goes through a transaction from this factory, and a
        // row whose key already exists is skipped: id 1 keeps "kept", and only id 2 is added with
        // "new".
        copier.setAutomaticallyAvoidConflicts(true);
        copy(copier, new ByteArrayCopyInInputStreamFactoryImpl<>(), new String[] {"1", "conflict"}, new String[] {"2", "new"});
        assertEquals(List.of("kept", "new"), db.jdbc().queryForList("select name from copy_items order by id", String.class));
    }

    @Test
    void mainPrintsTheEscapedSample() throws Exception {
        // main writes to System.out, so the stream is swapped for a buffer and restored in
        // finally, even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PostgresqlSqlBulkCopierImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the line ending println adds.
        assertEquals("foo\tbar", printed.toString().trim());
    }
}
