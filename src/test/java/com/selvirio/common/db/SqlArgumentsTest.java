/*
 * Adds values with their SQL types and binds them as positional parameters in a real query. The
 * values and types lists must stay in step and in the order they were added. The values list
 * handed out must not be modifiable.
 */
package com.selvirio.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selvirio.common.TestSupport;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class SqlArgumentsTest {

    @Test
    void argumentsBindInOrderWithTheirTypes() {
        SqlArguments arguments = new SqlArguments();
        arguments.addValue("order-", Types.VARCHAR);
        arguments.addValue(42, Types.INTEGER);
        assertEquals(2, arguments.size());
        // JdbcTemplate takes the types as an int[], so the boxed list is unboxed here.
        int[] types = arguments.getTypes().stream().mapToInt(Integer::intValue).toArray();
        // Order matters: binding the values the other way round would give "42order-" instead of
        // "order-42".
        assertEquals("order-42", new TestSupport.Database().jdbc()
                .queryForObject("select ? || ?", arguments.getValues().toArray(), types, String.class));
        assertThrows(UnsupportedOperationException.class, () -> arguments.getValues().add("x"));
    }
}
