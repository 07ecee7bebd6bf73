/*
 * Event that names a table and the set of changes applied to it, with the event source kept by
 * EventObject.
 */
package com.selvirio.common.db.infoprovider;

import com.selvirio.common.db.DatabaseTableChange;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Event describing changes made to a database table.
 */
public class DatabaseTableChangeEvent extends EventObject {
	private final String tableName;
	private final Set<DatabaseTableChange> changes;

	public DatabaseTableChangeEvent(Object source, String tableName, DatabaseTableChange... changes) {
		super(source);
		this.tableName = tableName;
		// A null varargs array throws NullPointerException here. Copying into a HashSet drops
		// duplicate changes. getChanges returns this same set unwrapped, so callers can modify it.
		this.changes = new HashSet<>(changes.length);
		Collections.addAll(this.changes, changes);
	}

	public String getTableName() {
		return tableName;
	}

	public Set<DatabaseTableChange> getChanges() {
		return changes;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
