/*
 * Lets the user pick a bank from the providers of several online banking services, then opens
 * either an account-selection screen or a bank-connection screen. onCreate builds every service
 * the factory can create, and fetchProviders asks each one for its banks. Each successful reply is
 * narrowed by the optional name filter, the account being connected and the beta flag, then merged
 * into one deduplicated, sorted list. The search header and SearchTask narrow that list into the
 * one the adapter shows, which can end with a "can't find your bank" row. A tap checks
 * subscription and sync sign-in, gathers the accounts already known for that bank, and starts the
 * next screen with request code 668, which onActivityResult handles.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.SubscriptionsSettingsFragment;
import com.obdetra.androidphone.AppSettings.TransactionLayout.FragmentPlaceholderActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YIBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.galletia.sdk.GalleTiaSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the list's item-click listener, the search header's listener and the click listener for
 * the "can't find your bank" dialog, so all three kinds of events arrive at methods of this
 * activity.
 */
public class SelectOnlineBankDataProviderVC extends ProtectedActivity 
	implements AdapterView.OnItemClickListener, TransactionsSearchViewCell.OnTransactionsSearchViewCellListener, DialogInterface.OnClickListener 
{
	private static final String TAG = "SelectOnlineBankDataProviderVC";
	
	/**
	 * Read in onCreate. When it is present, providers are pre-filtered by name during fetching and
	 * the search header is not added.
	 */
	public static final String EXTRA_FILTER = "EXTRA_FILTER";
	public static final String EXTRA_HIDE_NONE_INVESTMENT_BANKS = "EXTRA_HIDE_NONE_INVESTMENT_BANKS";
	public static final String EXTRA_HIDE_INVESTMENT_BANKS = "EXTRA_HIDE_INVESTMENT_BANKS";
	
	/**
	 * Holds only the services that could be built. Its size is the number of successful replies
	 * fetchProviders waits for before it closes the loading dialog.
	 */
	private List<OnlineBankService> onlineServices = new ArrayList<OnlineBankService>();
	private String filter = null;
	/**
	 * Backs the adapter. It holds OnlineBankInfo entries, plus a trailing String when a search has
	 * run; that String is what the adapter draws as the "can't find your bank" row.
	 */
	private List<Object> filteredOnlineDataProviders = new ArrayList<Object>(); 
	/**
	 * Holds the merged, deduplicated and sorted providers from all services. It is also the
	 * monitor that serialises merges from the background tasks.
	 */
	private List<OnlineBankInfo> allOnlineDataProviders = new ArrayList<OnlineBankInfo>();
	private String previousSearchString = ""; //save previous search string
	private ProgressBar progressBar;
	/**
	 * Holds the most recently started search. Each new keystroke cancels it, so only the latest
	 * search can replace the list.
	 */
	private SearchTask searchTask;
	/**
	 * When set, it limits which providers are kept during fetching and is forwarded to whichever
	 * screen a tap opens.
	 */
	private Account accountToConnect;
	
	/**
	 * Passed back into Tools.showProgress each time a loading dialog is shown. It is dismissed by
	 * the fetch callbacks and by the accounts listener.
	 */
	private ProgressDialog progressDialog; // loading dialog
	
	private ListView onlineBanksTableView;
	private InnerAdapter adapter;
	private TransactionsSearchViewCell searchCell;
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// BUTTON_NEGATIVE only records an analytics event. BUTTON_POSITIVE opens the request page
		// in a viewer; other button values do nothing.
		if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Online Banking")
					.setAction("Select Bank / Can't Find Your Bank? alert")
					.setLabel("Cancel")
					.build());
		}
		else if(which == DialogInterface.BUTTON_POSITIVE)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.galletia.com/request"));
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 668 is the request code used for both screens that onItemClick can start. Any other code
		// goes to the superclass.
		if(requestCode == 668)
		{
			// The prompt appears only when the returned data carries the connected account.
			// Dismiss passes that result back to this screen's caller and leaves; the other button
			// keeps this screen open so another bank can be picked.
			if(data != null && data.hasExtra("EXTRA_ACCOUNT_TO_CONNECT"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.LBL_ADD_MORE_ACCOUNTS_QUESTION))
				.setNegativeButton(R.string.BTN_DISMISS, (d, w) ->
				{
					this.setResult(resultCode, data); 
					this.onBackPressed();
				})
				.setPositiveButton(R.string.MENU_TITLE_NEW_ACCOUNT, (d, w) -> { })
				.show();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Assigned before super.onCreate, so the value is already in place while the superclass
		// runs its onCreate.
		screenName = "New Account / Online Banking / Select Bank";
		
		super.onCreate(savedInstanceState);
		
		setContentView(com.brivivik.androidphone_free.R.layout.layout_select_online_bank_data_provider_activity);

		findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(v -> onBackPressed());
		 
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			if(extras.containsKey("EXTRA_ACCOUNT_TO_CONNECT"))
			{
				// Stored for the provider filtering in fetchProviders and for the extras added in
				// onItemClick.
				accountToConnect = (Account) extras.getSerializable("EXTRA_ACCOUNT_TO_CONNECT");
			}
			
			filter = extras.getString(EXTRA_FILTER, null);
		}

		// The GalleTia SDK is given this activity as its context before any service is built or
		// queried.
		GalleTiaSDK.getInstance().setContext(this);
		
		User user = ObdeTraManager.sharedManager().getUser();
		// A service id the factory cannot build is logged and skipped. It therefore never counts
		// toward the number of replies fetchProviders waits for.
		for(String serviceId: OnlineBankServicesFactory.availableServicesIds())
		{
			OnlineBankService onlineBankService = OnlineBankServicesFactory.serviceById(user, serviceId);
			if(onlineBankService != null)
			{
				onlineServices.add(onlineBankService);
			}
			else
			{
				Log.e(TAG, String.format("Service with id \"%s\" is null", serviceId));
			}
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		onlineBanksTableView = (ListView)findViewById(com.brivivik.androidphone_free.R.id.tableView);
		onlineBanksTableView.setDivider(null);
		onlineBanksTableView.setFastScrollEnabled(true);
		onlineBanksTableView.setOnItemClickListener(this);
		
		// The search header is attached only when no EXTRA_FILTER was given. The header count used
		// in onItemClick is therefore one or zero depending on that extra.
		searchCell = new TransactionsSearchViewCell(this, onlineBanksTableView);
		if(filter == null)
		{
			searchCell.setOnTransactionsSearchViewCellListener(this);
			searchCell.setSortShow(false);
			searchCell.setFilterShow(false);
			searchCell.setMayChangeSoftInputModeFlags(false);
			searchCell.setupView();
			searchCell.setFlatStyleBackground(0);
			onlineBanksTableView.addHeaderView(searchCell);
		}
		
		// A resource id of 0 is acceptable because InnerAdapter builds every row itself in
		// getView.
		adapter = new InnerAdapter(this, 0, 0);
		onlineBanksTableView.setAdapter(adapter);
		
		fetchProviders();
	}
	
	/**
	 * Each service replies through its own delegate. Every successful reply is filtered and merged
	 * on the thread pool, then shown on the UI thread, so the list grows as services answer.
	 */
	private void fetchProviders() 
	{
		// Posting to the list view queues the work on the UI thread after onCreate returns, and
		// the loading dialog is shown from there.
		onlineBanksTableView.post(new Runnable()
		{
			@Override
			public void run() 
			{
				progressDialog = Tools.showProgress(SelectOnlineBankDataProviderVC.this, progressDialog, getResources().getString(R.string.LBL_LOADING_TEXT));
				
				// Counts services whose reply has been merged. Only the success path increments
				// it.
				final AtomicInteger indexService = new AtomicInteger(0);
				
				for(final OnlineBankService service: onlineServices)
				{
					service.fetchBanksDataProviders(new OnlineBankService.OnlineBankServiceDelegate()
					{
						@Override
						public boolean completeBlock(final int status, final Object data) 
						{
							(new AsyncTask<Void, Void, Void>()
							{
								@Override
								protected Void doInBackground(Void... params) 
								{
									@SuppressWarnings("unchecked")
									ArrayList<OnlineBankInfo> onlineBankInfosList = (ArrayList<OnlineBankInfo>) data;

									if(filter != null)
									{
										ArrayList<OnlineBankInfo> array = new ArrayList<OnlineBankInfo>();
										for(OnlineBankInfo info: onlineBankInfosList)
										{
											Locale locale = Locale.getDefault();
											
											// Both sides are lower-cased with the default locale,
											// so the match is a case-insensitive substring. For
											// example, the filter "Bank" keeps "First bank".
											if(info.getName().toLowerCase(locale).contains(filter.toLowerCase(locale)))
											{
												array.add(info);
											}
										}
										onlineBankInfosList = array;
									}
									
									if(accountToConnect != null)
									{
										ArrayList<OnlineBankInfo> array = new ArrayList<OnlineBankInfo>();
										
										for(OnlineBankInfo info: onlineBankInfosList)
										{
											boolean shouldAdd = true;
											// A forex account keeps only codes ending in "_xo" in
											// any case (for example "ABC_XO") and ignores
											// container type. An investment account keeps only
											// container type 4, and any other account drops
											// container type 4.
											if(accountToConnect.isForexAccount())
											{
												shouldAdd = info.getCode().toLowerCase().endsWith("_xo");
											}
											else if(accountToConnect.isInvestmentAccount() && info.getContainerType() != 4)
											{
												shouldAdd = false;
											}
											else if(!accountToConnect.isInvestmentAccount() && info.getContainerType() == 4)
											{
												shouldAdd = false;
											}
											
											if(shouldAdd)
											{
												array.add(info);
											}
										}
										onlineBankInfosList = array;
									}
									
									
									// Filter out OnlineBankInfos with beta flag
									ArrayList<OnlineBankInfo> filteredOnlineBankInfos = new ArrayList<OnlineBankInfo>();
									for(OnlineBankInfo info: onlineBankInfosList)
									{
										if(!info.isBeta())
										{
											filteredOnlineBankInfos.add(info);
										}
									}
									
									// Callbacks from several services can run on the pool at once,
									// so the merge into the shared list is guarded by its monitor.
									// Going through a HashSet drops entries that are already
									// present by equals/hashCode; each merge then removes the
									// duplicates across services and sorts, so the list is reduced
									// and ordered whichever services report, fail or report twice.
									synchronized (allOnlineDataProviders) 
									{
										Set<OnlineBankInfo> tempSet = new HashSet<OnlineBankInfo>();
										tempSet.addAll(allOnlineDataProviders);
										tempSet.addAll(filteredOnlineBankInfos);
										
										allOnlineDataProviders.clear();
										allOnlineDataProviders.addAll(removeOnlineBanksDuplicates(new ArrayList<OnlineBankInfo>(tempSet)));
										Collections.sort(allOnlineDataProviders, OnlineBankInfo.comparator);
									}
									
									// Incremented after the merge, so by the time onPostExecute
									// reads it, the list already contains this service's banks.
									indexService.incrementAndGet();
									
									return null;
								}

								@Override
								protected void onPostExecute(Void result) 
								{

									super.onPostExecute(result);
									// Passing true always takes the full-list branch, so a reply
									// resets the visible list to every merged provider even while
									// search text is present.
									applySearchFilter(true);
									// With three services, the list is refreshed after the second
									// reply but the dialog stays until the count reaches three.
									if(progressDialog != null && indexService.get() == onlineServices.size())
										progressDialog.dismiss();
								}
							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							
							return true; 
						}
						
						@Override
						public void completeBlockError(int status, NSError error) 
						{
							// A single failing service closes the loading dialog at once, even if
							// other services are still pending. Their later replies still merge
							// and refresh the list.
							Log.e(TAG, "error: " + error);
							if(progressDialog != null)
								progressDialog.dismiss();
							
							reloadTableData();
						}
					});
				}
			}
		});
	}

	/**
	 * showListData true, or fewer than two typed characters, shows every merged provider without
	 * the trailing row. Otherwise SearchTask fills the list in the background. For example, "d"
	 * shows all providers, while "de" starts a search.
	 */
	private void applySearchFilter(boolean showListData) 
	{
		String searchString = searchCell.getTxtSearch().getText().toString().toLowerCase(Locale.getDefault());
		if(searchTask != null)
		{
			// cancel(true) stops the older task from delivering onPostExecute, so a slow earlier
			// search cannot overwrite the results of a newer one.
			searchTask.cancel(true);
		}
		
		if(!showListData && searchString.length() >= 2)
		{
			searchTask = new SearchTask();
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString, showListData);
		}
		else
		{
			filteredOnlineDataProviders.clear();
			filteredOnlineDataProviders.addAll(allOnlineDataProviders);
			
			reloadTableData();
		}
		
		previousSearchString = searchString;
	}
	
	private void reloadTableData()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Merges providers by bank code across the GalleTia services. Partner-service entries are put
	 * in first, so a GalleTiaBankService entry with the same code is dropped in favour of the
	 * partner one. Yodlee entries are appended as they are, without any code check. Example:
	 * partner {A, B}, plain {B, C}, Yodlee {D} gives A, B (partner), C, D, with map order for the
	 * first three.
	 */
	private ArrayList<OnlineBankInfo> removeOnlineBanksDuplicates(List<OnlineBankInfo> allOnlineDataProviders2) 
	{
		// Keyed by bank code. Among partner entries with equal codes the last one put wins, while
		// among plain GalleTiaBankService entries the first one wins, because of the containsKey
		// check.
		HashMap<String, OnlineBankInfo> regulated = new HashMap<String, OnlineBankInfo>();
		
		for(OnlineBankInfo info: allOnlineDataProviders2)
		{
			if(info.getServiceId().equals(GalleTiaPartnerBankService.serviceId()))
			{
				regulated.put(info.getCode(), info);
			}
		}
		Log.d(TAG, String.format("v1 regulated: %d", regulated.size()));
		
		for(OnlineBankInfo info: allOnlineDataProviders2)
		{
			if(info.getServiceId().equals(GalleTiaBankService.serviceId()))
			{
				if(!regulated.containsKey(info.getCode()))
				{
					regulated.put(info.getCode(), info);
				}
			}
		}
		Log.d(TAG, String.format("+ v1 non-regulated: %d", regulated.size()));
		
		ArrayList<OnlineBankInfo> result = new ArrayList<OnlineBankInfo>(regulated.values());
		
		for(OnlineBankInfo info: allOnlineDataProviders2)
		{
			if(info.getServiceId().equals(YodleeBankService.serviceId()))
			{
				result.add(info);
			}
		}
		
		Log.d(TAG, String.format("+ YI: %d", result.size()));
		
		return result;
	}

	/**
	 * Does a linear search of the built services and returns the first one whose id equals the
	 * argument, or null when none matches.
	 */
	private OnlineBankService serviceWithId(String serviceId)
	{
		for(OnlineBankService service: onlineServices)
		{
			if(serviceId.equals(service.getServiceId()))
			{
				return service;
			}
		}
		
		return null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Converts a list position into an index in filteredOnlineDataProviders. With the search
		// header present, the first bank row arrives as 1 and becomes 0.
		position -= onlineBanksTableView.getHeaderViewsCount();
		final int viewType = adapter.getItemViewType(position);
		
		// The "can't find your bank" dialog uses this activity as its button listener, so its
		// buttons are handled in onClick above.
		if(viewType == InnerAdapter.VIEW_TYPE_CANT_FIND_BANK)
		{
			searchCell.txtSearchCloseKeyboard();
				
			new AlertDialog.Builder(this)
			.setTitle(R.string.LBL_CANT_FIND_YOUR_BANK)
			.setMessage(R.string.LBL_CANT_FIND_YOUR_BANK_INFO)
			.setNegativeButton(R.string.BTN_CANCEL, this)
			.setPositiveButton(R.string.BTN_CONTACT_US, this)
			.show();
		}
		else
		{
			if(!(this.filteredOnlineDataProviders.get(position) instanceof OnlineBankInfo))
			{
				return;
			}
			
			AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Online Banking")
					.setAction("Select Bank / tapNext")
					.build());
			searchCell.txtSearchCloseKeyboard();
			
			
			// Without an active premium subscription the tap stops here. The Subscribe button
			// opens the subscriptions settings screen.
			if(!BillingManager.sharedInstance().isPremiumActive())
			{
				AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
						.setCategory("Online Banking")
						.setAction("No Subscription Alert / Show")
						.build());
				
				new AlertDialog.Builder(this)
	            .setMessage(R.string.LBL_ONLINE_BANKING_REQUIRES_SUBSCRIPTION)
	            .setNegativeButton(R.string.BTN_CANCEL, null)
	            .setPositiveButton(R.string.BTN_SUBSCRIBE, new DialogInterface.OnClickListener() 
	            {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
								.setCategory("Online Banking")
								.setAction("No Subscription Alert / Subscribe")
								.build());
						FragmentPlaceholderActivity.start(SelectOnlineBankDataProviderVC.this, SubscriptionsSettingsFragment.class);
					}
				}).show();
				
				return;
			}
			
			// check for sign in MWS
			User user = ObdeTraManager.sharedManager().getUser();
			// A null or empty sync login stops the tap. Both buttons set a flag on the app
			// context, return result code 1 and finish this screen, leaving the caller to show
			// login or sign-up.
			if(user.getSyncLogin() == null || user.getSyncLogin().length() == 0)
			{
				new AlertDialog.Builder(this)
                .setMessage(R.string.LBL_OB_REQUIRES_SB)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .setNeutralButton(R.string.BTN_LOGIN, (d, w) -> 
                {
                	AppDelegate.getContext().setShouldShowLogin(true);
					setResult(1); 
					finish();
                })
                .setPositiveButton(R.string.BTN_SIGN_UP, (d, w) -> 
                {
                	AppDelegate.getContext().setShouldShowSignup(true);
					setResult(1); 
					finish();
                })
                .show();
				return;
			}
			
			final SelectOnlineBankDataProviderVC self = this;
			// The instanceof check above guarantees this element is an OnlineBankInfo.
			final OnlineBankInfo bankInfo = (OnlineBankInfo)this.filteredOnlineDataProviders.get(position);
			
			// check for already connected Bank Users
			final OnlineBankService service = OnlineBankServicesFactory.serviceById(user, bankInfo.getServiceId());
			
			// Returns the stored bank for this service id and bank code; a null result means no
			// bank users are known for it.
			final OnlineBank bank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(bankInfo.getServiceId(), bankInfo.getCode());
			// check for bank users
			if(bank != null)
			{
				for(OnlineBankUser bankUser: bank.getOnlineUsers())
				{
					bankUser.getOnlineAccountsCount();
				}
			}
			
			// Collects accounts from every fetch callback. The listener then uses only its size to
			// choose the next screen.
			final ArrayList<Object> allOnlineDataAccounts = new ArrayList<>();
			
			// A local class, so finishAccountsFetch can use the captured service, bankInfo, user
			// and collected accounts. Its error argument is not read; the outcome depends only on
			// whether any accounts were collected.
			final class AccountsFetchListener
			{
				public void finishAccountsFetch(NSError error)
				{
					if(progressDialog != null)
					{
						progressDialog.dismiss();
					}
					// When accounts are already known, the user chooses among them on
					// SelectOnlineAccountToCreateVCActivity. Otherwise the service-specific
					// connection screen is opened.
					if(allOnlineDataAccounts.size() > 0)
					{
						OnlineBankConnectionInfo connInfo = null;
						if(service instanceof GalleTiaPartnerBankService)
						{
							connInfo = new GalleTiaBankConnectionInfo();
						}
						else if(service instanceof GalleTiaBankService)
						{
							connInfo = new GalleTiaBankConnectionInfo();
						}
						else if(service instanceof YodleeBankService)
						{
							connInfo = new YIBankConnectionInfo(); 
						}
						connInfo.setBankInfo(bankInfo);
						
						Intent intent = new Intent(self, SelectOnlineAccountToCreateVCActivity.class);
						// The account screen receives the service, a connection info matching the
						// service class, and the account to connect when one was given.
						intent.putExtra("EXTRA_CHECK_ALREADY_CONNECTED_BANK_USERS", true);
						intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", service);
						if(accountToConnect != null)
						{
							intent.putExtra("EXTRA_ACCOUNT_TO_CONNECT", accountToConnect);
						}
						
						if(connInfo != null)
							intent.putExtra("EXTRA_CONNECTION_INFO", connInfo);
						
						startActivityForResult(intent, 668);
					}
					else
					{
						// When getProperClassForService returns null, nothing is started and the
						// user stays on this list.
						Class<?> connectionActivity = OnlineBankConnectActivity.getProperClassForService(bankInfo.getServiceId());
						if(connectionActivity != null)
						{
							Intent intent = new Intent(self, connectionActivity);
							intent.putExtra("EXTRA_ONLINE_BANK_INFO", bankInfo);
							intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceById(user, bankInfo.getServiceId()));
							
							if(accountToConnect != null)
							{
								intent.putExtra("EXTRA_ACCOUNT_TO_CONNECT", accountToConnect);
							}
							
							startActivityForResult(intent, 668);
						}
					}
				}
			}
			final AccountsFetchListener listener = new AccountsFetchListener();

			if(service instanceof YodleeBankService)
			{
				// fetch accounts for yodlee
				
				final AtomicInteger servicesToProcessLeft = new AtomicInteger(bank != null ? bank.getOnlineUsers().size() : 0);
				
				if(servicesToProcessLeft.get() <= 0)
				{
					listener.finishAccountsFetch(null);
				}
				else
				{
					// The loading dialog is shown only when there is at least one callback to wait
					// for; the listener dismisses it.
					progressDialog = Tools.showProgress(this, progressDialog, getResources().getString(R.string.LBL_LOADING_TEXT));

					for(OnlineBankUser bankUser: bank.getOnlineUsers())
					{
						OnlineBankService onlineBankingService = OnlineBankServicesFactory.serviceByBankUser(bank.getUser(), bankUser);
						if(onlineBankingService == null)
						{
		
							// A user whose service cannot be built still counts down so the total
							// can reach zero. For example, with two users where the first is null,
							// the count drops to 1, and the second reply brings it to 0 and runs
							// the listener.
							if(servicesToProcessLeft.decrementAndGet() <= 0)
							{
								listener.finishAccountsFetch(new NSError("OnlineBankErrorDomain", -1, "Can't create OB service object."));
							}
							
							continue;
						}
						
						onlineBankingService.fetchBankAccountsComplete(new OnlineBankService.OnlineBankServiceDelegate()
						{
							@Override
							public boolean completeBlock(int status, Object result) 
							{
								// A result that is not a Collection adds nothing but still counts
								// as one reply.
								if(result instanceof Collection)
								{
									allOnlineDataAccounts.addAll((Collection) result);
								}
								// The last reply to arrive, success or error, runs the listener.
								// Earlier errors are otherwise ignored.
								if(servicesToProcessLeft.decrementAndGet() <= 0)
								{
									listener.finishAccountsFetch(null);
								}
								
								return false;
							}
							
							@Override
							public void completeBlockError(int status, NSError error) 
							{
								if(servicesToProcessLeft.decrementAndGet() <= 0)
								{
									listener.finishAccountsFetch(error);
								}
							}
						});
					}
				}
				
			}
			else
			{
				// fetch accounts for galletia
				
				GalleTiaBankService.serviceId(); 
				String galletiaPartnerServiceId = GalleTiaPartnerBankService.serviceId();
				
				GalleTiaPartnerBankService galletiaPartnerService = null;
				if(service instanceof GalleTiaPartnerBankService)
					galletiaPartnerService = (GalleTiaPartnerBankService) service;
				// The partner service is also used for a non-partner GalleTia bank when the sync
				// user already has a partner customer.
				if(galletiaPartnerService == null && user.onlineBanksCustomerUserForServiceId(galletiaPartnerServiceId) != null)
				{
					galletiaPartnerService = (GalleTiaPartnerBankService) OnlineBankServicesFactory.serviceById(user, galletiaPartnerServiceId);
				}
				
				// GalleTia counts one fetch per known bank user, plus one for the partner service
				// when it applies. Example: 2 users with a partner customer gives 3 callbacks
				// before the listener runs.
				final AtomicInteger servicesToProcessLeft = new AtomicInteger((bank != null && bank.getOnlineUsers() != null ? bank.getOnlineUsers().size() : 0) + (galletiaPartnerService != null ? 1: 0));
				
				if(servicesToProcessLeft.get() <= 0)
				{
					listener.finishAccountsFetch(null);
				}
				else
				{
					progressDialog = Tools.showProgress(this, progressDialog, getResources().getString(R.string.LBL_LOADING_TEXT));

					// The bank can be null here when the count comes only from the partner
					// service, so the user loop is skipped.
					if(bank != null)
					{
						for(OnlineBankUser bankUser: bank.getOnlineUsers())
						{
							OnlineBankService onlineBankingService = OnlineBankServicesFactory.serviceByBankUser(bank.getUser(), bankUser);
							if(onlineBankingService == null)
							{
			
								if(servicesToProcessLeft.decrementAndGet() <= 0)
								{
									listener.finishAccountsFetch(new NSError("OnlineBankErrorDomain", -1, "Can't create OB service object."));
								}
								
								continue;
							}
							
							onlineBankingService.fetchBankAccountsComplete(new OnlineBankService.OnlineBankServiceDelegate()
							{
								@Override
								public boolean completeBlock(int status, Object result) 
								{
									if(result instanceof Collection)
									{
										allOnlineDataAccounts.addAll((Collection) result);
									}
									if(servicesToProcessLeft.decrementAndGet() <= 0)
									{
										listener.finishAccountsFetch(null);
									}
									
									return false;
								}
								
								@Override
								public void completeBlockError(int status, NSError error) 
								{
									if(servicesToProcessLeft.decrementAndGet() <= 0)
									{
										listener.finishAccountsFetch(error);
									}
								}
							});
						}
					}
					
					if(galletiaPartnerService != null)
					{
						// Fetches accounts by bank code through the partner service, which may
						// differ from the service of the tapped entry as described above. Its
						// reply is one of the counted callbacks.
						galletiaPartnerService.fetchAllBankAccountsForBankCode(bankInfo.getCode(), new OnlineBankService.OnlineBankServiceDelegate()
						{
							@Override
							public boolean completeBlock(int status, Object result) 
							{
								if(result instanceof Collection)
								{
									allOnlineDataAccounts.addAll((Collection) result);
								}
								if(servicesToProcessLeft.decrementAndGet() <= 0)
								{
									listener.finishAccountsFetch(null);
								}
								
								return false;
							}
							
							@Override
							public void completeBlockError(int status, NSError error) 
							{
								if(servicesToProcessLeft.decrementAndGet() <= 0)
								{
									listener.finishAccountsFetch(error);
								}
							}
						});
					}
				}
				
			}
		}		
	}

	/**
	 * Only text changes drive this screen, so these header callbacks are left empty.
	 */
	@Override
	public void keyboardDidDisappear(TransactionsSearchViewCell cell) 
	{

	}

	@Override
	public void keyboardWillAppear(TransactionsSearchViewCell cell) 
	{
		
	}

	@Override
	public void onSearchStateChanged(TransactionsSearchViewCell cell) 
	{
		
	}

	@Override
	public void onTopBarFilter(TransactionsSearchViewCell cell) 
	{
		
	}

	@Override
	public void onTopBarSort(TransactionsSearchViewCell cell) 
	{
		
	}

	@Override
	public void txtSearch_TextChanged(TransactionsSearchViewCell cell, String newContent) 
	{
		// Passes false so that two or more typed characters start a search, while shorter text
		// shows the full list.
		applySearchFilter(false);
	}
	
	/**
	 * Takes the search string and a Boolean flag as parameters. It builds its result off the UI
	 * thread and swaps it into the visible list in onPostExecute.
	 */
	private class SearchTask extends AsyncTask<Object, Integer, Boolean>
	{
		private ArrayList<Object> resultSearch = new ArrayList<>();
		@Override
		protected Boolean doInBackground(Object... params) 
		{
			String searchString = (String) params[0];
			String searchStringU = searchString.toUpperCase(Locale.getDefault());
			String searchStringL = searchString.toLowerCase(Locale.getDefault());
			
			
			// Two-character input is treated as a country code. Three or more characters match by
			// name or home URL.
			boolean searchLastCode = false;
			
			if(searchString.length() < 3)
			{
				searchLastCode = true;
			}
			
			Boolean showListData = (Boolean) params[1]; 
			
			// A short string with showListData true gives every merged provider, and with false
			// gives an empty list. Neither case appends the "can't find your bank" row.
			if (searchString.length() < 2 && showListData)
			{
				resultSearch.clear();
				resultSearch.addAll(allOnlineDataProviders);
			}
			else if (searchString.length() < 2 && !showListData)
			{
				resultSearch.clear();
			}
			else
			{
				
				resultSearch.clear();
				
				List<OnlineBankInfo> tmp = new ArrayList<OnlineBankInfo>();
				
				for(int i=0; i < allOnlineDataProviders.size(); ++i)
				{
					OnlineBankInfo bankInfo = allOnlineDataProviders.get(i);
					{
						if(searchLastCode)
						{
							Set<String> countriesCodes = bankInfo.getCountriesCodes(); 
							// In a country-code search, a bank with no country codes can never
							// match and is skipped.
							if(countriesCodes == null)
							{
								continue;
							}
							
							// The set is compared with the upper-cased input, so "de" looks for
							// "DE". The tmp.contains check keeps each bank only once.
							if(countriesCodes.contains(searchStringU) && !tmp.contains(bankInfo))
							{
								tmp.add(bankInfo);
							}
						}
						else
						{
							// Name and home URL are both lower-cased with the default locale. For
							// example, "spark" matches a bank named "Sparkasse" or one whose home
							// URL contains that text.
							if((bankInfo.getName().toLowerCase(Locale.getDefault()).contains(searchStringL) || bankInfo.getHomeUrl().toLowerCase(Locale.getDefault()).contains(searchStringL)) && !tmp.contains(bankInfo))
							{
								tmp.add(bankInfo);
							}
						}
					}
				}
				
				ArrayList banksFounded = new ArrayList(tmp);
				// Matches are sorted with the same comparator as the merged list, so search
				// results keep the same order.
				Collections.sort(banksFounded, OnlineBankInfo.comparator);
				
				resultSearch.addAll(banksFounded);
				
				// Appended after every search of two or more characters, even when nothing
				// matched, so the user can always reach the "can't find your bank" dialog.
				resultSearch.add(SelectOnlineBankDataProviderVC.this.getResources().getString(R.string.LBL_CANT_FIND_YOUR_BANK));
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// Hides the progress bar that onPreExecute showed; it runs only for tasks that were
			// not cancelled.
			progressBar.setVisibility(View.INVISIBLE);
			
			// The list is replaced on the UI thread before the adapter is notified, so getCount
			// and getView see the new contents together.
			SelectOnlineBankDataProviderVC.this.filteredOnlineDataProviders.clear();
			SelectOnlineBankDataProviderVC.this.filteredOnlineDataProviders.addAll(resultSearch);
			
			reloadTableData();
		}
		
		@Override
		protected void onPreExecute() 
		{
			progressBar.setVisibility(View.VISIBLE);
		};
	}
	
	/**
	 * Extends ArrayAdapter but never fills the adapter's own array. Count, view types and rows all
	 * come from filteredOnlineDataProviders.
	 */
	private class InnerAdapter extends ArrayAdapter<String>
	{
		private static final int VIEW_TYPE_ONLINE_BANK_INFO = 0;
		private static final int VIEW_TYPE_CANT_FIND_BANK = 1;

		public InnerAdapter(Context context, int resource, int textViewResourceId) 
		{
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() 
		{
			return filteredOnlineDataProviders.size() ;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
			// Any element that is not an OnlineBankInfo, which in practice is the appended String,
			// is drawn as the "can't find your bank" row.
			Object o = filteredOnlineDataProviders.get(position);
			
			if(o instanceof OnlineBankInfo)
				return VIEW_TYPE_ONLINE_BANK_INFO;
			else
				return VIEW_TYPE_CANT_FIND_BANK;
		}
		
		@Override
		public int getViewTypeCount() 
		{
			// Must equal the number of values getItemViewType can return, so recycled views are
			// handed back only for rows of the same type.
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
			final int viewType = getItemViewType(position);
			
			if(viewType == VIEW_TYPE_ONLINE_BANK_INFO)
			{
				// A recycled view of this type is already a bank cell, so inflation happens only
				// for fresh rows.
				if(view == null)
					view = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.brivivik.androidphone_free.R.layout.cell_online_bank_info, parent, false);
				
				OnlineBankInfo info = (OnlineBankInfo) filteredOnlineDataProviders.get(position);

				String code = info.getCountryCode();
				// The flag image is chosen by the bank's country code.
				Bitmap img = Image.imageWithCountryCode(SelectOnlineBankDataProviderVC.this, code); 
				((ImageView)view.findViewById(com.brivivik.androidphone_free.R.id.imageView)).setImageBitmap(img);
				
				((TextView)view.findViewById(com.brivivik.androidphone_free.R.id.textLabel)).setText(info.getName());
				
				// The service label stays empty for any service id other than the three checked
				// below.
				String infoService = "";
				
				if (info.getServiceId().equals(GalleTiaBankService.serviceId()))
				{
					infoService = "GalleTia";
				}
				else if(info.getServiceId().equals(GalleTiaPartnerBankService.serviceId()))
				{
					infoService = "GalleTiaPartner";
				}
				else if(info.getServiceId().equals(YodleeBankService.serviceId()))
				{
					infoService = "Yodlee";
				}
				
				((TextView)view.findViewById(com.brivivik.androidphone_free.R.id.detailTextLabel)).setText(infoService);
				
			}
			else
			{
				if(view == null)
				{
					// The row is built in code only once. A recycled view of this type already
					// holds the centred label and is returned unchanged.
					view = new RelativeLayout(SelectOnlineBankDataProviderVC.this);
					view.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.form_control_container_end);
					// The height is 44 dp, converted to pixels with GraphicsHelper.pxFromDp.
					view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(SelectOnlineBankDataProviderVC.this, 44)));
					
					TextView label = new TextView(SelectOnlineBankDataProviderVC.this);
					label.setText(R.string.LBL_CANT_FIND_YOUR_BANK);
					label.setTextColor(SelectOnlineBankDataProviderVC.this.getResources().getColor(com.brivivik.androidphone_free.R.color.blue_mw2));
					label.setGravity(Gravity.CENTER);
					label.setTextSize(15);
					((RelativeLayout)view).addView(label, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
			
			return view;
		}
	}
}
