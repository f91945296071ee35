/*
 * Shared constants for the sync code: date format patterns, plus integer codes for command data
 * types, command kinds, migration states and server user states.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

public class Sync 
{
	/**
	 * 12-hour clock, where hh runs 01 to 12 and a adds the AM/PM marker.
	 */
	public final static String APN_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
	/**
	 * 24-hour clock with a numeric zone offset from Z, such as +0200.
	 */
	public final static String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	
	public static class SyncCommandDataTypeEnum
	{
		public final static int SyncCommandDataTypeFull = 0;
		public final static int SyncCommandDataTypeDiff = 1;
		
		/**
		 * A count of the values above rather than a value itself, so it equals the number of data
		 * types.
		 */
		public final static int SyncCommandsDataTypeCount = 2;
	};
	
	public static class SyncCommandEnum
	{
		public final static int SyncCommandCreate = 0;
		public final static int SyncCommandUpdate = 1;
		public final static int SyncCommandDelete = 2;
		
		/**
		 * A count, equal to the three command kinds above.
		 */
		public final static int SyncCommandsCount = 3;
	};

	public static class SyncMigrationStateEnum
	{
		public final static int SyncMigrationStateUseSync1 = 0;
		public final static int SyncMigrationStateCompleted = 1;
		public final static int SyncMigrationStateWaitSync12MigrationDecision = 2;
		public final static int SyncMigrationStateMigrationInPorgress = 3;
		public final static int SyncMigrationStateWaitOtherDeviceMigration = 4;
	};

	public static class Sync2ServerUserStateEnum
	{
		public final static int Sync2ServerUserStateNormal = 0;
		public final static int Sync2ServerUserStateMigrationInProgress = 1;
		public final static int Sync2ServerUserStateUserNotExist = 2;
	};
}
