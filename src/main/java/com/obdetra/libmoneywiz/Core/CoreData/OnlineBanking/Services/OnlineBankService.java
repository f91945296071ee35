/*
 * Abstract base for the online-banking providers, built and configured by
 * OnlineBankServicesFactory. Subclasses do the actual fetching, refreshing and deleting, and
 * report back through OnlineBankServiceDelegate callbacks. The base class holds the shared state:
 * the User, the current OnlineBankConnectionInfo and a delegate. It also supplies file helpers for
 * provider caches: readProvidersFromSource deserializes a provider list, copyFile seeds a file
 * from an app asset, and archiveRootObject writes the list back in the background.
 * serviceTransactionsCategoriesMappings parses the subclass's category-mapping plist asset once,
 * then keeps the result in the subclass through getServiceMappings/setServiceMappings.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import android.os.AsyncTask;
import android.util.Log;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIMFAResponse;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public abstract class OnlineBankService implements Serializable
{
	/**
	 * Asynchronous result sink: completeBlock receives an integer error code plus a result object,
	 * and completeBlockError receives an NSError.
	 */
	public interface OnlineBankServiceDelegate
	{
		public boolean completeBlock(int error, Object objectsInfo);
		public void completeBlockError(int error, NSError nsError);
	}

	private static final long serialVersionUID = -1637122034319138651L;

	private static final String TAG = "OnlineBankService";

    public static final String OnlineBankErrorDomain = "OnlineBankErrorDomain";
    public static final String OnlineBankRefreshErrorOtherOriginalErrorKey = "OnlineBankRefreshErrorOtherOriginalErrorKey";

    /**
     * Shared state used by subclasses; connectionInfo is filled by the factory through
     * setConnectionInfo before the service is handed out.
     */
    protected User user;
    protected OnlineBankConnectionInfo connectionInfo;
    protected OnlineBankServiceDelegate mOnlineBankServiceDelegate;
    protected Date lastBanksUpdate;

	/**
	 * Always throws here. Each concrete service declares its own static serviceId, which the
	 * factory calls by class name.
	 */
	public static String serviceId()
	{
		throw new UnsupportedOperationException();
	}

    /**
     * A static call binds at compile time to OnlineBankService.serviceId, so it throws
     * UnsupportedOperationException unless a subclass overrides this method.
     */
    public String getServiceId()
    {
        return serviceId();
    }

	protected abstract String serviceBanksLastUpdateDatePreffsName();

	public static String getServiceGIDPrefix()
	{
		throw new UnsupportedOperationException();
	}

	public static interface StartRefreshWithMFACheckDelegate
    {
        public void completeBlock(String MFASessionKey, YIMFAResponse mfaResponse);
    }

    /**
     * Plain int codes in a holder class. The values are not contiguous (0 to 6, 1000, 2001, 2002),
     * so they cannot be used as array indices or ranges.
     */
    public static final class OnlineBankRefreshErrorEnum
    {
        public static final int OnlineBankRefreshErrorWantInteractiveInput = 0;
        public static final int OnlineBankRefreshErrorUserInfoFetchFailed = 1;
        public static final int OnlineBankRefreshErrorWaitRefreshTimeout = 2;
        public static final int OnlineBankRefreshErrorAlreadyRefreshing = 3;
        public static final int OnlineBankRefreshErrorNoActiveSubscription = 4;
        public static final int OnlineBankRefreshErrorLoginFailed = 5;
        public static final int OnlineBankObjectNotFound = 6;
        public static final int OnlineBankErrorCodeInvalidUserCredentials = 2001;
        public static final int OnlineBankRefreshErrorPartialData = 2002;

        public static final int OnlineBankRefreshErrorOther = 1000;
    }

    /**
     * 19 hours is 19 × 3,600,000 = 68,400,000 ms, which fits well inside an int (maximum about 2.1
     * billion). The cast only truncates for spans beyond about 596 hours.
     */
    public int getBankUserDataRefreshTimeout()
    {
        return (int) TimeUnit.HOURS.toMillis(19); //19 hours
    }

	/**
	 * The default does nothing; only subclasses that override it act on the login.
	 */
	public void setServiceUserLogin(String login, String password)
	{
		
	}

    public void getLoginFormInfoForBankId(String bankId, OnlineBankServiceDelegate delegate)
    {

    }

    public void createServiceUserWithLogin(String bankId, String login, String password, OnlineBankServiceDelegate delegate)
    {

    }

	public void generateCredentialsForUser(User user, HashMap<String, String> params)
	{

	}

	public abstract void deleteBankUserWithConnectionSecret(String connectionCode, String bankLogin, String bankPassword, String bankId);

	public abstract void deleteBankUser(OnlineBankUser onlineBankUser);

	public  abstract void refreshBankUserData(OnlineBankUser bankUser, OnlineBankServiceDelegate onlineBankServiceDelegate);

	public abstract void startRefreshWithMFACheck(OnlineBankConnectionInfo connectionInfo, CompleteBlock<String> mfaSessionKey, StartRefreshWithMFACheckDelegate startRefreshWithMFACheckDelegate,
											  CompleteBlock<String> mfaFinished, CompleteBlock<NSError> errorBlock);

	public abstract void setBankProviderConnectionInfo(OnlineBankConnectionInfo connectionInfo);

    /**
     * Like getServiceId, this calls the static method of this class, which throws unless a
     * subclass overrides this method.
     */
    public String serviceGIDPrefix()
    {
        return getServiceGIDPrefix();
    }

	public abstract void fetchBanksDataProviders(final OnlineBankServiceDelegate delegate);

    public abstract void fetchBankAccountsComplete(final OnlineBankServiceDelegate delegate);

	public abstract void fetchAllBankAccountsForBankCode(String bankCode, OnlineBankServiceDelegate delegate);

	public abstract void fetchAllPendingTransactionsForAccount(Account account, OnlineBankServiceDelegate delegate);

	public abstract void fetchAllTransactionsForAccount(Account account, OnlineBankServiceDelegate delegate);

	public abstract void fetchNewTransactionsForAccount(Account account, OnlineBankServiceDelegate delegate);

	public abstract void fetchBankUserComplete(final int requestId, final OnlineBankServiceDelegate delegate);

    public OnlineBankConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    public void setConnectionInfo(OnlineBankConnectionInfo connectionInfo)
    {
        this.connectionInfo = connectionInfo;
    }

	/**
	 * Linear scan of the subclass's cached provider list, returning the first entry whose service
	 * id equals the argument. It returns null when no cache exists yet or nothing matches.
	 */
	public OnlineBankInfo getFetchedBankDataProviderWithId(String serviceId)
	{
		if (getCachedDataProviders() == null) {
			return null;
		}

		for (OnlineBankInfo bankInfo : getCachedDataProviders()) {
			if (bankInfo.getServiceId().equals(serviceId)) {
				return bankInfo;
			}
		}

		return null;
	}

	public void setOnlineBankServiceDelegate(OnlineBankServiceDelegate delegate)
	{
		mOnlineBankServiceDelegate = delegate;
	}

    public abstract OnlineBankConnectionInfo connectionInfoFromBankUser(OnlineBankUser bankUser);

    /**
     * The default reports no error codes; subclasses opt in by overriding.
     */
    public boolean isErrorCodeCanBeReported(int errorCode)
    {
        return false;
    }

    public abstract String onlineDataFetchInfoForConnection(OnlineBankConnectionInfo connectionInfo);

    protected abstract ArrayList<OnlineBankInfo> getCachedDataProviders();

	protected abstract String serviceTransactionsCategoriesMappingsFilename();
	protected abstract ArrayList<OnlineBankTransactionCategoryMapping> getServiceMappings();
	protected abstract void setServiceMappings(ArrayList<OnlineBankTransactionCategoryMapping> categoriesMappings);

	/**
	 * Returns the subclass's cached mappings when present. Otherwise it reads the asset named by
	 * serviceTransactionsCategoriesMappingsFilename, parses it as a plist array of dictionaries,
	 * and builds one mapping per entry from the keys categoryCode, categoryString, categoryParent
	 * and categoryIcon. serviceCategoryId is left null. The resulting list is stored through
	 * setServiceMappings even if reading or parsing failed, so later calls return that (possibly
	 * empty) list without retrying.
	 */
	@SuppressWarnings("unchecked")
    public ArrayList<OnlineBankTransactionCategoryMapping> serviceTransactionsCategoriesMappings()
	{
		if (getServiceMappings() != null) {
			return getServiceMappings();
		}

		String xmlPlist = "";

		try {
			InputStream stream = AppDelegate.getContext().getAssets().open(serviceTransactionsCategoriesMappingsFilename());

			// The buffer is sized from available() and filled by a single read call.
			int size = stream.available();
			byte[] buffer = new byte[size];

			stream.read(buffer);
			stream.close();

			xmlPlist = new String(buffer);
		}
		catch (IOException ex) {
			Log.e(TAG, "IOException: " + ex.getMessage(), ex);
		}

		// Each parsed entry must be a string-keyed dictionary; a value that is not a String would
		// make the casts below throw ClassCastException, which is not caught here.
		ArrayList<OnlineBankTransactionCategoryMapping> categoriesMappings = new ArrayList<>();

		try {
			// the mappings plist root is an array of category dictionaries
			for (HashMap<String, Object> categoryItem : (ArrayList<HashMap<String, Object>>) Plist.objectFromXml(xmlPlist)) {
				OnlineBankTransactionCategoryMapping categoryMapping = new OnlineBankTransactionCategoryMapping();
				categoryMapping.setServiceCategoryCode((String) categoryItem.get("categoryCode"));
				categoryMapping.setMwCategoryNameStringId((String) categoryItem.get("categoryString"));
				categoryMapping.setMwCategoryParentNameStringId((String) categoryItem.get("categoryParent"));
				categoryMapping.setMwCategoryIconFilename((String) categoryItem.get("categoryIcon"));

				categoriesMappings.add(categoryMapping);
			}
		}
		catch (XmlParseException ex) {
			Log.e(TAG, "XmlParseException: " + ex.getMessage(), ex);
		}

		setServiceMappings(categoriesMappings);

		return categoriesMappings;
	}

	/**
	 * Returns null when the file is null or does not exist. Otherwise it deserializes an ArrayList
	 * of OnlineBankInfo and returns it copied into a fresh list. Any failure is logged and
	 * rethrown to the caller, and the stream is closed in every case.
	 */
	protected ArrayList<OnlineBankInfo> readProvidersFromSource(File sourceFile) throws Exception
	{
		ArrayList<OnlineBankInfo> onlineBankInfoArrayList = null;

		ObjectInputStream ois = null;

		if (sourceFile != null && sourceFile.exists()) {
			try {
				ois = new ObjectInputStream(new FileInputStream(sourceFile));

				ArrayList<OnlineBankInfo> deserializedBankInfo = (ArrayList<OnlineBankInfo>) ois.readObject();
				onlineBankInfoArrayList = new ArrayList<>();
				onlineBankInfoArrayList.addAll(deserializedBankInfo);
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage(), ex);
				throw ex;
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException ioEx) {
						Log.e(TAG, "IOException closing file:" + ioEx.getMessage(), ioEx);
					}
				}
			}
		}
		return onlineBankInfoArrayList;
	}

	/**
	 * substring(1) drops the first character of the path, so "/x" opens asset "x". Bytes are
	 * copied in 1024-byte chunks until read returns -1. Failures are logged and rethrown.
	 */
	protected void copyFile(String sourcePath, File destinationFile) throws Exception
	{
		try {
			//open source file
			InputStream in = AppDelegate.getContext().getAssets().open(sourcePath.substring(1));

			//open destination file
			OutputStream out = new FileOutputStream(destinationFile);

			//transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;

			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			//close files
			out.close();
			in.close();

			Log.e(TAG, "COPIED in-app cache file: " + destinationFile);
		} catch (Exception ex) {
			Log.e(TAG, "Could NOT COPY in-app cache file: " + destinationFile);
			throw ex;
		}
	}

	/**
	 * Returns immediately. The write runs later on the shared AsyncTask thread pool, so the list
	 * is serialized as it stands when the task runs, and the caller gets no completion signal or
	 * error.
	 */
	protected void archiveRootObject(final File fileToSave, final ArrayList<OnlineBankInfo> sCachedDataProviders)
	{
		AsyncTask<Void, Void, Void> copyToLocalFileTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// The background write runs at minimum thread priority.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

				// Any existing file is removed first, so a failed write leaves no file rather than
				// the old contents.
				if (fileToSave != null && fileToSave.exists()) {
					fileToSave.delete();
				}

				ObjectOutputStream oos = null;

				try {
					FileOutputStream fos = new FileOutputStream(fileToSave, false);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(sCachedDataProviders);
				} catch (Exception ex) {
					// Errors are only logged; the caller is never told the cache was not saved.
					Log.e(TAG, "Exception:" + ex.getMessage(), ex);
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException ioEx) {
							Log.e(TAG, "IOException closing file:" + ioEx.getMessage(), ioEx);
						}
					}
				}
				return null;
			}
		};

		copyToLocalFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
