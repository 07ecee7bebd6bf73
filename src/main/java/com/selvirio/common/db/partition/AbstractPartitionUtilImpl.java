/*
 * Builds names and time bounds for time-based table partitions and caches whether each named
 * partition exists. getPartitionName validates its inputs and computes the period bounds through
 * getPartitionConstraints. It then appends the period start, formatted with the type's pattern, to
 * the parent table name and an optional time zone suffix. doesPartitionExist turns its arguments
 * into that name and looks it up in a Guava cache whose loader calls the subclass's
 * doesPartitionExistImpl. Subclasses decide through isUseParentTable when the parent table itself
 * stands in for a partition.
 */
package com.selvirio.common.db.partition;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPartitionUtilImpl extends
		AbstractLoggingObject implements PartitionUtil {

	/**
	 * SimpleDateFormat patterns whose quoted letters are literal, so an hourly name ends as p,
	 * then year_month_day_hour, then a fixed 00 for minutes.
	 */
	private static final String HOURLY_DATE_FORMAT = "'p'yyyy_MM_dd_HH00";
	private static final String DAILY_DATE_FORMAT = "'p'yyyy_MM_dd";
	/**
	 * YYYY is the week-based year and w the week number, so a date in the last days of December
	 * can carry the next year and week 1.
	 */
	private static final String WEEKLY_DATE_FORMAT = "'p'YYYY'w'w";
	private static final String MONTHLY_DATE_FORMAT = "'p'yyyy_MM";
	private static final String YEARLY_DATE_FORMAT = "'p'yyyy";
	
	/**
	 * Maps partition name to existence, keeping both true and false answers for 60 seconds after
	 * loading, so a partition created elsewhere can read as missing for up to a minute; the JDBC
	 * subclass evicts entries on create.
	 */
	protected LoadingCache<String, Boolean> partitionNameCache = null;
	
	public AbstractPartitionUtilImpl() {
		
		partitionNameCache = CacheBuilder.newBuilder()
				.expireAfterWrite(60, TimeUnit.SECONDS)
				.build(new CacheLoader<String, Boolean>() {

					@Override
					public Boolean load(String partitionName)
							throws Exception {
						
						// Runs only on a miss or after expiry; a checked exception thrown here
						// reaches doesPartitionExist wrapped in ExecutionException.
						return doesPartitionExistImpl(partitionName);
					}
					
				});
		
	}

	@Override
	public String getPartitionName(String parentTable, PartitionType type,
			Object typeObject) {
		return getPartitionName(parentTable, type, typeObject, null);
	}

    /**
     * Lower-cases the zone's short standard-time name and keeps only letters and digits, so
     * GMT+05:30 becomes gmt0530; because the daylight flag is false, the suffix does not change
     * with the season.
     */
    private String getTimeZoneName(final TimeZone tz) {
        return tz.getDisplayName(false, TimeZone.SHORT)
                 .toLowerCase()
                 .replaceAll("[^A-Za-z0-9]", "");
    }

	protected abstract boolean isUseParentTable(String parentTable);
	
	@Override
	public String getPartitionName(String parentTable, PartitionType type,
			Object typeObject, TimeZone inTimeZone) {
		return getPartitionName(parentTable, type, typeObject, inTimeZone, false);

	}

	@Override
	public String getPartitionName(String parentTable, PartitionType type,
			Object typeObject, TimeZone inTimeZone, boolean ignoreParent) {
		
		if (getLog().isDebugEnabled()) getLog().debug("Getting partition name, parent " + parentTable + ", type " + type + ", type object " + typeObject + ", timezone " + inTimeZone);
		
		if (StringUtils.isEmpty(parentTable)) {
			throw new IllegalArgumentException("parentTable cannot be empty");
			
		}

		// This return comes before type and typeObject are checked, so they may be null here;
		// passing a time zone or ignoreParent forces a real partition name.
		if (!ignoreParent && isUseParentTable(parentTable) && inTimeZone == null) {
			return parentTable;
		}

		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}		
		
		if (typeObject == null) {
			throw new IllegalArgumentException("typeObject cannot be null");
		}

		checkObjectMatchesType(typeObject, type);

		// Only the start bound is used below, and for every type it is the first instant of the
		// period, so any date in the same period yields the same name.
		Object[] constraints = getPartitionConstraints(typeObject, type, inTimeZone);
		
		// Example: parent events, a zone whose short name is EST and DAILY give events_est_p
		// followed by year_month_day.
		String partitionName = parentTable + (inTimeZone != null ? "_" + getTimeZoneName(inTimeZone) : "");

		switch (type) {
		
			case HOURLY:
			
				partitionName += "_" + format(AbstractPartitionUtilImpl.HOURLY_DATE_FORMAT, (Date)constraints[0], inTimeZone);
			
				break;
				
			case DAILY:
				
				partitionName += "_" + format(AbstractPartitionUtilImpl.DAILY_DATE_FORMAT, (Date)constraints[0], inTimeZone);
			
				break;
			
			case WEEKLY:
				
				partitionName += "_" + format(AbstractPartitionUtilImpl.WEEKLY_DATE_FORMAT, (Date)constraints[0], inTimeZone);
			
				break;
	
			case MONTHLY:
				
				partitionName += "_" + format(AbstractPartitionUtilImpl.MONTHLY_DATE_FORMAT, (Date)constraints[0], inTimeZone);
			
				break;			
			
			case YEARLY:
				
				partitionName += "_" + format(AbstractPartitionUtilImpl.YEARLY_DATE_FORMAT, (Date)constraints[0], inTimeZone);
			
				break;
				
			// getPartitionConstraints above already throws for CUSTOM_TIME_INTERVAL, the only type
			// without a case here.
			default:
				
				throw new IllegalArgumentException("Unhandled type: " + type);
			
		
		}
		
		if (getLog().isDebugEnabled()) getLog().debug("Partition name is: " + partitionName);
		
		return partitionName;
		
	}
	
	/**
	 * Formats the date in the given time zone, or in the default one when it is null
	 */
	protected String format(String pattern, Date date, TimeZone inTimeZone) {
		// A new formatter per call, because SimpleDateFormat instances are not thread-safe and the
		// zone is set per call.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		if (inTimeZone != null) {
			dateFormat.setTimeZone(inTimeZone);
		}
		return dateFormat.format(date);
	}

	private void checkObjectMatchesType(Object typeObject, PartitionType type) {
		
		// Every PartitionType maps to Date, so Date and its subclasses such as java.sql.Timestamp
		// pass.
		if (!type.getTypeClass().isAssignableFrom(typeObject.getClass())) {
			
			throw new IllegalArgumentException("Type " + typeObject + " is not expected type " + type.getTypeClass());
		
		}
		
	}
	
	public Object[] getPartitionConstraints(Object refObject, PartitionType type) {
		return getPartitionConstraints(refObject, type, null);
	}

	/**
	 * The start and end of the partition holding the reference date, as they fall in the given time zone
	 * (the default one when it is null)
	 */
	public Object[] getPartitionConstraints(Object refObject, PartitionType type, TimeZone inTimeZone) {
		
		checkObjectMatchesType(refObject, type);

		
		if (getLog().isTraceEnabled()) getLog().trace("Getting partition constraints, ref = " + refObject + ", type " + type);		
		
		
		Date[] constraintArray = null;

		
		// Both calendars use the same zone, so bounds fall on that zone's hour or midnight
		// boundaries before being returned as instants.
		TimeZone timeZone = inTimeZone != null ? inTimeZone : TimeZone.getDefault();
		Calendar startCal = Calendar.getInstance(timeZone);
		startCal.setTime((Date)refObject);
		// Minutes and smaller fields are cleared for every type; the cases below also clear the
		// hour and day fields as each period needs.
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);			
		startCal.set(Calendar.MILLISECOND, 0);			

		
		Calendar endCal = Calendar.getInstance(timeZone);

		switch (type) {
			
			case HOURLY:
							
				endCal.setTime(startCal.getTime());
				// The end is the start of the next period: any time from 12:00 to 12:59 gives
				// bounds 12:00 and 13:00.
				endCal.add(Calendar.HOUR_OF_DAY, 1);
				break;
				
			case DAILY:
				
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				endCal.setTime(startCal.getTime());
				endCal.add(Calendar.DAY_OF_YEAR, 1);			
				break;
			
			case WEEKLY:
				
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				// weeks start on Monday, whatever the locale
				startCal.setFirstDayOfWeek(Calendar.MONDAY);
				// With Monday as first day of the week, this moves back to the Monday of the same
				// week, so a Sunday reference goes six days earlier rather than one later.
				startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				endCal.setTime(startCal.getTime());
				endCal.add(Calendar.WEEK_OF_YEAR, 1);			
				break;
	
			case MONTHLY:
				
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.DAY_OF_MONTH, 1);
				// Copying from startCal here makes Calendar apply the field sets first, so the end
				// is one month after the resolved first day of the month.
				endCal.setTime(startCal.getTime());
				endCal.add(Calendar.MONTH, 1);			
				break;			
			
			case YEARLY:
				
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.DAY_OF_YEAR, 1);
				endCal.setTime(startCal.getTime());
				endCal.add(Calendar.YEAR, 1);			
				break;
				
			default:
				
				throw new IllegalArgumentException("Unhandled type: " + type);
				
		}
		
		
		constraintArray = new Date[]{startCal.getTime(), endCal.getTime()};
		
		if (getLog().isTraceEnabled()) getLog().trace("Constraints: " + ArrayUtils.toString(constraintArray));
		
		return constraintArray;

	}
	
	/**
	 * The five handled date types all give java.sql.Types.TIMESTAMP; CUSTOM_TIME_INTERVAL throws.
	 */
	protected int getSqlTypeForPartitionType(PartitionType type) {

		switch (type) {
		
			case HOURLY:
			
			case DAILY:
			
			case WEEKLY:
			
			case MONTHLY:
				
			case YEARLY:
			
				return Types.TIMESTAMP;				
				
			default:
				
				throw new IllegalArgumentException("Unhandled type: " + type);
		
		}

		
		
	}
	
	protected abstract boolean doesPartitionExistImpl(final String partitionName);
	

	@Override	
	public boolean doesPartitionExist(String parentTable, PartitionType type,
			Object typeObject) {
		return doesPartitionExist(parentTable, type, typeObject, null);
	}

	@Override	
	public boolean doesPartitionExist(String parentTable, PartitionType type,
			Object typeObject, TimeZone inTimeZone) {

		return doesPartitionExist(parentTable, type, typeObject, inTimeZone, false);
	}

	@Override	
	public boolean doesPartitionExist(final String parentTable, final PartitionType type,
			final Object typeObject, final TimeZone inTimeZone, boolean ignoreParent) {

		String partitionName = getPartitionName(parentTable, type, typeObject, inTimeZone, ignoreParent);

		if (getLog().isDebugEnabled()) getLog().debug("Checking if partition exists, parent = " + parentTable + ", type = " + type + ", typeObject = " + typeObject + ", tablename = " + partitionName	+ ", timezone = " + inTimeZone);
		
		boolean exists = false;
		
		try {
			
			// A miss runs doesPartitionExistImpl through the cache loader; when the parent table
			// stands in, the name checked is the parent table's own.
			exists = partitionNameCache.get(partitionName);
			
		}
		catch (ExecutionException e) {
		
			// Checked loader failures are rethrown unchecked with the partition name; unchecked
			// ones come out of Guava as UncheckedExecutionException and are not caught here.
			throw new RuntimeException("Failed to check for partition " + partitionName, e);		
			
		}
		
		return exists;
		
	}
	
}
