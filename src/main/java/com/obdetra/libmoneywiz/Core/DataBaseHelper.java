/*
 * Manages the app's single SQLite file, which is shipped as an asset and copied into the app's
 * databases directory rather than built from SQL here. A lazily created shared instance records
 * the schema version in preferences, and openDataBase opens the file directly with journaling and
 * synchronous writes off, keeping that handle in myDataBase. Import replaces the live file with a
 * user-picked one: it backs up the current file, copies the pick in, checks the required tables,
 * infers the schema's age from which tables and columns exist, and runs onUpgrade on it, restoring
 * the backup on any failure. Export methods copy the live file out byte for byte, and onUpgrade
 * brings older schemas up to CURRENT_VERSION inside one transaction.
 */
package com.obdetra.libmoneywiz.Core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.OpenableColumns;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint ("SdCardPath")
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DataBaseHelper";
	
	// Keys in the MW_PREFFS preferences that onUpgrade sets during the version 7 step: the first
	// holds the version the upgrade started from, and the second is set to true.
	public static final String PREFS_MIGRATION_TO_V7_NEEDED = "PREFS_MIGRATION_TO_V7_NEEDED";
	public static final String PREFS_MIGRATION_TO_V7_NEEDED_USERS = "PREFS_MIGRATION_TO_V7_NEEDED_USERS";

	// Absolute path of the live file once a helper is constructed; copyDatabaseFromExternal strips
	// DB_NAME from it to find the directory for the temporary backup.
	public static String DB_PATH = "";
	private static String DB_NAME = "obdetra.sql";
	private static String DB_NAME_EMAIL = "obdetra_db.sql";
	// Built at class load as the bare name obdetra.sql, since DB_PATH is still empty then; the
	// constructor replaces it with the absolute path, and every open and copy below goes through
	// it.
	private static String myPath = DB_PATH + DB_NAME; 
	// Handle opened by openDataBase, separate from the one SQLiteOpenHelper manages; close()
	// closes it but keeps the reference, so it can be non-null yet closed.
	private SQLiteDatabase myDataBase;
	private final Context context;
	private static DataBaseHelper instance; 
	// Name of the copy of the live file kept beside it during an import, deleted on success and
	// read back on failure.
	private static String DB_NAME_BACKUP_TEMP = "obdetra_backup.sql";
	// Accepted endings for an imported file's name; endsWith is case-sensitive, so budget.SQL is
	// refused.
	private static String[] arrayAllowedExtensions = {".sql", ".sqlite"};

	/**
	 *  Current database schema version.
	 */
	public static final int CURRENT_VERSION = 9;
	/** preferences file holding the stored database version **/
	public static final String PREFS_NAME = "databaseVersionFile";

	// Creates the shared helper on the first call from the AppDelegate context and returns the
	// same object afterwards, so the constructor's first-start copy happens during that first
	// call.
	public static DataBaseHelper getInstance(){
		if(instance == null){
			instance = new DataBaseHelper(AppDelegate.getContext());			
		}
		return instance;
	}
	
	/**
	 * Constructor 
	 * 
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public DataBaseHelper(Context context) {
		// Registers the file name and CURRENT_VERSION with SQLiteOpenHelper, so handles it opens
		// compare the file's user_version with 9 and call onUpgrade when it is lower.
		super(context, DB_NAME, null, CURRENT_VERSION);
		this.context = context;
		// getDatabasePath gives the file inside the app's databases directory, and both static
		// path fields take that value.
		DB_PATH  = context.getDatabasePath(DB_NAME).getAbsolutePath();
		myPath = DB_PATH;
		SharedPreferences databaseSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0, which is treated as a first start.
		int databaseVersion = databaseSettings.getInt("version", 0);
		// The new version is written before any copy, so only a start that finds 0 copies the
		// asset; a start that finds an older non-zero number just records 9 here.
		if(CURRENT_VERSION != databaseVersion) {
			SharedPreferences.Editor editor = databaseSettings.edit();
			editor.putInt("version", CURRENT_VERSION);
			editor.apply();	

			if(databaseVersion == 0){
				try {
					// The forced copy overwrites any file already at myPath with the bundled
					// asset. Copy errors are printed inside createDataBase, so this catch sees
					// only failures from the framework open that precedes the copy.
					createDataBase(true);		
				} catch (Exception e) {
					Log.i("database", "database doesn't exist, it will be copied");
				}
			}			
			
		}
	}		

	// Looks the name up in sqlite_master with a bound parameter and reports whether any row came
	// back. The comparison is case-sensitive, and a query error is logged and reported as false.
	private boolean tableExists(SQLiteDatabase db, String name){
		Cursor cursor = null;
		boolean tableExists = false;
		try {
			cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{name});
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					tableExists = true;
				}
			}
		}catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		}finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return tableExists;
	}
	
	private boolean columnExists(SQLiteDatabase db, String table, String columnName){
		Cursor cursor = null;
		boolean columnExists = false;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			if ( cursor.moveToFirst() ) {
				do {
					if (cursor.getString(1).equals(columnName)) {
						columnExists = true;
						break;
					}
				}while ( cursor.moveToNext() );
			}
		}catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		}finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return columnExists;
	}
	
	// Imports a user-picked database in place of the live one and returns null on success or the
	// localized invalid-file message on any refusal. The Intent must carry a URI; its display
	// name, or the URI path when no name is given, decides whether the extension is accepted.
	public String copyDatabaseFromExternal(Intent data){
		  String srcPath = data.getData().getPath();
		  Cursor returnCursor =
		            context.getContentResolver().query(data.getData(), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		        /*
		         * Use the display name of the picked file, if available,
		         * to validate its extension.
		         */
		        if (returnCursor != null) {
		        	returnCursor.moveToFirst();
		        	int nameIndex_ = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		        	// getColumnIndex returns -1 when the provider lacks the column, which leaves
		        	// the URI path in srcPath.
		        	if(nameIndex_ >= 0)
		        		srcPath = returnCursor.getString(nameIndex_);
		        }
		  
		  boolean isCorrect = false;
		  // Example: a name of budget.sqlite matches the second entry, while budget.db or a null
		  // name leaves isCorrect false.
		  for (String extension : arrayAllowedExtensions) {
			  if(srcPath != null && srcPath.endsWith(extension)){
					isCorrect = true;
					break;
			  }
		  }
		  
		  
		  // Refused before anything is closed or copied, so the live database stays untouched.
		  if(!isCorrect){
			  return context.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);	
		  }
		
		  
		  boolean success = true;
		  // For a DB_PATH of <dir>/obdetra.sql this leaves <dir>/, to which the backup name is
		  // appended.
		  String dbPath = DataBaseHelper.DB_PATH.replace(DataBaseHelper.DB_NAME, "");
		  
		  try {
			    
			    // Both the direct handle and the framework's handle are closed before the live
			    // file is read and later overwritten.
			    close();
			      
			    // Byte copy of the live file to obdetra_backup.sql beside it; if this throws, the
			    // import ends here with the error message and the live file has not been written.
			    InputStream myInput = new FileInputStream(myPath);


				OutputStream myOutput = new FileOutputStream(dbPath
						+ DataBaseHelper.DB_NAME_BACKUP_TEMP);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();
			}catch(Exception e){
				success = false;
				Log.e("db helper", "copyDatabaseFromExternal error: " + e.getMessage(), e);
				return context.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
			}
			
			try {
				    
					// Streams the picked content over the live file in 1024-byte chunks; the loop
					// ends when read returns -1 at the end of the stream.
					InputStream myInput = context.getContentResolver().openInputStream(data.getData());


					OutputStream myOutput = new FileOutputStream(myPath);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}

					myOutput.flush();
					myOutput.close();
					myInput.close();
			}catch(Exception e){
				// A copy that fails partway leaves the live file partial, so this goes on to the
				// restore from the backup below.
				success = false;
				Log.e("db helper", "copyDatabaseFromExternal error: " + e.getMessage(), e);
			}

			try {

				// Opening runs even after a failed copy; success is never set back to true, so
				// that path still ends in the restore.
				openDataBase();
				// All 23 tables must exist; the loop stops at the first missing one, which refuses
				// the file.
				String[] checkIfTablesExist = {"Account","AccountBudgetLink","AccountGroup","AppSettings","Budget","Category","CategoryAssigment","CommonSettings","Image","MWDashboard","OnlineBank","OnlineBankAccount","OnlineBankUser","Payee","PaymentPlan","PaymentPlanItem","ScheduledTransactionHandler","StringHistoryItem","SyncCommand","TransactionBudgetLink","Transactions","User","WithdrawRefundTransactionLink"};
				for (String string : checkIfTablesExist) {
					if(!tableExists(myDataBase, string)){
						success = false;
						break;					
					}
				}
		} catch(Exception mye){
			Log.e("db helper", "copyDatabaseFromExternal SQLite Exception: " + mye.getMessage(), mye);
			success = false;
			}
		
			// Each probe below fires only while no earlier one has, so needsToBeUpdated ends as
			// the number of the oldest missing feature and onUpgrade runs every step after it.
			// Example: a file with touchIDEnabled and the three Tag tables but no
			// autoCategorizeOBTransactions gets 3, so the blocks for oldVersion below 4 through
			// below 9 run. A file that passes every probe keeps 9 and is not upgraded.
			if(success){
				int needsToBeUpdated = CURRENT_VERSION;
				if(!columnExists(myDataBase, "User", "touchIDEnabled")){
					needsToBeUpdated = 1;
				}
				if(CURRENT_VERSION == needsToBeUpdated && (!tableExists(myDataBase, "Tag")
		                    || !tableExists(myDataBase, "TagSTHandlerLink")
		                    || !tableExists(myDataBase, "TagTransactionLink"))) {
		                needsToBeUpdated = 2; // Tag table not found in old databases
		            }
		            if (CURRENT_VERSION == needsToBeUpdated
		                    && (!columnExists(myDataBase, "Account", "autoCategorizeOBTransactions")
		                    || !columnExists(myDataBase, "Account", "autoCreateNewOBCategories"))) {
		                needsToBeUpdated = 3;
		            }
		            if (CURRENT_VERSION == needsToBeUpdated
		                    && !tableExists(myDataBase, "InvestmentHolding")) {
		                needsToBeUpdated = 4;
		            }
		            if (CURRENT_VERSION == needsToBeUpdated
		                    && !columnExists(myDataBase, "Transactions", "markedAsNewSinceDate")) {
		                needsToBeUpdated = 5; // markedAsNewSinceDate property of the OBTransactions
		            }
		            // A Budget table without this BLOB column predates the version 7 rebuild, so 6
		            // sends it through that rebuild and everything after.
		            if (CURRENT_VERSION == needsToBeUpdated
		                    && !columnExists(myDataBase, "Budget", "pastPeriodsClearedOnlyExpensesArray")) {
		                needsToBeUpdated = 6;
		            }
		            // 7 runs the block that adds investmentObjectType along with the forex
		            // settings and new Transactions columns, then the last block.
		            if (CURRENT_VERSION == needsToBeUpdated
		                    && !columnExists(myDataBase, "InvestmentHolding", "investmentObjectType")) {
		                needsToBeUpdated = 7;
		            }
					// 8 runs only the last block, which adds color and remaps
					// Account.balanceDisplayMode.
					if (CURRENT_VERSION == needsToBeUpdated
							&& !columnExists(myDataBase, "Category", "color")) {
						needsToBeUpdated = 8;
					}

				// The version is only written after onUpgrade has run on this handle. A failed
				// upgrade throws here, so the file is refused and the backup is restored below.
				if (needsToBeUpdated != CURRENT_VERSION) {
					try {
						onUpgrade(myDataBase, needsToBeUpdated, CURRENT_VERSION);
						myDataBase.setVersion(CURRENT_VERSION);
					} catch (Exception e) {
						success = false;
					}
				}
			}
			
			// Any failure from the copy, the open, the table check or the upgrade lands here.
			if(!success){
				try {
					// Closed again so the restore does not overwrite a file this helper still
					// holds open.
					close();

					// Restore the previous database from the temporary backup
					InputStream myInput = new FileInputStream(dbPath + DataBaseHelper.DB_NAME_BACKUP_TEMP);

					OutputStream myOutput = new FileOutputStream(myPath);

					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}

					// Close the streams
					myOutput.flush();
					myOutput.close();
					myInput.close();

					// Reopens on the restored file; the backup copy is left in place on this path.
					openDataBase();
				} catch (Exception e) {
					Log.e("db helper", "copyDatabaseFromExternal error: " + e.getMessage(), e);
					return context.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
				}
			} else {
				// The backup is removed only once the imported file has passed every check and any
				// upgrade.
				File oldBackupFile = new File(dbPath + DataBaseHelper.DB_NAME_BACKUP_TEMP);
				if(oldBackupFile.exists()) {
					oldBackupFile.delete();
				}
				try {
					// myDataBase can still be set yet closed, because close() does not clear it;
					// only then is it reopened.
					if(myDataBase!=null && !myDataBase.isOpen())
						openDataBase();
				} catch (Exception e) {
					Log.e(TAG, "copyDatabaseFromExternal, could not open db: " + e.getMessage());
				}
				// Cached data from the replaced file is discarded, then the manager is initialised
				// again and the current user's app settings are configured, in that order.
				DatabaseLayer.getSharedLayer().invalidateCache();
				ObdeTraManager.sharedManager().complexInit();
				ObdeTraManager.sharedManager().getUser().getAppSettings().configure();
			}
			// A successful restore still reports the import as refused, since the picked file was
			// not kept.
			if(!success)
				return context.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
			return null;
	}
	
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	void createDataBase(boolean force) throws IOException {
		boolean dbExist = checkDataBase();

		// With force false an existing file is kept; with force true, or when no file exists, the
		// asset copy replaces it.
		if(dbExist && !force) {
			//do nothing - database already exist
		} else {
			//By calling this method an empty database will be created into the default system path
			//of your application
			this.getReadableDatabase().close();

			try {				
				// The framework open just before creates the databases directory and file, so
				// FileOutputStream can write to myPath. Any copy error is printed and not
				// rethrown, so the caller cannot tell that it failed.
				copyDataBase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkDataBase(){		
		// Only checks that a file exists at myPath, not that it is a readable database.
		File dbFile = new File(myPath);
		return dbFile.exists();
	}
	
	// Copies the live file as obdetra_db.sql into the directory from
	// FSHelper.applicationDataDirectory and returns that path, or null if the live file does not
	// exist.
	public String getLocationAndPrepareDatabase(){
		String filePath = null;
		try {
			File file = new File(myPath);
			if(file.exists()){
				
				InputStream myInput = new FileInputStream(myPath);
				
				// Copy of the database in the application data directory
				filePath = FSHelper.applicationDataDirectory();
				
				// If the copy throws after this path is built, the exception is printed and the
				// path is still returned.
				filePath = filePath.concat("/" + DB_NAME_EMAIL);

				OutputStream myOutput;
					myOutput = new FileOutputStream(filePath);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}

					// Close the streams
					myOutput.flush();
					myOutput.close();
					myInput.close();
			
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}

	/**
	 * Creates database backup at selected directory, returns filepath if operation is successful
	 * @param selectedDirectory
	 * @return filepath if operation is successful or null if error occurred
	 */
	public String makeDatabaseBackup(String selectedDirectory) {
		String dbPath = null;
		try {
			File file = new File(selectedDirectory);
			// A directory that does not exist gives null without any copy.
			if(file.exists()){
				InputStream myInput = new FileInputStream(myPath);
				// With selectedDirectory /backups the result is /backups/obdetra.sql, and
				// /backups/ gives the same, since the slash is only added when missing.
				dbPath = String.format("%s%s%s", selectedDirectory, selectedDirectory.endsWith("/") ? "" : "/", DB_NAME);
				// An existing obdetra.sql in that directory is overwritten.
				OutputStream myOutput = new FileOutputStream(dbPath);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				// Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
			}

		} catch (Exception e) {
			// Any failure during the copy returns null, even though dbPath was already set.
			Log.e("db helper", "Error: " + e.getLocalizedMessage(), e);
			dbPath = null;
		}
		return dbPath;
	}


 
    	/**
  	 * Copies your database from your local assets-folder to the just created empty database in the
  	 * system folder, from where it can be accessed and handled.
  	 * This is done by transfering bytestream.
  	 * */
  	private void copyDataBase() throws Exception  {
  		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DB_NAME);

		// Path to the just created empty db
		OutputStream myOutput = new FileOutputStream(myPath);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read returns -1; the asset must be packaged under the
		// same name as the live file.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
 
  	/**
  	 * Opens the local database
  	 * @throws Exception
  	 */
	void openDataBase() throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			SQLiteDatabase.OpenParams openParams = new SQLiteDatabase.OpenParams.Builder()
					.addOpenFlags(SQLiteDatabase.OPEN_READWRITE)
					.setJournalMode("OFF")
					.setSynchronousMode("OFF")
					.build();
			// An open failure propagates to the caller, which in copyDatabaseFromExternal counts
			// as a refused file.
			myDataBase = SQLiteDatabase.openDatabase(new File(myPath), openParams);
		} else {
			// open the database
			myDataBase = SQLiteDatabase.openDatabase(
					myPath, // local (path to) database
					null,
					SQLiteDatabase.OPEN_READWRITE);
		}

		if(myDataBase.isReadOnly()){
			Log.e("db helper", "database is opened as read only");
		} else {
			try{			
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					myDataBase.execSQL("PRAGMA synchronous = OFF;");
					// journal_mode answers with a row naming the resulting mode, so it goes
					// through rawQuery and the cursor is closed at once.
					Cursor c = myDataBase.rawQuery("PRAGMA journal_mode=OFF", null);
					c.close();
				}
				myDataBase.execSQL("PRAGMA read_uncommitted = true;");
				myDataBase.execSQL("PRAGMA temp_store = 3;");
			} catch(Exception e) {
				Log.e("db helper", e.getMessage(), e);
			}
		}
	}
 
	@Override
	public void close() {
		// Locks on the helper so two closes do not interleave; the direct handle is closed first,
		// then the framework's own handle.
		synchronized (this) {   
		    if(myDataBase != null)
			    myDataBase.close();
		    super.close();
		}
	}
	
	// Left empty because the schema arrives with the copied asset file, not from SQL run here.
	@Override
	public void onCreate(SQLiteDatabase db) {}
 
	// Each block below moves the schema up one version and runs when oldVersion is below that
	// version, so the blocks are cumulative and run in order: oldVersion 1 runs all eight, 8 runs
	// only the last. currentVersion is only logged. All blocks share one transaction that is
	// marked successful only after the last one.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
		try {
			db.beginTransaction();
			
			Log.e("db helper", "upgrade: " + oldVersion + "; newVersion: " + currentVersion);     

			if (oldVersion < 2){
				db.execSQL("ALTER TABLE User ADD COLUMN touchIDEnabled INTEGER DEFAULT 0");
			}
			
			// The Budget column added here must exist before the version 7 rebuild, whose INSERT
			// copies tagsPredicateToMonitor.
			if (oldVersion < 3){
				//tag
				db.execSQL("CREATE TABLE \"Tag\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,\"GID\" VARCHAR,\"dateGID\" INTEGER,\"name\" VARCHAR,\"user\" INTEGER)");
				db.execSQL("CREATE TABLE \"TagTransactionLink\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL UNIQUE , \"tagId\" INTEGER NOT NULL , \"transactionId\" INTEGER NOT NULL )");
				db.execSQL("CREATE TABLE \"TagSTHandlerLink\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL UNIQUE , \"tagId\" INTEGER NOT NULL , \"scheduledTransactionHandlerId\" INTEGER NOT NULL )");
				db.execSQL("ALTER TABLE \"Budget\" ADD COLUMN \"tagsPredicateToMonitor\" VARCHAR");
			}
			
			if (oldVersion < 4){
				db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"autoCategorizeOBTransactions\" INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"autoCreateNewOBCategories\" INTEGER DEFAULT 1");
			}
			
			// Creates InvestmentHolding, which the version 7 block rebuilds and the version 8
			// block extends.
			if (oldVersion < 5){
				db.execSQL("ALTER TABLE \"AppSettings\" ADD COLUMN \"investmentAccountPanel1Mode\" INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE \"AppSettings\" ADD COLUMN \"investmentAccountPanel2Mode\" INTEGER DEFAULT 1");			
				db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"type\" VARCHAR");
				db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"lastUpdated\" INTEGER");
				db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"cashAsOfDate\" INTEGER");
				
				db.execSQL("CREATE TABLE \"InvestmentAccountTotalValue\" (\"id\" INTEGER PRIMARY KEY  NOT NULL ,\"date\" INTEGER,\"cashValue\" DOUBLE,\"holdingsValue\" DOUBLE,\"investmentAccountId\" INTEGER DEFAULT (null) )");
				
				db.execSQL("CREATE TABLE \"InvestmentHolding\" (\"id\" INTEGER PRIMARY KEY  NOT NULL ,\"GID\" VARCHAR, \"assetClass\" VARCHAR,\"cusip\" VARCHAR DEFAULT (null) ,\"desc\" VARCHAR,\"holdingType\" VARCHAR,\"isFromOnlineBanking\" INTEGER,\"numberOfShares\" DOUBLE,\"pricePerShare\" DOUBLE,\"symbol\" VARCHAR,\"totalBuy\" DOUBLE,\"totalSell\" DOUBLE,\"investmentAccountId\" INTEGER)");	
				
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"numberOfShares\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"pricePerShare\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"symbol\" VARCHAR");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"investmentHoldingId\" INTEGER");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"investmentSymbol\" VARCHAR");
			}
            
            if(oldVersion < 6){
            	db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"markedAsNewSinceDate\" INTEGER DEFAULT null");
            	db.execSQL("ALTER TABLE \"Account\" ADD COLUMN \"lastViewedByUserDate\" INTEGER DEFAULT null");
            }
			
			// Version 7 of database requires migration
			if (oldVersion < 7) {
				// Budget table
				db.execSQL("ALTER TABLE Budget RENAME TO Budget_old");
				// Budget is rebuilt by rename, create, copy and drop.
				// pastPeriodsClearedOnlyExpensesArray is absent from the INSERT list, so it starts
				// NULL in every copied row.
				db.execSQL("CREATE TABLE \"Budget\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"GID\" VARCHAR, \"dateGID\" INTEGER, \"balance\" DOUBLE DEFAULT 0, \"currencyName\" VARCHAR, \"displayOrder\" INTEGER DEFAULT 0, \"duration\" INTEGER DEFAULT 0, \"durationUnits\" INTEGER DEFAULT 0, \"endDate\" INTEGER, \"isPeriodMoneyTransferEnabled\" BOOL DEFAULT 0, \"isRepeatable\" BOOL, \"lastPeriodCheckDate\" INTEGER, \"name\" VARCHAR, \"notes\" VARCHAR, \"openingBalance\" DOUBLE DEFAULT 0, \"pastPeriodsClearedOnlyExpensesArray\" BLOB, \"pastPeriodsExpensesArray\" BLOB, \"startDate\" INTEGER, \"transactionsHistorySortAsc\" BOOL DEFAULT 0, \"transactionsHistorySortAttr\" VARCHAR DEFAULT date, \"user\" INTEGER, balanceDisplayMode INTEGER DEFAULT 1, \"carriedBalance\" DOUBLE DEFAULT 0, \"iconFileName\" VARCHAR, \"tagsPredicateToMonitor\" VARCHAR)");
				db.execSQL("INSERT INTO Budget(id, gid, dateGID, balance, currencyName, displayOrder, duration, durationUnits, endDate, isPeriodMoneyTransferEnabled, isRepeatable, lastPeriodCheckDate, name, notes, openingBalance, pastPeriodsExpensesArray, startDate, transactionsHistorySortAsc, transactionsHistorySortAttr, user, balanceDisplayMode, carriedBalance, iconFileName, tagsPredicateToMonitor) select id, gid, dateGID, balance, currencyName, displayOrder, duration, durationUnits, endDate, isPeriodMoneyTransferEnabled, isRepeatable, lastPeriodCheckDate, name, notes, openingBalance, pastPeriodsExpensesArray, startDate, transactionsHistorySortAsc, transactionsHistorySortAttr, user, balanceDisplayMode, carriedBalance, iconFileName, tagsPredicateToMonitor from Budget_old");
				db.execSQL("DROP TABLE Budget_old");
				
				// Transactions table
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"autoSkipLinkedScheduledTransactionGID\" VARCHAR DEFAULT null");
				
				// Online bank account table
				db.execSQL("ALTER TABLE \"OnlineBankAccount\" ADD COLUMN \"deletedOBTransactionsIDsArray\" BLOB DEFAULT null");
				db.execSQL("ALTER TABLE \"OnlineBankAccount\" ADD COLUMN \"lastFetchBalanceCheckFailed\" INTEGER DEFAULT 0");
				
				// investment holding table (remove totalSell & totalBuy)
				db.execSQL("ALTER TABLE InvestmentHolding RENAME TO InvestmentHolding_old");
				// Same rebuild for InvestmentHolding: totalBuy and totalSell are not copied, and
				// the three new columns take their declared defaults.
				db.execSQL("CREATE TABLE \"InvestmentHolding\" (\"id\" INTEGER PRIMARY KEY  NOT NULL ,\"GID\" VARCHAR,\"assetClass\" VARCHAR,\"cusip\" VARCHAR DEFAULT (null) ,\"desc\" VARCHAR,\"holdingType\" VARCHAR,\"isFromOnlineBanking\" INTEGER,\"numberOfShares\" DOUBLE,\"pricePerShare\" DOUBLE,\"symbol\" VARCHAR,\"investmentAccountId\" INTEGER, costBasisOfMissingOBShares DOUBLE DEFAULT (0),manualHistoricalPricesPerShare BLOB DEFAULT (0),isPricePerShareAvailableOnline INTEGER DEFAULT (0))");
				db.execSQL("INSERT INTO InvestmentHolding (id, GID, assetClass, cusip, desc, holdingType, isFromOnlineBanking, numberOfShares, pricePerShare, symbol, investmentAccountId) SELECT id, GID, assetClass, cusip, desc, holdingType, isFromOnlineBanking, numberOfShares, pricePerShare, symbol, investmentAccountId FROM InvestmentHolding_old");
				db.execSQL("DROP TABLE InvestmentHolding_old");
				
				// Shared preferences
				if (context != null) {
					// These preference writes are outside the database transaction and stay
					// written even if a later statement in this call fails.
					SharedPreferences sharedPreferences_ = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		            SharedPreferences.Editor editor_ = sharedPreferences_.edit();
		            editor_.putInt(PREFS_MIGRATION_TO_V7_NEEDED, oldVersion);
		            editor_.putBoolean(PREFS_MIGRATION_TO_V7_NEEDED_USERS, true);
		            editor_.apply();
				}
			}
			
			if (oldVersion < 8){
				// Add columns
				db.execSQL("ALTER TABLE \"AppSettings\" ADD COLUMN \"forexAccountPanel1Mode\" INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE \"AppSettings\" ADD COLUMN \"forexAccountPanel2Mode\" INTEGER DEFAULT 4");
				db.execSQL("ALTER TABLE \"InvestmentHolding\" ADD COLUMN \"investmentObjectType\" INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"originalFee\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"originalFeeCurrency\" VARCHAR");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"reconcileNumberOfShares\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"originalSenderAmount\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"originalSenderCurrency\" VARCHAR");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"originalRecipientAmount\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"originalRecipientCurrency\" VARCHAR");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"fromSymbol\" VARCHAR");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"fromNumberOfShares\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"fromInvestmentHoldingId\" INTEGER");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"toSymbol\" VARCHAR");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"toNumberOfShares\" DOUBLE");
				db.execSQL("ALTER TABLE \"Transactions\" ADD COLUMN \"toInvestmentHoldingId\" INTEGER");
			}
			if(oldVersion < 9) {
				// Guarded by a column check so a file that already has color does not fail on a
				// duplicate ADD COLUMN; the remaps run only together with the add, so they apply
				// once.
				if (!columnExists(db, "Category", "color")) {
					db.execSQL("ALTER TABLE \"Category\" ADD COLUMN \"color\" INTEGER");
					// 0 becomes 2 and then 1 becomes 3; rows already at 2 or 3 match neither
					// WHERE, so the two updates do not chain.
					db.execSQL("UPDATE Account SET balanceDisplayMode = 2 WHERE balanceDisplayMode = 0");
					db.execSQL("UPDATE Account SET balanceDisplayMode = 3 WHERE balanceDisplayMode = 1");
				}
			}

			// Reached only when every statement succeeded; without this mark, endTransaction below
			// ends the transaction as failed.
			db.setTransactionSuccessful();   
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// A restore from a file upgrades on its own handle and must learn of the failure; at
			// open the framework's transaction around this one already rolls back, version included.
			if (db == myDataBase)
				throw e;
		} finally {
			db.endTransaction();
		}
	}
 
}
