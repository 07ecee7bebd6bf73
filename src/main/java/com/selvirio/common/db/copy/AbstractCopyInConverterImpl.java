package com.selvirio.common.db.copy;

import com.selvirio.objectbase.AbstractLoggingObject;

import java.util.List;

/**
 * The default implementation of a CopyInConverter which takes the list of
 * values from the subclass implementation and builds a properly formatted
 * value list.
 *
 * @param <T> The type of object to convert to copy-in values
 */
public abstract class AbstractCopyInConverterImpl<T> extends AbstractLoggingObject implements CopyInConverter<T> {
	

	/**
	 * Subclasses must override this method to return the list of values to use
	 * with each copy-in field name.
	 * 
	 * @param obj The object to convert to copy-in values
	 * @param bulkCopier The SqlBulkCopier to use for quoting/escaping
	 * @return A list of lists of string values. The order of the list should
	 *  align with the field names as follows: copy in row 1 -> [row 1, field 1; row 1, field 2; row 1, field 3]<br>
	 *                                         copy in row 2 -> [row 2, field 1; row 2, field 2; row 2, field 3]<br>
	 *                                         copy in row 3 -> [row 3, field 1; row 3, field 2; row 3, field 3]<br>
	 * @see CopyInConverter#getCopyInFields()
	 */
	protected abstract List<List<String>> getCopyInValuesImpl(T obj, SqlBulkCopier bulkCopier);



	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCopyInValues(final T obj, final SqlBulkCopier bulkCopier) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Generating copy-in values for: {}", obj);
		}
		// Rows are joined by NEWLINE and fields by the copier's separator, with no trailing
		// newline. With separator "\t" and null value "N", rows [["a", null], ["b", "c"]] give
		// "a\tN\nb\tc".
		final StringBuilder sb = new StringBuilder();
		List<List<String>> values = getCopyInValuesImpl(obj, bulkCopier);
		List<String> row = null;
		String value = null;
		for (int i=0; i < values.size(); i++) {
			row = values.get(i);
			// A null row adds nothing, not even its newline.
			if (row != null) {
				if (i>0) {
					sb.append(SqlBulkCopier.NEWLINE);
				}
				for (int j=0; j < row.size(); j++) {
					if (j > 0) {
						sb.append(bulkCopier.getSeparator());
					}
					value = row.get(j);
					// A null field is written as the copier's null marker, not as an empty string.
					sb.append(value == null ? bulkCopier.getNullValue() : value);
				}
			}
		}
		if (getLog().isTraceEnabled()) {
			getLog().trace("Values are: {}", sb);
		}
		return sb.toString();
	}
	
	
}
