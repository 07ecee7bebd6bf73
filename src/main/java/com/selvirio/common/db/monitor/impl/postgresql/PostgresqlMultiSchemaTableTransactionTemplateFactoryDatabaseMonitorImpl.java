/*
 * Builds a parameterized query for per-table insert, update and delete tuple counts from
 * PostgreSQL's pg_stat_user_tables, each row keyed as schema.table. Non-empty schema and table
 * lists become IN filters joined by AND.
 */
package com.selvirio.common.db.monitor.impl.postgresql;

import com.selvirio.common.db.AbstractMultiSchemaTableAbstractTransactionTemplateFactoryDatabaseMonitorImpl;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PostgresqlMultiSchemaTableTransactionTemplateFactoryDatabaseMonitorImpl
		extends AbstractMultiSchemaTableAbstractTransactionTemplateFactoryDatabaseMonitorImpl {

	private static final String QUERY_PREFIX = "select schemaname || '.' || relname, n_tup_ins, n_tup_upd, n_tup_del from pg_stat_user_tables";

	/**
	 * Appends one VARCHAR placeholder per value, keeping both value lists aligned with placeholder
	 * order; callers pass only non-empty lists, since an empty one would give "in ()".
	 */
	private void appendParameters(StringBuilder sb, String columnName, List<String> values,
			List<Object> queryValues, List<Integer> queryValueTypes) {
		sb.append(columnName).append(" in (");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
			queryValues.add(values.get(i));
			queryValueTypes.add(Types.VARCHAR);
		}
		sb.append(")");
	}

	@Override
	protected Object[] getInsertUpdateDeleteCountQuery(List<String> schemaList, List<String> tableList) {
		StringBuilder sb = new StringBuilder(QUERY_PREFIX);

		List<Object> queryValues = new ArrayList<Object>();
		List<Integer> queryValueTypes = new ArrayList<Integer>();

		boolean schemasDefined = CollectionUtils.isNotEmpty(schemaList);
		boolean tablesDefined = CollectionUtils.isNotEmpty(tableList);

		// Example: schemas [a] and tables [t1, t2] yield "where schemaname in (?) and relname in
		// (?,?)" with three bound values.
		if (schemasDefined || tablesDefined) {
			sb.append(" where ");

			if (schemasDefined) {
				appendParameters(sb, "schemaname", schemaList, queryValues, queryValueTypes);
			}

			if (tablesDefined) {
				if (schemasDefined) {
					sb.append(" and ");
				}
				appendParameters(sb, "relname", tableList, queryValues, queryValueTypes);
			}
		}
		
		// Element order is SQL, values, types.
		return new Object[] {sb.toString(), queryValues, queryValueTypes};
	}
}
