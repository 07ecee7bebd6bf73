package com.selvirio.common.db;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class used to create and encapsulate SQL arguments to dynamically
 * create SQL statements.
 *
 */
public class SqlArguments extends AbstractLoggingObject {

    /**
     * values and types are parallel lists: types[i] is the SQL type of values[i]. addValue is the
     * only way to add, so their sizes stay equal.
     */
    private final List<Object> values = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();

    /**
     * Add a value to the SQL Argument list.
     *
     * @param value The value to add
     * @param type The Type of the value
     */
    public void addValue(final Object value, final int type) {
        this.values.add(value);
        this.types.add(type);
    }

    /**
     * Get the size of the argument list
     *
     * @return the size of the arugment list
     */
    public int size() {
        return this.values.size();
    }

    /**
     * Retrieve the values of the argument list
     *
     * @return the values of the argument list
     */
    public List<Object> getValues() {
        // A read-only view backed by the live list; later addValue calls show through it.
        return Collections.unmodifiableList(this.values);
    }

    /**
     * Retrieve the types of the argument list
     *
     * @return the types of the argument list
     */
    public List<Integer> getTypes() {
        return Collections.unmodifiableList(this.types);
    }

}
