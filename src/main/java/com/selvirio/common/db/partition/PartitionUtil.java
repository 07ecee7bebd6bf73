package com.selvirio.common.db.partition;

import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for dealing with partitions.
 */

public interface PartitionUtil {
	
	public static enum PartitionType {
		

		/**
		 * Every constant, including CUSTOM_TIME_INTERVAL, is bound to Date.class, so getTypeClass
		 * returns the same class whichever type is chosen.
		 */
		HOURLY(Date.class),
		DAILY(Date.class),
		WEEKLY(Date.class),
		MONTHLY(Date.class),
		YEARLY(Date.class),
		CUSTOM_TIME_INTERVAL(Date.class);
		

		Class typeClass;
		Object additonalInfo;
		
		private PartitionType(Class typeClass) {
			this.typeClass = typeClass;
		}
		
		public Class getTypeClass() {
			return typeClass;
		}
		
	};
	
	/**
	 * These tokens are public constants, so any change to their text, percent signs included,
	 * changes every string built with them.
	 */
	public static final String PARTIION_NAME_TOKEN = "%%PARTNAME%%";
	public static final String TABLE_NAME_TOKEN = "%%TBLNAME%%";

	/**
	 * Given an object, get the partition name for that time period.
	 */
	public String getPartitionName(String parentTable, PartitionType type, Object typeObject);
	
	/**
	 * Given an object and a timezone, get the partition name for that time period.
	 * @param parentTable
	 * @param type
	 * @param typeObject
	 * @param inTimeZone
	 */
	public String getPartitionName(String parentTable, PartitionType type, Object typeObject, TimeZone inTimeZone);


	/**
	 * Given an object and a timezone, get the partition name for that time period.
	 * @param parentTable
	 * @param type
	 * @param typeObject
	 * @param inTimeZone
	 */
	public String getPartitionName(String parentTable, PartitionType type, Object typeObject, TimeZone inTimeZone, boolean ignoreParentTable);

	/**
	 * Check to see if a partition exists for the given object.
	 * @param parentTable
	 * @param type
	 * @param typeObject
	 */
	public boolean doesPartitionExist(String parentTable, PartitionType type, Object typeObject);

	/**
	 * Check to see if a partition exists for the given object and timezone.
	 * @param parentTable
	 * @param type
	 * @param typeObject
	 * @param inTimeZone
	 */
	public boolean doesPartitionExist(String parentTable, PartitionType type, Object typeObject, TimeZone inTimeZone);

	/**
	 * Check to see if a partition exists for the given object and timezone.
	 * @param parentTable
	 * @param type
	 * @param typeObject
	 * @param inTimeZone
	 */
	public boolean doesPartitionExist(String parentTable, PartitionType type, Object typeObject, TimeZone inTimeZone, boolean ignoreParentTable);

	
	/**
	 * Create a partition based on the type, column, and object.
	 */
	public void createPartition(String parentTable, PartitionType type, Object typeObject, String typeColumn, String addlSql);
	
	/**
	 * Same as the method above, with one more argument: the time zone in which the period of
	 * typeObject is judged.
	 */
	public void createPartition(String parentTable, PartitionType type, Object typeObject, String typeColumn, String addlSql, TimeZone inTimeZone);

}
