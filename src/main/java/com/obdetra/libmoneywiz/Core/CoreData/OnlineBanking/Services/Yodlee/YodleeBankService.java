package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankLoginField;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankTransactionCategoryMapping;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankUserInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIAPIRequestManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIConstants;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIError;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YISession;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIToken;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIMFAResponse;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIRefreshInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YITransactionSearchExecInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Utils.YDateUtils;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.SearchHandlers.Adination;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.PrefsHelper;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YodleeBankService extends OnlineBankService {
	
	public static final int OnlineBankRefreshErrorAlreadyRefreshing = 3;
	public static final int OnlineBankRefreshErrorLoginFailed = 5;
	public static final int OnlineBankRefreshErrorNoActiveSubscription = 4;
	public static final int OnlineBankRefreshErrorWaitRefreshTimeout = 2;
	public static final int OnlineBankRefreshErrorWantInteractiveInput = 0;
	public static final int OnlineBankRefreshErrorFetchFailed = 1;
	public static final int OnlineBankRefreshErrorOther = 1000;
	public static final int OnlineBankErrorCodeInvalidUserCredentials = 2001;
	
	private static final int YI_CONS_SESSION_EXPIRE_SEC = 1740;
	private static final int YI_COB_SESSION_EXPIRE_SEC = 5940;
	private static final int YI_TRANSACTIONS_FETCH_OVERLAP_SEC = 5 * 24 * 3600;
	private static final boolean YI_USE_SHARED_USER = false;
	
	private static final String YI_COBRAND_ID = Adination.show("");
	private static final String YI_COBRAND_USERNAME = Adination.show("");
	private static final String YI_COBRAND_PASSWORD = Adination.show("");
	private static final String YI_APP_ID = Adination.show("");
	
	public static final String userDefaultsBankFileRewriteKey = "YI_DAT_FILE_REWRITED_341";
	
	private static final String PROVIDERS_DATA_FILE_NAME = "/yiBanks.dat";
	private static final String kUnusedItemsIdsStorageKey = "yi_unused_items_per_bank_storage";
	
	private static final String kFetchInfoKeyServiceId = "service_id";
	private static final String kFetchInfoKeyConsLogin = "cons_login";
	private static final String kFetchInfoKeyConsPassword = "cons_pass";
	private static final String kFetchInfoKeyItemId = "mem_item_id";
	private static final String kFetchInfoKeyLastestTransactionPostDate1970 = "lastest_tr_post_date1970";
	
	private static final String TAG = "YodleeBankService";
	
	private static boolean sUpdateInProgress = false;
	private static YIToken sCobSessionToken;
	private static Map<String, YIToken> sConsSessionTokensDict = new TreeMap<String, YIToken>();
	private static ArrayList<OnlineBankTransactionCategoryMapping> servicesMappings = null;
	private static ArrayList<OnlineBankInfo> sCachedDataProviders;
	
	private static Map<String, Integer> dictForContainerTypeToOnlineContainerType;
	private static List<String> buyTypes = null, sellTypes = null, buyOrSellTypes = null;
	
	private static final long serialVersionUID = 627235210786692056L;

	static final ArrayList<YIAPIRequestManager.FetchListener> refreshCobLocalCompleteBlocks = new ArrayList<YIAPIRequestManager.FetchListener>();
	static final HashMap<String, ArrayList<YIAPIRequestManager.FetchListener>> refreshConsLocalCompleteBlocks = new HashMap<String, ArrayList<YIAPIRequestManager.FetchListener>>();
	

	private YISession yiSession;
	
	static List<String> eeaCountries = Arrays.asList(
		      "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI", "NO"
		);
	
	private static List<Integer> ignoredErrors = null;
	
	public YodleeBankService(User user) {
		this.user = user;
	}
	
	private OnlineBankAccountInfo YIAccountToOnlineBankAccount(JSONObject account, String containerType, String itemId) {
		OnlineBankAccountInfo accountInfo = new OnlineBankAccountInfo();
		try {
			// set account id
			accountInfo.setId(account.getString("itemAccountId"));
			// set item id
			accountInfo.setConnectionId(itemId);
			
			// set account name
			if(account.has("accountName")) {
				accountInfo.setName(account.getString("accountName"));
			}
			if(accountInfo.getName() == null || accountInfo.getName().length() <= 0) {
				if(account.has("accountDisplayName") && account.getJSONObject("accountDisplayName").has("defaultNormalAccountName")) {
					accountInfo.setName(account.getJSONObject("accountDisplayName").getString("defaultNormalAccountName"));
				}
			}
			
			// set account currency
			if(account.has("currentBalance") && !account.isNull("currentBalance") && account.getJSONObject("currentBalance").has("currencyCode")) {
				accountInfo.setCurrencyName(account.getJSONObject("currentBalance").getString("currencyCode"));
			}
			
			// set account balance
			if(account.has("currentBalance") && !account.isNull("currentBalance") && account.getJSONObject("currentBalance").has("amount")) {
				accountInfo.setBalance(account.getJSONObject("currentBalance").getDouble("amount"));
			}
			// set opening balance
			accountInfo.setOpeningBalance(0.0d);
			
				// 1) bank account
					JSONObject bankTypesDict = new JSONObject();
					bankTypesDict.put("unknown", "Bank saving");
					bankTypesDict.put("other", "Bank saving");
					bankTypesDict.put("checking", "Bank cheque");
					bankTypesDict.put("savings", "Bank saving");
					bankTypesDict.put("moneyMarket", "Bank saving");
					bankTypesDict.put("ira", "Bank saving");
					bankTypesDict.put("401k", "Bank saving");
					
					bankTypesDict.put("charge", "Bank saving");
					bankTypesDict.put("CD", "Bank saving");
					bankTypesDict.put("ppf", "Bank saving");
					bankTypesDict.put("CMA", "Bank saving");
					
					bankTypesDict.put("accountsPayable", "Bank saving");
					bankTypesDict.put("accountsReceivable", "Bank saving");
					bankTypesDict.put("association", "Bank saving");
					bankTypesDict.put("cash", "Bank cheque");
					bankTypesDict.put("costOfGoodsSold", "Bank saving");
				// 2) credits
					JSONObject creditTypesDict = new JSONObject();
					creditTypesDict.put("unknown", "Credit");
					creditTypesDict.put("other", "Credit");
					creditTypesDict.put("charge", "Credit");
					creditTypesDict.put("credit", "Credit");
					creditTypesDict.put("card", "Credit");
					creditTypesDict.put("prepaid", "Credit");
					creditTypesDict.put("storeCard", "Credit");
					
				// detect account class for containers
					JSONObject bankClassesDict = new JSONObject();
					bankClassesDict.put("unknown", "BankSavingAccount");
					bankClassesDict.put("other", "BankSavingAccount");
					bankClassesDict.put("checking", "BankChequeAccount");
					bankClassesDict.put("savings", "BankSavingAccount");
					bankClassesDict.put("moneyMarket", "BankSavingAccount");
					bankClassesDict.put("ira", "BankSavingAccount");
					bankClassesDict.put("401k", "BankSavingAccount");
					
					bankClassesDict.put("charge", "BankSavingAccount");
					bankClassesDict.put("CD", "BankSavingAccount");
					bankClassesDict.put("ppf", "BankSavingAccount");
					bankClassesDict.put("CMA", "BankSavingAccount");
					
					bankClassesDict.put("accountsPayable", "BankSavingAccount");
					bankClassesDict.put("accountsReceivable", "BankSavingAccount");
					bankClassesDict.put("association", "BankSavingAccount");
					bankClassesDict.put("cash", "BankChequeAccount");
					bankClassesDict.put("costOfGoodsSold", "BankSavingAccount");
					
					JSONObject creditClassesDict = new JSONObject();
					creditClassesDict.put("unknown", "CreditCardAccount");
					creditClassesDict.put("other", "CreditCardAccount");
					creditClassesDict.put("charge", "CreditCardAccount");
					creditClassesDict.put("credit", "CreditCardAccount");
					creditClassesDict.put("card", "CreditCardAccount");
					creditClassesDict.put("prepaid", "CreditCardAccount");
					creditClassesDict.put("storeCard", "CreditCardAccount");
					
				if(containerType.equals("bank")) {
					accountInfo.setType(bankTypesDict.optString(account.getString("acctType"), null));
					accountInfo.setClassName(bankClassesDict.optString(account.getString("acctType"), null));
				}
				else if(containerType.equals("credits")) {
					accountInfo.setType(creditTypesDict.optString(account.getString("acctType"), null));
					accountInfo.setClassName(creditClassesDict.optString(account.getString("acctType"), null));
				}
				else if(containerType.equals("stocks")) {
					accountInfo.setType("Investment");
					accountInfo.setClassName("InvestmentAccount");
				}
				
				if(accountInfo.getType() == null || accountInfo.getType().length() <= 0 || accountInfo.getClassName() == null) {
					accountInfo.setType("Bank saving");
					accountInfo.setClassName("BankSavingAccount");
				}
				
			// detect available balance
			if(account.has("availableBalance") && !account.isNull("availableBalance") && account.getJSONObject("availableBalance").has("amount")) {
				accountInfo.setAvailableBalance(account.getJSONObject("availableBalance").getDouble("amount"));
			}
			// set account holder to client name
			if(account.has("accountHolder")) {
				accountInfo.setClientName(account.getString("accountHolder"));
			}
			// check is account have credit
			if(accountInfo.getClassName().equals("CreditCardAccount")) {
				// set credit balance
				accountInfo.setAvailableBalance(0.0d);
				if(account.has("availableCredit") && !account.isNull("availableCredit") && account.getJSONObject("availableCredit").has("amount")) {
					accountInfo.setAvailableBalance(account.getJSONObject("availableCredit").getDouble("amount"));
				}
				// update account currency
				if(account.has("availableCredit") && !account.isNull("availableCredit") && account.getJSONObject("availableCredit").has("currencyCode")) {
					accountInfo.setCurrencyName(account.getJSONObject("availableCredit").getString("currencyCode"));
				}
				if((accountInfo.getCurrencyName() == null || accountInfo.getCurrencyName().length() <= 0) && account.has("totalCreditLine") && !account.isNull("totalCreditLine") && account.getJSONObject("totalCreditLine").has("currencyCode")) {
					accountInfo.setCurrencyName(account.getJSONObject("totalCreditLine").getString("currencyCode"));
				}
				if((accountInfo.getCurrencyName() == null || accountInfo.getCurrencyName().length() <= 0) && account.has("runningBalance") && !account.isNull("runningBalance") && account.getJSONObject("runningBalance").has("currencyCode")) {
					accountInfo.setCurrencyName(account.getJSONObject("runningBalance").getString("currencyCode"));
				}
				// set credit limit
				accountInfo.setCreditLimit(0.0d);
				if(account.has("totalCreditLine") && !account.isNull("totalCreditLine") && account.getJSONObject("totalCreditLine").has("amount") && !account.getJSONObject("totalCreditLine").isNull("amount")) {
					accountInfo.setCreditLimit(account.getJSONObject("totalCreditLine").getDouble("amount"));
				}
				// update account balance
				accountInfo.setBalance(0.0d);
				if(account.has("runningBalance") && !account.isNull("runningBalance") && account.getJSONObject("runningBalance").has("amount") && !account.getJSONObject("runningBalance").isNull("amount")) {
					accountInfo.setBalance(-account.getJSONObject("runningBalance").getDouble("amount"));
				}
				// expiration date
				if(account.has("expiry_date")) {
					accountInfo.setCardExpireDate(account.getString("expiry_date"));
				}
			}
			else {
				if(!account.has("currentBalance") || ((account.has("currentBalance") && (!account.isNull("currentBalance") && !account.getJSONObject("currentBalance").has("amount")))) ) {
					if(account.has("availableBalance")) {
						JSONObject availableBalance = account.getJSONObject("availableBalance");
						accountInfo.setBalance(availableBalance.getDouble("amount"));
						accountInfo.setCurrencyName(availableBalance.getString("currencyCode"));	
					}
					if(account.has("totalBalance")) {
						JSONObject totalBalance = account.getJSONObject("totalBalance");
						accountInfo.setBalance(totalBalance.getDouble("amount"));
						accountInfo.setCurrencyName(totalBalance.getString("currencyCode"));
					}
				}
			}
			
			if(accountInfo.getBalance() != null && accountInfo.getBalance() != 0.0d) {
				JSONObject extra = new JSONObject();
				extra.put("totalBalance", accountInfo.getBalance());
				accountInfo.setExtra(extra);
			}
			
			// -------  Investment container related things goes here ------
			if(YIContainerTypeToOnlineContainerType(containerType) == 4) {
				// balance
				accountInfo.setBalance(0.0d);
				Double cashBalance = 0.0d;
				if(account.has("cash")) {
					JSONObject cash = account.getJSONObject("cash");
					if(cash.has("amount")) {
						cashBalance = cash.getDouble("amount");
					}
				}
				if(account.has("marginBalance")) {
					JSONObject marginBalance = account.getJSONObject("marginBalance");
					if(marginBalance.has("amount")) {
						cashBalance += marginBalance.getDouble("amount");
					}
				}
				
				accountInfo.setBalance(cashBalance);
				
				// investment cash as of date
				if(account.has("asofDate") && account.getJSONObject("asofDate").has("date")) {
					accountInfo.setInvestmentCashAsOfDate(YDateUtils.yiDate(account.getJSONObject("asofDate").getString("date")));
				}
				if(accountInfo.getInvestmentCashAsOfDate() == null) {
					accountInfo.setInvestmentCashAsOfDate(new Date());
				}
				
				// holdings
				JSONArray holdings = account.getJSONArray("holdings");
				List<OnlineBankInvestmentHoldingInfo> holdingsArray = new ArrayList<OnlineBankInvestmentHoldingInfo>();
				for(int i = 0; i < holdings.length(); ++i) {
					JSONObject holding = holdings.getJSONObject(i);
					OnlineBankInvestmentHoldingInfo holdingInfo = YIHoldingToOnlineBankInvestmentHolding(holding);
					holdingsArray.add(holdingInfo);
				}
				accountInfo.setInvestmentHoldingsArray(holdingsArray);
				
				// Merge same symbols
				Map<String, OnlineBankInvestmentHoldingInfo> holdingsFilteredDictionary = new HashMap<String, OnlineBankInvestmentHoldingInfo>();
				Locale locale = Locale.getDefault();
				for(OnlineBankInvestmentHoldingInfo holdingInfo : accountInfo.getInvestmentHoldingsArray()) {
					OnlineBankInvestmentHoldingInfo alreadyGeneratedInfo = null;
					if(holdingsFilteredDictionary.containsKey(holdingInfo.getSymbol().toUpperCase(locale))) {
						alreadyGeneratedInfo = holdingsFilteredDictionary.get(holdingInfo.getSymbol().toUpperCase(locale));
					}
					if(alreadyGeneratedInfo != null) {
						alreadyGeneratedInfo.setNumberOfShares(alreadyGeneratedInfo.getNumberOfShares() + holdingInfo.getNumberOfShares());
						if(alreadyGeneratedInfo.getHoldingType() == null || alreadyGeneratedInfo.getHoldingType().length() <= 0) {
							alreadyGeneratedInfo.setHoldingType(holdingInfo.getHoldingType());
						}
						if(alreadyGeneratedInfo.getCusip() == null || alreadyGeneratedInfo.getCusip().length() <= 0) {
							alreadyGeneratedInfo.setCusip(holdingInfo.getCusip());
						}
						if(alreadyGeneratedInfo.getAssetClass() == null || alreadyGeneratedInfo.getAssetClass().length() <= 0) {
							alreadyGeneratedInfo.setAssetClass(holdingInfo.getAssetClass());
						}
						if(alreadyGeneratedInfo.getDesc() == null || alreadyGeneratedInfo.getDesc().length() <= 0) {
							alreadyGeneratedInfo.setDesc(holdingInfo.getDesc());
						}
					}
					else {
						holdingsFilteredDictionary.put(holdingInfo.getSymbol().toUpperCase(locale), holdingInfo);
					}
				}
				
				accountInfo.setInvestmentHoldingsArray(new ArrayList<OnlineBankInvestmentHoldingInfo>(holdingsFilteredDictionary.values()));
				
				JSONObject accountInfoExtras = new JSONObject();
				if(account.has("totalBalance") && !account.isNull("totalBalance") && account.getJSONObject("totalBalance").has("amount")) {
					accountInfoExtras.put("totalBalance", account.getJSONObject("totalBalance").getDouble("amount"));
				}
				else if(account.has("marginBalance") && !account.isNull("marginBalance") && account.getJSONObject("marginBalance").has("amount") && account.has("totalMvLong") && !account.isNull("totalMvLong") && account.getJSONObject("totalMvLong").has("amount")) {
					accountInfoExtras.put("totalBalance", account.getJSONObject("marginBalance").getDouble("amount") + account.getJSONObject("totalMvLong").getDouble("amount"));
				}
				else if(account.has("cash") && !account.isNull("cash") && account.getJSONObject("cash").has("amount") && account.has("totalMvLong") && !account.isNull("totalMvLong") && account.getJSONObject("totalMvLong").has("amount")) {
					accountInfoExtras.put("totalBalance", account.getJSONObject("cash").getDouble("amount") + account.getJSONObject("totalMvLong").getDouble("amount"));
				}
				else {
					accountInfoExtras.put("totalBalance", 0.0d);
				}
				
				accountInfo.setExtra(accountInfoExtras);
			}		
			
			if(accountInfo.getName() == null || accountInfo.getName().length() <= 0) {
				accountInfo.setName(ObdeTraManager.sharedManager().LSTR("BTN_NONE"));
			}
			if(accountInfo.getBalance() == null) {
				accountInfo.setBalance(0.0d);
			}
			if(accountInfo.getOpeningBalance() == null) {
				accountInfo.setOpeningBalance(0.0d);
			}
			if(accountInfo.getAvailableBalance() == null) {
				accountInfo.setAvailableBalance(0.0d);
			}
			if(accountInfo.getCreditLimit() == null) {
				accountInfo.setCreditLimit(0.0d);
			}
			if(accountInfo.getCurrencyName() == null || accountInfo.getCurrencyName().length() <= 0) {
				accountInfo.setCurrencyName("USD");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return accountInfo;
	}
	
	private int YIContainerTypeToOnlineContainerType(String type) {
		if(dictForContainerTypeToOnlineContainerType == null) {
			dictForContainerTypeToOnlineContainerType = new HashMap<String, Integer>();
			dictForContainerTypeToOnlineContainerType.put("bank", 1);
			dictForContainerTypeToOnlineContainerType.put("stocks", 4);
			dictForContainerTypeToOnlineContainerType.put("loans", 1);
			dictForContainerTypeToOnlineContainerType.put("credits", 2);
			dictForContainerTypeToOnlineContainerType.put("mortgage", 8);
			dictForContainerTypeToOnlineContainerType.put("bill_payment", 16);
			dictForContainerTypeToOnlineContainerType.put("utilities", 32);
			dictForContainerTypeToOnlineContainerType.put("miles", 64);
			dictForContainerTypeToOnlineContainerType.put("insurance", 128);
			dictForContainerTypeToOnlineContainerType.put("telephone", 256);
			dictForContainerTypeToOnlineContainerType.put("bills", 512);
			dictForContainerTypeToOnlineContainerType.put("news", 1024);
			dictForContainerTypeToOnlineContainerType.put("orders", 2048);
			dictForContainerTypeToOnlineContainerType.put("mail", 4096);
			dictForContainerTypeToOnlineContainerType.put("isp", 8192);
			dictForContainerTypeToOnlineContainerType.put("cable_satellite", 16384);
			dictForContainerTypeToOnlineContainerType.put("prepay", 32768);
			dictForContainerTypeToOnlineContainerType.put("minutes", 65536);
			dictForContainerTypeToOnlineContainerType.put("charities", 131072);		
			dictForContainerTypeToOnlineContainerType.put("RealEstate", 262144);
			dictForContainerTypeToOnlineContainerType.put("other_liabilities", 524288);
			dictForContainerTypeToOnlineContainerType.put("other_assets", 1048576);			
		}
		if(dictForContainerTypeToOnlineContainerType.containsKey(type)) {
			return dictForContainerTypeToOnlineContainerType.get(type);
		}
		return 0;
	}
	
	public static String getServiceGIDPrefix() {
		return "yodlee";
	}
	
	public static String serviceId() {
		return "rest.yodlee.com";
	}

	private OnlineBankInfo YIContentServiceToOnlineBankInfo(JSONObject response) {
		OnlineBankInfo info = new OnlineBankInfo();
		try {
			info.setServiceId(getServiceId());
			info.setName(response.getString("contentServiceDisplayName"));
			info.setCode(response.getString("contentServiceId"));
			Set<String> countriesCodes = new HashSet<String>();
			
			if(response.has("geographicRegionsServed") && !response.isNull("geographicRegionsServed")) {
				JSONArray geographicRegionsServed = response.getJSONArray("geographicRegionsServed");
				if(geographicRegionsServed.length() > 0) {
					info.setCountryCode(geographicRegionsServed.getJSONObject(0).getString("country"));
					for(int i = 0; i < geographicRegionsServed.length(); ++i) {
						String code = geographicRegionsServed.getJSONObject(i).getString("country");
						countriesCodes.add(code.toLowerCase(Locale.getDefault()));
					}
				}				
			}
			
			if(countriesCodes.isEmpty()) {
				countriesCodes.add(info.getCountryCode().toUpperCase(Locale.getDefault()));
			}
			info.setCountriesCodes(countriesCodes);
			info.setHomeUrl(response.getString("homeUrl"));
			info.setIsBeta(response.getBoolean("isBetaSite"));
			
			if(response.has("containerInfo") && !response.isNull("containerInfo")) {
				JSONObject containerInfo = response.getJSONObject("containerInfo");
				if(containerInfo.has("containerName")) {
					info.setContainerType( YIContainerTypeToOnlineContainerType(containerInfo.getString("containerName")) );
				}
			}
			
			JSONObject extraData = new JSONObject();
			if(response.has("siteId") && !response.isNull("siteId")) {
				extraData.put("siteId", response.getString("siteId"));
			}
			if(response.has("organizationId") && !response.isNull("organizationId")) {
				extraData.put("organizationId", response.getString("organizationId"));
			}
			
			info.setExtraData(extraData);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return info;
	}
	
	private OnlineBankInvestmentHoldingInfo YIHoldingToOnlineBankInvestmentHolding(JSONObject holding) {
		OnlineBankInvestmentHoldingInfo holdingInfo = new OnlineBankInvestmentHoldingInfo();
		try {
			if(holding.has("symbol")) {
				holdingInfo.setSymbol(holding.getString("symbol"));
				if((holdingInfo.getSymbol() == null || holdingInfo.getSymbol().isEmpty()) && holding.has("description")) {
					holdingInfo.setSymbol(holding.getString("description"));
				}
			}
			holdingInfo.setDesc(holding.getString("description"));
			if(holding.has("holdingType")) {
				holdingInfo.setHoldingType(holding.getString("holdingType"));
				if(holdingInfo.getHoldingType() != null && holdingInfo.getHoldingType().equalsIgnoreCase("unknown")) {
					holdingInfo.setHoldingType(null);
				}
			}
			holdingInfo.setAssetClass(holding.getString("assetClass"));
			if(holdingInfo.getAssetClass() != null && holdingInfo.getAssetClass().equalsIgnoreCase("unknown")) {
				holdingInfo.setAssetClass(null);
			}
			if(holding.has("cusipNumber")) {
				holdingInfo.setCusip(holding.getString("cusipNumber"));
				if(holdingInfo.getCusip() != null && holdingInfo.getCusip().equalsIgnoreCase("unknown")) {
					holdingInfo.setCusip(null);
				}
			}
			holdingInfo.setNumberOfShares(holding.getDouble("quantity"));
			
			JSONObject price = holding.getJSONObject("price");
			if(price.has("amount")) {
				holdingInfo.setPricePerShare(price.getDouble("amount"));
			}
			if(price.has("currencyCode")) {
				holdingInfo.setPricePerShareCurrency(price.getString("currencyCode"));
			}
			
			if((holdingInfo.getPricePerShare() == null || holdingInfo.getPricePerShare() == 0.0d) && holding.has("value") && holding.getJSONObject("value").has("amount")) {
				double value = holding.getJSONObject("value").getDouble("amount");
				if(holdingInfo.getNumberOfShares() != null && holdingInfo.getNumberOfShares() != 0.0d) {
					holdingInfo.setPricePerShare(value / holdingInfo.getNumberOfShares());
				}
				else {
					holdingInfo.setPricePerShare(0.0d);
				}
			}
			
			if(holdingInfo.getPricePerShare() == null) {
				holdingInfo.setPricePerShare(0.0d);
			}
			
			if(holdingInfo.getPricePerShareCurrency() != null && holdingInfo.getPricePerShareCurrency().length() <= 0) {
				if(holding.has("value") && holding.getJSONObject("value").has("currencyCode")) {
					holdingInfo.setPricePerShareCurrency(holding.getJSONObject("value").getString("currencyCode"));
				}
			}
			
			if(holding.has("costBasis") && !holding.isNull("costBasis")) {
				JSONObject costBasis = holding.getJSONObject("costBasis");
				if(costBasis.has("amount") && !costBasis.isNull("amount")) {
					holdingInfo.setCostBasis(costBasis.getDouble("amount"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return holdingInfo;
	}
	
	private OnlineBankUserInfo YIItemSummaryToOnlineBankUserInfo(JSONObject itemSummary) {
		OnlineBankUserInfo info = new OnlineBankUserInfo();
		try {
			YIRefreshInfo refreshInfo = YIRefreshInfo.refreshInfoFromYIResponseDict(itemSummary.getJSONObject("refreshInfo"));
			info.setUserId(itemSummary.getString("itemId"));
			boolean disabled = itemSummary.getBoolean("isDisabled");
			if(disabled) {
				info.setStatus(2);
			}
			else if(refreshInfo.getUserActionRequiredCode().intValue() == 402) {
				info.setStatus(1);
			}
			else {
				info.setStatus(0);
			}
			info.setAutomaticFetching(true);
			if(refreshInfo.getUserActionRequiredCode() != null) {
				info.setInteractiveFetching(refreshInfo.getUserActionRequiredCode().intValue() != 0);
			}
			if(refreshInfo.getLastDataUpdateAttemptStatus() != null) {
				info.setAllDataFetched(refreshInfo.getLastDataUpdateAttemptStatus().equals("SUCCESS"));
			}
			info.setRecentDataFetched(info.isAllDataFetched());
			info.setPartialDataFetched(false);
			info.setLastSuccessRefreshDate(refreshInfo.getLastSuccessfulDataUpdate());
			info.setNextPossibleRefreshDate(new Date(new Date().getTime() + getBankUserDataRefreshTimeout()));
			info.setLastRefreshAttemptDate(refreshInfo.getLastDataUpdateAttemptDate());
			info.setLastRefreshAttemptError(YIStatusCodeToError(refreshInfo.getStatusCode()));
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return info;
	}
	
	private NSError YIStatusCodeToError(Integer statusCode) {
		if(statusCode == null || statusCode == YIConstants.YIErrorCodeEnum.YIErrorCodeNotError) {
			return null;
		}
		
		String errorDescription = YIConstants.YIErrorCodeToErrorDescription(statusCode);
		if(errorDescription == null) {
			errorDescription = "";
		}
		NSError error = new NSError("YIServerErrorDomain", statusCode);
		error.localizedDescription = errorDescription;
		return error;
	}
	
	private FDITransaction YITransactionToFDITransaction(JSONObject tr) {
		FDITransaction fdiTr = new FDITransaction();
		try {
			fdiTr.setID(tr.getJSONObject("viewKey").getString("transactionId"));
			
			if(tr.has("description") && (!tr.isNull("description") && tr.getJSONObject("description").has("description"))) {
				JSONObject description = tr.getJSONObject("description");
				fdiTr.setDesc(description.getString("description"));
				if(description.has("merchantName")) {
					fdiTr.setPayeeName(description.getString("merchantName"));
				}
			}
			
			if(tr.has("postDate")) {
				Date postDateTime = YDateUtils.yiDate(tr.getString("postDate"));
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				calendar.setTime(postDateTime);
				fdiTr.setDate(DateHelper.dateWithYear(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 12, 0, 0));
			}
			else if(tr.has("transactionDate")) {
				Date transactionDate = YDateUtils.yiDate(tr.getString("transactionDate"));
				fdiTr.setDate(transactionDate);
			}
			else {
				fdiTr.setDate(new Date());
			}
			
			JSONObject amount = tr.getJSONObject("amount");
			fdiTr.setAmount(amount.getDouble("amount"));
			
			if((tr.has("transactionBaseTypeId") && !tr.isNull("transactionBaseTypeId") && tr.getInt("transactionBaseTypeId") == 2) || tr.getString("transactionBaseType").equals("debit")) {
				fdiTr.setAmount(-Math.abs(fdiTr.getAmount()));
			}
			else {
				if(tr.getString("transactionType").equals("debit")) {
					fdiTr.setAmount(-Math.abs(fdiTr.getAmount()));
				}
			}
			
			fdiTr.setOriginalAmount(fdiTr.getAmount());
			
			if(tr.has("checkNumber")) {
				JSONObject checkNumber = tr.getJSONObject("checkNumber");
				if(checkNumber.has("checkNumber")) {
					fdiTr.setCheckbookNumber(checkNumber.getString("checkNumber"));
				}
			}
			
			if(tr.has("memo")) {
				JSONObject memo = tr.getJSONObject("memo");
				if(memo.has("memo")) {
					fdiTr.setMemo(memo.getString("memo"));
				}
			}
			
			if(amount.has("currencyCode") && !amount.isNull("currencyCode")) {
				fdiTr.setOriginalCurrency(amount.getString("currencyCode"));
			}
			
			JSONObject status = tr.getJSONObject("status");
			if(status.getInt("statusId") == 2 ? true : false) {
				// pending
				fdiTr.flags |= 2;
			}
			
			// categories
			fdiTr.categoriesNamesMeaning = 1;
			
			if(tr.has("category") && !tr.isNull("category") && tr.getJSONObject("category").has("categoryName")) {
				ArrayList<String> categoriesNames = new ArrayList<String>();

				JSONObject category = tr.getJSONObject("category");
				if(category.has("categoryName")) {
					categoriesNames.add(category.getString("categoryName"));
				}
				
				fdiTr.setCategoriesNames(categoriesNames);
				ArrayList<Object> categoriesMoney = new ArrayList<Object>();
				categoriesMoney.add(fdiTr.getAmount());
				fdiTr.setCategoriesMoney(categoriesMoney);
			}
			
			if((fdiTr.getDesc() == null || fdiTr.getDesc().length() == 0) && (fdiTr.getPayeeName() == null || fdiTr.getPayeeName().length() == 0)) {
				fdiTr.setDesc(ObdeTraManager.sharedManager().LSTR("BTN_NONE"));
			}
			
			if(fdiTr.getOriginalCurrency() == null || fdiTr.getOriginalCurrency().length() == 0) {
				fdiTr.setOriginalCurrency("USD");
			}
		
            // Investment related handling
			String fdiTranType = YITransactionToFDITransactionType(tr);
			if(fdiTranType != null && (fdiTranType.toLowerCase(Locale.getDefault()).equals("buy") || fdiTranType.toLowerCase(Locale.getDefault()).equals("sell"))) {
				fdiTr.investmentTransactionType = fdiTranType;
				
				if(tr.has("quantity")&& tr.get("quantity") instanceof Double) {
					fdiTr.investmentNumberOfShares = tr.getDouble("quantity");
				}

                if(fdiTranType.toLowerCase(Locale.getDefault()).equals("sell")){
                    if(fdiTr.investmentNumberOfShares != null){
                        fdiTr.investmentNumberOfShares = -fdiTr.investmentNumberOfShares;
                    }
                }

				fdiTr.investmentPricePerShare = tr.getJSONObject("price").getDouble("amount");
				
				if(tr.has("commission") && tr.get("commission") instanceof Double && Math.abs(tr.getDouble("commission")) > 0.00001) {
					fdiTr.investmentCommission = tr.getDouble("commission");
				}
				else {
					if(fdiTr.investmentNumberOfShares != null && fdiTr.investmentPricePerShare > 0.0d) {
						fdiTr.investmentCommission = Math.abs(fdiTr.getAmount()) - Math.abs(fdiTr.investmentNumberOfShares * fdiTr.investmentPricePerShare);
						if(fdiTranType.equalsIgnoreCase("sell")) {
							fdiTr.investmentCommission = -fdiTr.investmentCommission;
						}
					}
					if(fdiTr.investmentCommission < 0.0d) {
						fdiTr.investmentCommission = 0.0d;
					}
				}
			}
			
			if(tr.has("investmentTransactionView")) {
				JSONObject investmentTransactionView = tr.getJSONObject("investmentTransactionView");
				if(investmentTransactionView.has("symbol")) {
					fdiTr.investmentTransactionSymbol = investmentTransactionView.getString("symbol");
				}
			}
			
			boolean investmentValid = true;
			if(fdiTr.investmentTransactionType != null && (fdiTr.investmentTransactionType.equalsIgnoreCase("buy") || fdiTr.investmentTransactionType.equalsIgnoreCase("sell"))) {
				if(fdiTr.investmentTransactionSymbol == null || fdiTr.investmentTransactionSymbol.isEmpty()) {
					investmentValid = false;
				}
				else if(fdiTr.investmentNumberOfShares == null || fdiTr.investmentNumberOfShares <= 0.0d) {
					investmentValid = false;
				}
				else if(fdiTr.investmentPricePerShare <= 0.0d) {
					investmentValid = false;
				}
			}
			
			if(!investmentValid) {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			return null;
		}
		return fdiTr;
	}
	
	private String YITransactionToFDITransactionType(JSONObject tr) {
		initBuySellTypesIfNecessary();
		try {
            String transactionType = tr.getString("transactionType").toLowerCase(Locale.getDefault());
            if(buyTypes.contains(transactionType)) {
                return "buy";
            }
            else if(sellTypes.contains(transactionType)) {
                return "sell";
            }
            else if(buyOrSellTypes.contains(transactionType) && tr.has("quantity")) {
                return tr.getDouble("quantity") > 0.0d ? "buy" : "sell";
            }
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return null;
	}
	
	private void initBuySellTypesIfNecessary() {
		if(buyTypes == null || sellTypes == null || buyOrSellTypes == null) {
			buyTypes = Arrays.asList("buy", "dividendreinvestment", "interestreinvestment", "reinvestlongtermcapitalgains", "reinvestshorttermcapitalgains", "sharesin", "transfersharesin", "buytocover", "capitalgainsreinvested", "buytoclose", "buytoopen", "mmfrein", "stockoptionexercise", "dvp");
			sellTypes = Arrays.asList("fractionalshareliquidation", "selltoclose", "selltoopen", "rvp", "shortsell", "bondcall", "bondmatures", "mmfliq", "sell", "sharesout", "transfersharesout");
			buyOrSellTypes = Arrays.asList("exerciseoption");
		}
	}
	
	private void acceptTransactionsListFetchForAccount(Account accnt, ArrayList<FDITransaction> importedTransactions) {
		Date lastestTransactionDate = null;
		for(FDITransaction transaction : importedTransactions) {
			if(lastestTransactionDate == null || DateHelper.isDateLaterThanDate(transaction.getDate(), lastestTransactionDate)) {
				lastestTransactionDate = transaction.getDate();
			}
		}
		
		if(lastestTransactionDate == null) {
			return;
		}
		
		OnlineBankAccount bankAccnt = accnt.getOnlineBankAccount();
		
		JSONObject fetchInfo = null;
		if(bankAccnt != null) {
			try {
				if(bankAccnt.getOnlineDataFetchInfo() != null) {
					fetchInfo = new JSONObject(bankAccnt.getOnlineDataFetchInfo());
				}
			} catch (Exception e) {
				Log.e(TAG, "acceptTransactionsListFetchForAccount, Exception: " + e.getMessage());
			}
		}
		
		Date currentDate = new Date();
		if(lastestTransactionDate.getTime() > currentDate.getTime()) {
			lastestTransactionDate = currentDate;
		}
		
		try {
			if(fetchInfo == null) {
				fetchInfo = new JSONObject();
			}
			fetchInfo.put(kFetchInfoKeyLastestTransactionPostDate1970, lastestTransactionDate.getTime() / 1000);
			bankAccnt.setOnlineDataFetchInfo(fetchInfo.toString());
			ObdeTraManager.sharedManager().updateEntity(bankAccnt);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
	}
	
	private int bankUserDataRefreshTimeout() {
		return 68400000;
	}

	private YIToken consTokenWithConsLogin(String consLogin, String consPassword) {
		if(consLogin == null || consLogin.length() <= 0 || consPassword == null || consPassword.length() <= 0) {
			return null;
		}
		
		String key = String.format("%s-%s", consLogin, consPassword);
		
		if(sConsSessionTokensDict.containsKey(key)) {
			return sConsSessionTokensDict.get(key);
		}
		
		return null;
	}
	
	private void fetchAllBanksDataProviders(final OnlineBankServiceDelegate delegate) {
		refreshSessionIfNeeded(false, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				// get all content services
				YIAPIRequestManager.getInstance().getContentServicesWithContainerType("bank", yiSession.getCobSessionToken().getToken(), new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseContentServicesWithContainerTypeBank) {
						
						// doing same with credits
						YIAPIRequestManager.getInstance().getContentServicesWithContainerType("credits", yiSession.getCobSessionToken().getToken(), new YIAPIRequestManager.FetchListener() {
							
							@Override
							public void onSuccess(Object responseContentServicesWithContainerTypeCredit) {
								
								// doing same with stocks
								YIAPIRequestManager.getInstance().getContentServicesWithContainerType("stocks", yiSession.getCobSessionToken().getToken(), new YIAPIRequestManager.FetchListener() {
									
									@Override
									public void onSuccess(Object responseContentServicesWithContainerTypeStock) {
										try {
											JSONArray contentServicesBanks = (JSONArray) responseContentServicesWithContainerTypeBank;
											JSONArray contentServicesCredit = (JSONArray) responseContentServicesWithContainerTypeCredit;
											JSONArray contentServicesStock = (JSONArray) responseContentServicesWithContainerTypeStock;
											final JSONArray aProviders = new JSONArray();
											
											if(contentServicesBanks.length() > 0) {
												int offset = 0;
												for(int i = 0; i < contentServicesBanks.length(); ++i) {
													aProviders.put(i, contentServicesBanks.getJSONObject(i));
												}
												
												offset = contentServicesBanks.length();
												for(int i = offset; i < offset + contentServicesCredit.length(); ++i) {
													aProviders.put(i, contentServicesCredit.get(i - offset));
												}
												
												offset += contentServicesCredit.length();
												for(int i = offset; i < offset + contentServicesStock.length(); ++i) {
													aProviders.put(i, contentServicesStock.get(i - offset));
												}
											}
											Log.e(TAG, String.format("YI: fetch all banks info successed. %d banks fetched", aProviders.length()));
											// offload processing providers into thread
											new AsyncTask<Void, Void, Void>() {
												private ArrayList<OnlineBankInfo> odpArray = new ArrayList<OnlineBankInfo>();
												private ArrayList<OnlineBankInfo> odpNonPSD2Array = new ArrayList<OnlineBankInfo>();
												private HashMap<String, Object> dictError = null;
												
												@Override
												protected Void doInBackground(Void... params) {
													try {
														Date startDate = new Date();
														
														for(int i = 0; i < aProviders.length(); ++i) {
															JSONObject contentServiceDict = aProviders.getJSONObject(i);														
															OnlineBankInfo odp = YIContentServiceToOnlineBankInfo(contentServiceDict);
															odpArray.add(odp);
														}
														
                                                        odpNonPSD2Array = removeOnlineBanksFromEuropeanEconomicArea(odpArray);
														
														Log.e(TAG, "time: " + ((new Date().getTime() - startDate.getTime())) + "; providers: " + aProviders.length());
													} catch (Exception e) {
														Log.e(TAG, "Exception: " + e.getMessage(), e);
														dictError = new HashMap<String, Object>();
														dictError.put("method0", "getContentServicesWithContainerType");
														dictError.put("method1", "onSuccess");
														dictError.put("reason", "Exception");
														dictError.put("exception", e);
													}
													return null;
												}
												
												@Override
												protected void onPostExecute(Void result) {
													super.onPostExecute(result);
													
													if(dictError == null) {
														delegate.completeBlock(-1, odpNonPSD2Array);
													}
													else {
														delegate.completeBlockError(-1, new YIError("getContentServicesWithContainerType, credits", -1, dictError));
													}
												}
											}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										} catch (Exception e) {
											Log.e(TAG, "Exception: " + e.getMessage(), e);
											HashMap<String, Object> dictError = new HashMap<String, Object>();
											dictError.put("method0", "getContentServicesWithContainerType");
											dictError.put("method1", "onSuccess");
											dictError.put("reason", "Exception");
											dictError.put("exception", e);
											delegate.completeBlockError(-1, new YIError("getContentServicesWithContainerType, credits", -1, dictError));
										}
									}
									
									@Override
									public void onFailure(YIError error) {
										delegate.completeBlockError(-1, error);
									}
								});
							}
							
							@Override
							public void onFailure(YIError error) {
								delegate.completeBlockError(-1, error);
							}
						});
					}
					
					@Override
					public void onFailure(YIError error) {
						delegate.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				Log.e(TAG, "YI: fetch all banks info failed. " + error);
				delegate.completeBlockError(-1, error);
			}
		});
	}
	
	private void fetchBanksDataProvidersUpdatedAfterDate(final Date date, final OnlineBankServiceDelegate delegate) {
		Log.e(TAG, "YI: start fetching all banks info...");
		fetchAllBanksDataProviders(delegate);
	}
	
	private void getMFARequestLoop(final String itemId, final String cobSessionToken, final String consSessionToken, final OnlineBankServiceDelegate localErrorBlockParam, final OnlineBankServiceDelegate delegate) {
		yiManager().getMFAResponse(itemId, cobSessionToken, consSessionToken, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				YIMFAResponse mfaResponse = (YIMFAResponse) responseObject;
				
				if(mfaResponse.getErrorCode() == -1) {
					if(mfaResponse.getIsMessageAvailable()) {
						Map<String, Object> userInfo = new HashMap<String, Object>();
						userInfo.put("itemId", itemId);
						userInfo.put("mfaResponse", mfaResponse);
						
						delegate.completeBlock(-1, userInfo);
					}
					else {
						getMFARequestLoop(itemId, cobSessionToken, consSessionToken, localErrorBlockParam, delegate);
					}
				}
				else if(mfaResponse.getErrorCode() == 0) {
					waitItemRefreshFinished(itemId, cobSessionToken, consSessionToken, new OnlineBankServiceDelegate() {
						
						@Override
						public void completeBlockError(int requestCode, NSError error) {
							localErrorBlockParam.completeBlockError(requestCode, error);
						}
						
						@Override
						public boolean completeBlock(int requestCode, Object responseObject) {
							delegate.completeBlock(-1, itemId);
							return false;
						}
					});
				}
				else {
					localErrorBlockParam.completeBlockError(-1, new YIError("YIServerErrorDomain", mfaResponse.getErrorCode()));
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				localErrorBlockParam.completeBlockError(-1, error);
			}
		});
	}
	
	public YIAPIRequestManager yiManager() {
		return YIAPIRequestManager.getInstance();
	}
	
	public static String unusedItemIdForBankCode(String bankCode) {
		if(bankCode == null || bankCode.length() == 0) {
			return null;
		}
		
		HashMap<String, String> itemIdsPerBanks = (HashMap<String, String>) PrefsHelper.getObject(kUnusedItemsIdsStorageKey, HashMap.class);
		if(itemIdsPerBanks != null && itemIdsPerBanks.containsKey(bankCode)) {
			return itemIdsPerBanks.get(bankCode);
		}
		
		return null;
	}
	
	public static void removeUnusedItemIdForBankCode(String bankCode) {
		if(bankCode == null)
			return;
		
		HashMap<String, String> itemIdsPerBanks = (HashMap<String, String>) PrefsHelper.getObject(kUnusedItemsIdsStorageKey, HashMap.class);
		if(itemIdsPerBanks != null) {
			String itemId = itemIdsPerBanks.get(bankCode);
			itemIdsPerBanks.remove(bankCode);
			PrefsHelper.putObject(kUnusedItemsIdsStorageKey, itemIdsPerBanks);
			Log.e(TAG, String.format(Locale.getDefault(), "YI: remove unused itemId %s for bank %s", itemId, bankCode));
		}
	}
	
	public static void setUnusedItemId(String itemId, String bankCode) {
		if(itemId == null || itemId.length() == 0 || bankCode == null || bankCode.length() == 0) {
			return;
		}
		
		HashMap<String, String> itemIdsPerBanks = (HashMap<String, String>) PrefsHelper.getObject(kUnusedItemsIdsStorageKey, HashMap.class);
		if(itemIdsPerBanks == null) {
			itemIdsPerBanks = new HashMap<String, String>();
		}
		itemIdsPerBanks.put(bankCode, itemId);
		Log.e(TAG, String.format(Locale.getDefault(), "YI: set unused itemId %s for bank %s", itemId, bankCode));
		PrefsHelper.putObject(kUnusedItemsIdsStorageKey, itemIdsPerBanks);
	}
	
	private void requestAnHandleMFA_submitLoginFormToAddContentBankId(final String itemId, final String cobSession, final String consSession, final OnlineBankServiceDelegate delegate, final OnlineBankServiceDelegate localCompleteBlock) {
		yiManager().getMFAResponse(itemId, cobSession, consSession, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				YIMFAResponse mfaResponse = (YIMFAResponse) responseObject;
				if(mfaResponse.getErrorCode() == -1) {
					if(mfaResponse.getIsMessageAvailable()) {
						if(delegate != null) {
							Map<String, Object> successInfo = new HashMap<String, Object>();
							successInfo.put("itemId", itemId);
							successInfo.put("mfaResponse", mfaResponse);
							delegate.completeBlock(-1, successInfo);
						}
					}
					else {
						requestAnHandleMFA_submitLoginFormToAddContentBankId(itemId, cobSession, consSession, delegate, localCompleteBlock);
					}
				}
				else if(mfaResponse.getErrorCode() == 0) {
					waitItemRefreshFinished(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new OnlineBankServiceDelegate() {
						
						@Override
						public void completeBlockError(int requestCode, NSError error) {
							if(localCompleteBlock != null)
								localCompleteBlock.completeBlockError(-1, error);
						}
						
						@Override
						public boolean completeBlock(int requestCode, Object responseObject) {
							if(delegate != null)
								delegate.completeBlock(-1, itemId);
							return false;
						}
					});
				}
				else {
					if(localCompleteBlock != null) {
						HashMap<String, Object> errorInfo = new HashMap<String, Object>();
						errorInfo.put("itemId", itemId);
						localCompleteBlock.completeBlockError(-1, new YIError("YIServerErrorDomain", mfaResponse.getErrorCode(), errorInfo));
					}
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				if(localCompleteBlock != null) {
					HashMap<String, Object> errorInfo = new HashMap<String, Object>();
					errorInfo.put("itemId", itemId);
					error.dict = errorInfo;
					localCompleteBlock.completeBlockError(-1, error);
				}
			}
		});
	}
	
	private ArrayList<OnlineBankInfo> removeOnlineBanksFromEuropeanEconomicArea(List<OnlineBankInfo> odpArray) {
		ArrayList<OnlineBankInfo> odpNonPSD2Array = new ArrayList<OnlineBankInfo>();
		
		for(OnlineBankInfo odp : odpArray) {
			boolean allConvered = true;
			for(String countryCode : odp.getCountriesCodes()) {
				if(!eeaCountries.contains(countryCode.toUpperCase())) {
					allConvered = false;
					break;
				}
			}
			
			// keep banks that serve at least one country outside the EEA
			if(!allConvered) {
				odpNonPSD2Array.add(odp);
			}
		}
		
		return odpNonPSD2Array;
	}
	
	private void requestAndHandleMFA(final String itemId, final String cobSessionToken, final String consSessionToken, final OnlineBankServiceDelegate completeBlockParam, final OnlineBankServiceDelegate errorBlockParam) {
		yiManager().getMFAResponse(itemId, cobSessionToken, consSessionToken, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				final YIMFAResponse mfaResponse = (YIMFAResponse) responseObject;
				
				if(mfaResponse.getErrorCode() == -1) {
					if(mfaResponse.getIsMessageAvailable()) {
						completeBlockParam.completeBlockError(-1, new NSError("YILocalErrorDomain", 0));
					}
					else {
						requestAndHandleMFA(itemId, cobSessionToken, consSessionToken, completeBlockParam, errorBlockParam);
					}
				}
				else if(mfaResponse.getErrorCode() == 0) {
					final HashMap<String, Object> userInfo = new HashMap<String, Object>();
					userInfo.put("itemId", itemId);
					
					waitItemRefreshFinished(itemId, cobSessionToken, consSessionToken, new OnlineBankServiceDelegate() {
						
						@Override
						public boolean completeBlock(int requestCode, Object responseObject) {
							yiManager().getItemSummaryWithoutItemData(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
								
								@Override
								public void onSuccess(Object responseObject) {
									if(completeBlockParam != null) {
										OnlineBankUserInfo userInfo = YIItemSummaryToOnlineBankUserInfo((JSONObject) responseObject);
										completeBlockParam.completeBlock(-1, userInfo);
									}
								}
								
								@Override
								public void onFailure(YIError error) {
									if(completeBlockParam != null) {
										error.code = 1000;
										completeBlockParam.completeBlockError(-1, error);
									}
								}
							});
							return false;
						}
						
						@Override
						public void completeBlockError(int requestCode, NSError error) {
							error.dict = userInfo;
							errorBlockParam.completeBlockError(requestCode, error);
						}
					});
				}
				else {
					if(isErrorCodeRequareCredentialsUpdate(mfaResponse.getErrorCode())) {
						YIError error = new YIError("YIServerErrorDomain", 5);
						error.localizedDescription = "Bad MFA response.";
						errorBlockParam.completeBlockError(-1, error);
					}
					else {
						errorBlockParam.completeBlockError(-1, new YIError("YIServerErrorDomain", mfaResponse.getErrorCode()));
					}
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				HashMap<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("itemId", itemId);
				error.dict = userInfo;
				errorBlockParam.completeBlockError(-1, error);
			}
		});
	}
	
	public boolean isErrorCodeRequareCredentialsUpdate(int errorCode) {
		List<Integer> requeredCredentials = Arrays.asList(402, 406, 407, 419, 420, 526);
		return requeredCredentials.contains(errorCode);
	}
	
	@Override
	public boolean isErrorCodeCanBeReported(int errorCode) {
		if(ignoredErrors == null) {
			ignoredErrors = Arrays.asList(-1, 0, 402, 416, 523, 407, 414, 425, 424, 426, 427, 429, 428);
		}
		return !ignoredErrors.contains(errorCode);
	}
	
	private void setConsToken(YIToken token, String consLogin, String consPassword) {
		if(consLogin == null || consLogin.length() <= 0 || consPassword == null || consPassword.length() <= 0)
			return;
		
		String key = String.format("%s-%s", consLogin, consPassword);
		sConsSessionTokensDict.put(key, token);
	}
	
	public void waitItemRefreshFinished(final String itemId, final String cobSessionToken, final String consSessionToken, final OnlineBankServiceDelegate delegate) {
		yiManager().isItemRefreshing(itemId, cobSessionToken, consSessionToken, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				boolean isRefreshing = (Boolean) responseObject;
				if(isRefreshing) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							waitItemRefreshFinished(itemId, cobSessionToken, consSessionToken, delegate);
						}
					}, 30 * 1000);
				}
				else {
					yiManager().getRefreshInfo(ArrayHelper.<String>asList(itemId), cobSessionToken, consSessionToken, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							List<YIRefreshInfo> arr = (List<YIRefreshInfo>) responseObject;
							if(arr.size() > 0) {
								YIRefreshInfo refreshInfo = arr.get(0);
								if(refreshInfo.getStatusCode() == 0) {
									if(refreshInfo.getNextUpdateTime() == null) {
										refreshInfo.setNextUpdateTime(new Date(new Date().getTime() + bankUserDataRefreshTimeout()));
									}
									delegate.completeBlock(-1, refreshInfo);
								}
								else {
									delegate.completeBlockError(-1, new YIError("YIServerErrorDomain", arr.get(0).getStatusCode()));
								}
							}
							else {
								delegate.completeBlockError(-1, new YIError("YIServerErrorDomain", 0));
							}
						}
						
						@Override
						public void onFailure(YIError error) {
							delegate.completeBlockError(-1, error);
						}
					});
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				delegate.completeBlockError(-1, error);
			}
		});
	}
	
	public void submitLoginFormToAddContentBankId(final String bankId, final OnlineBankLoginField loginFormsRootField, final OnlineBankServiceDelegate delegate) {
		Log.e(TAG, "YI: submit login to add account item.");
		
		final OnlineBankServiceDelegate localCompleteBlock = new OnlineBankServiceDelegate() {
			
			@Override
			public void completeBlockError(int requestCode, NSError error) {
				error.domain = "Unknown error";
				final HashMap<String, Object> errorDict = error.dict;
				if(errorDict != null && errorDict.containsKey("itemId") && errorDict.get("itemId") != null && (errorDict.get("itemId") instanceof String)) {
					String itemId = (String) errorDict.get("itemId");
					if(itemId.length() > 0) {
						yiManager().stopRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 101, new YIAPIRequestManager.FetchListener() {
							
							@Override
							public void onSuccess(Object responseObject) {
								error.dict = errorDict;
								delegate.completeBlockError(-1, error);
							}
							
							@Override
							public void onFailure(YIError error2) {
								error.dict = errorDict;
								delegate.completeBlockError(-1, error);
							}
						});
					}
					else {
						delegate.completeBlockError(-1, error);
					}
				}
				else {
					delegate.completeBlockError(-1, error);
				}
			}
			
			@Override
			public boolean completeBlock(int requestCode, Object responseObject) {
				return false;
			}
		};
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				final ArrayList<String> consLoginForm = new ArrayList<String>();
				ArrayList<OnlineBankLoginField> loginFormsRootFieldArray = loginFormsRootField.enumerateFieldsUsingBlock();
				for(int i = 0; i < loginFormsRootFieldArray.size(); ++i) {
					consLoginForm.add(loginFormsRootFieldArray.get(i).yodleeSOAPFormFieldRepresentationWithIndex(i));
				}
				
				yiManager().addItemForContentService(bankId, YI_COBRAND_ID, YI_APP_ID, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, consLoginForm, false, false, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						final String itemId = (String) responseObject;
						if(itemId == null || itemId.length() == 0) {
							localCompleteBlock.completeBlockError(-1, new YIError("YIServerErrorDomain", -1));
							return;
						}
						
						yiManager().getContentServiceInfo(bankId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, 0, true, new YIAPIRequestManager.FetchListener() {
							
							@Override
							public void onSuccess(Object contentServiceInfo) {
								boolean contentServiceIsMFA = false;
								if(contentServiceInfo instanceof JSONObject) {
									try {
										final JSONObject contentServiceInfoDict = (JSONObject) contentServiceInfo;
										if(contentServiceInfoDict.has("mfaType")) {
											JSONObject mfaTypeDict = contentServiceInfoDict.getJSONObject("mfaType");
											if(mfaTypeDict.has("typeId")) {
												
												if(mfaTypeDict.getInt("typeId") > 0) {
													contentServiceIsMFA = true;
												}
											}
										}
									} catch (Exception e) {
										Log.e(TAG, "submitLoginFormToAddContentBankId, refreshSessionIfNeeded, addItemForContentService, getContentServiceInfo, Exception");
									}
								}
								
								final boolean finalContentServiceIsMFA = contentServiceIsMFA;
								
								yiManager().getRefreshInfo(ArrayHelper.<String>asList(itemId), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
									
									@Override
									public void onSuccess(Object responseObject) {
										ArrayList<YIRefreshInfo> arr = (ArrayList<YIRefreshInfo>) responseObject;
										
										if(arr.size() == 0) {
											HashMap<String, Object> errorDict = new HashMap<String, Object>();
											errorDict.put("itemId", itemId);
											localCompleteBlock.completeBlockError(-1, new YIError("YIServerErrorDomain", 0, errorDict));
											return;
										}
										
										YIRefreshInfo refreshInfo = arr.get(0);
										boolean isMFA = (finalContentServiceIsMFA || (refreshInfo.getRefreshMode() != null && refreshInfo.getRefreshMode().equals("MFA"))) ? true : false;
										
										yiManager().startRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, isMFA, true, new YIAPIRequestManager.FetchListener() {
											
											@Override
											public void onSuccess(Object responseObject) {
												int status = (Integer) responseObject;
												
												if(status == 6) {
													delegate.completeBlock(-1, itemId);
													return;
												}
												
												if(status == 4 || status == 8) {
													if(isMFA) {
														requestAnHandleMFA_submitLoginFormToAddContentBankId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, delegate, localCompleteBlock);
													}
													else {
														waitItemRefreshFinished(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new OnlineBankServiceDelegate() {
															
															@Override
															public boolean completeBlock(int requestCode, Object responseObject) {
																delegate.completeBlock(-1, itemId);
																return false;
															}
															
															@Override
															public void completeBlockError(int requestCode, NSError error) {
																HashMap<String, Object> errorDict = new HashMap<String, Object>();
																errorDict.put("itemId", itemId);
																error.dict = errorDict;
																localCompleteBlock.completeBlockError(-1, error);
															}
														});
													}
												}
												else {
													HashMap<String, Object> errorDict = new HashMap<String, Object>();
													errorDict.put("itemId", itemId);
													localCompleteBlock.completeBlockError(-1, new YIError("YIServerErrorDomain", 0, errorDict));
												}
											}
											
											@Override
											public void onFailure(YIError error) {
												localCompleteBlock.completeBlockError(-1, error);
											}
										});
									}
									
									@Override
									public void onFailure(YIError error) {
										localCompleteBlock.completeBlockError(-1, error);
									}
								});
							}
							
							@Override
							public void onFailure(YIError error) {
								Log.e(TAG, "getContentServiceInfo, onFailure: " + error);
								localCompleteBlock.completeBlockError(-1, error);
							}
						});
					}
					
					@Override
					public void onFailure(YIError error) {
						localCompleteBlock.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				localCompleteBlock.completeBlockError(-1, error);
			}
		});
	}
	
	public void submitLoginFormToUpdateCredentials(OnlineBankConnectionInfo connectionInfo, final OnlineBankLoginField loginFormsRootField, final OnlineBankServiceDelegate delegate) {
		YIBankConnectionInfo yiConnectionInfo = (YIBankConnectionInfo) connectionInfo;
		final String itemId = yiConnectionInfo.getItemId();
		
		final OnlineBankServiceDelegate localErrorBlock = new OnlineBankServiceDelegate() {
			
			@Override
			public void completeBlockError(int requestCode, NSError yiError) {
				if(itemId != null && itemId.length() > 0) {
					yiManager().stopRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 101, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							delegate.completeBlockError(-1, yiError);
						}
						
						@Override
						public void onFailure(YIError error) {
							delegate.completeBlockError(-1, yiError);
						}
					});
				}
			}
			
			@Override
			public boolean completeBlock(int requestCode, Object responseObject) {
				delegate.completeBlockError(-1, new YIError("submitLoginFormToUpdateCredentials, you shouldn't be here", 0));
				return false;
			}
		};
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				yiManager().getContentServiceInfo(yiConnectionInfo.getBankInfo().getCode(), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, 0, true, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object contentServiceInfo) {
						boolean contentServiceIsMFA = false;
						if(contentServiceInfo instanceof JSONObject) {
							try {
								JSONObject contentServiceInfoDict = (JSONObject) contentServiceInfo;
								if(contentServiceInfoDict.has("mfaType")) {
									JSONObject mfaTypeDict = contentServiceInfoDict.getJSONObject("mfaType");
									if(mfaTypeDict.has("typeId")) {
										
										if(mfaTypeDict.getInt("typeId") > 0) {
											contentServiceIsMFA = true;
										}
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "submitLoginFormToAddContentBankId, refreshSessionIfNeeded, addItemForContentService, getContentServiceInfo, Exception");
							}
						}
						
						final boolean finalContentServiceIsMFA = contentServiceIsMFA;
						
						ArrayList<String> consLoginForm = new ArrayList<String>();
						ArrayList<OnlineBankLoginField> loginFormsRootFieldArray = loginFormsRootField.enumerateFieldsUsingBlock();
						for(int i = 0; i < loginFormsRootFieldArray.size(); ++i) {
							OnlineBankLoginField loginFormField = loginFormsRootFieldArray.get(i);
							consLoginForm.add(loginFormField.yodleeSOAPFormFieldRepresentationWithIndex(i));
						}
						
						yiManager().updateCredentialsForItem(itemId, YI_COBRAND_ID, YI_APP_ID, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, consLoginForm, false, new YIAPIRequestManager.FetchListener() {
							
							@Override
							public void onSuccess(Object updateResponse) {
								yiManager().getRefreshInfo(ArrayHelper.<String>asList(itemId), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
									
									@Override
									public void onSuccess(Object responseObject) {
										ArrayList<YIRefreshInfo> arr = (ArrayList<YIRefreshInfo>) responseObject;
										if(arr == null || arr.size() == 0) {
											localErrorBlock.completeBlockError(-1, new YIError("YIServerErrorDomain", 0));
											return;
										}
										
										YIRefreshInfo refreshInfo = arr.get(0);
										boolean isMFA = (finalContentServiceIsMFA || (refreshInfo.getRefreshMode() != null && refreshInfo.getRefreshMode().equals("MFA"))) ? true : false;
										
										yiManager().startRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, isMFA, true, new YIAPIRequestManager.FetchListener() {
											
											@Override
											public void onSuccess(Object responseObject) {
												int status = (Integer) responseObject;
												if(status == 6) {
													delegate.completeBlock(-1, itemId);
													return;
												}
												
												if(status == 4 || status == 8) {
													if(isMFA) {
														requestAnHandleMFA_submitLoginFormToAddContentBankId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, delegate, localErrorBlock);
													}
													else {
														waitItemRefreshFinished(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new OnlineBankServiceDelegate() {
															
															@Override
															public boolean completeBlock(int requestCode, Object responseObject) {
																delegate.completeBlock(-1, itemId);
																return false;
															}
															
															@Override
															public void completeBlockError(int requestCode, NSError error) {
																localErrorBlock.completeBlockError(requestCode, error);
															}
														});
													}
												}
												else {
													localErrorBlock.completeBlockError(-1, new YIError("YIServerErrorDomain", -1));
												}
											}
											
											@Override
											public void onFailure(YIError error) {
												localErrorBlock.completeBlockError(-1, error);
											}
										});
									}
									
									@Override
									public void onFailure(YIError error) {
										localErrorBlock.completeBlockError(-1, error);
									}
								});
							}
							
							@Override
							public void onFailure(YIError error) {
								localErrorBlock.completeBlockError(-1, error);
							}
						});
					}
					
					@Override
					public void onFailure(YIError error) {
						localErrorBlock.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				localErrorBlock.completeBlockError(-1, error);
			}
		});
	}
	
	public void submitMFAFormToAddContentBankId(final String itemId, final OnlineBankLoginField MFAForm, final OnlineBankServiceDelegate delegate) {
		final OnlineBankServiceDelegate localErrorBlock = new OnlineBankServiceDelegate() {
			
			@Override
			public void completeBlockError(int requestCode, NSError yiError) {
				if(itemId != null && itemId.length() > 0) {
					yiManager().stopRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 101, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							delegate.completeBlockError(-1, yiError);
						}
						
						@Override
						public void onFailure(YIError error) {
							delegate.completeBlockError(-1, yiError);
						}
					});
				}
			}
			
			@Override
			public boolean completeBlock(int requestCode, Object responseObject) {
				delegate.completeBlockError(-1, new YIError("you shouldn't be here", 0));
				return false;
			}
		};
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object onlineBankUserInfo) {
				JSONObject mfaAnswerJSON = new JSONObject();
				ArrayList<OnlineBankLoginField> enumeratedFields = MFAForm.enumerateFieldsUsingBlock();
				try {
					int i = 0;
					for(OnlineBankLoginField field : enumeratedFields) {
						JSONObject fieldJSON = field.yodleeMFAFormFieldRepresentationWithIndex(i);
						++i;
						for(Iterator<String> iter = fieldJSON.keys(); iter.hasNext();) {
							String key = iter.next();
							mfaAnswerJSON.put(key, fieldJSON.get(key));
						}
					}
					
					yiManager().putMFARequest(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, mfaAnswerJSON, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							getMFARequestLoop(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, localErrorBlock, delegate);
						}
						
						@Override
						public void onFailure(YIError error) {
							localErrorBlock.completeBlockError(-1, error);
						}
					});
				} catch (Exception e) {
					localErrorBlock.completeBlockError(-1, new YIError("submitMFAFormToAddContentBankId", 104));
					Log.e(TAG, "Exception: " + e.getMessage(), e);
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				localErrorBlock.completeBlockError(-1, error);
			}
		});
	}
	
	public YISession getYiSession() {
		return yiSession;
	}
	
	public void setYiSession(YISession yiSession) {
		this.yiSession = yiSession;
	}
	
	public void refreshSessionIfNeeded(boolean forConsSessionAlso, final YIAPIRequestManager.FetchListener completeBlock) {
		yiManager();
		
		final YIAPIRequestManager.FetchListener localCompleteBlockCob = new YIAPIRequestManager.FetchListener() {			
			public void onComplete(Boolean failed, YIError error, Object responseObject) {
				for (YIAPIRequestManager.FetchListener tempBlock : refreshCobLocalCompleteBlocks) {
					if(failed) {
						tempBlock.onFailure(error);
					} else {
						tempBlock.onSuccess(responseObject);
					}
				}
				Log.d(TAG, "Clear refreshCobLocalCompleteBlocks.");
				refreshCobLocalCompleteBlocks.clear();
			}

			@Override
			public void onSuccess(Object responseObject) {
				onComplete(false, null, responseObject);
			}

			@Override
			public void onFailure(YIError error) {
				onComplete(true, error, null);
			}
			
		};
		
		final YIAPIRequestManager.FetchListener localCompleteBlockCons = new YIAPIRequestManager.FetchListener() {			
			public void onComplete(Boolean failed, YIError error, Object responseObject) {
				String key = String.format("%s-%s", yiSession.getConsLogin(), yiSession.getConsPassword());
				ArrayList<YIAPIRequestManager.FetchListener> consRefreshBlocks = null;
				if(refreshConsLocalCompleteBlocks.containsKey(key)) {
					consRefreshBlocks = refreshConsLocalCompleteBlocks.get(key);
				}
				if(consRefreshBlocks != null) {					
					for (YIAPIRequestManager.FetchListener tempBlock : consRefreshBlocks) {
						if(failed) {
							tempBlock.onFailure(error);
						} else {
							tempBlock.onSuccess(responseObject);
						}
					}
					Log.d(TAG, "Clear consRefreshBlocks.");
					consRefreshBlocks.clear();
				}
			}

			@Override
			public void onSuccess(Object responseObject) {
				onComplete(false, null, responseObject);
			}

			@Override
			public void onFailure(YIError error) {
				onComplete(true, error, null);
			}
			
		};
		
		final YIAPIRequestManager.FetchListener wrappedListener = new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				if(completeBlock != null) {
					completeBlock.onSuccess(responseObject);
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				if(completeBlock != null) {
					// we recognize is it a invalid credential situation or not
					
					boolean isInvalidCredentialsError = false;
					// first way
					if(error.getErrorDetail() != null && error.getErrorDetail().equals("Invalid User Credentials")) {
						isInvalidCredentialsError = true;
					}
					
					// second way
					if(!isInvalidCredentialsError) {
						try {
							JSONObject jsonObject = new JSONObject(error.getErrorDetail());
							if(jsonObject.has("errorDetail")) {
								if(jsonObject.getString("errorDetail").equals("Invalid User Credentials")) {
									isInvalidCredentialsError = true;
								}
							}
						} catch (Exception e) {}
					}
					
					if(isInvalidCredentialsError) {
						YIError newError = new YIError(error.domain, OnlineBankErrorCodeInvalidUserCredentials);
						
						newError.setErrorDetail(error.getErrorDetail());
						newError.setRequestParams(error.getRequestParams());
						newError.setResponse(error.getResponse());
						newError.setResponseStatus(error.getResponseStatus());
						HashMap<String, Object> dict = new HashMap<String, Object>();
						Set<String> keyset = error.getResponse().keySet();
						for(String key : keyset) {
							dict.put(key, error.getResponse().get(key));
						}
						newError.dict = dict;
						
						completeBlock.onFailure(newError);
					}
					else {
						completeBlock.onFailure(error);
					}
				}
			}
		};
		
		if(yiSession == null) {
			yiSession = new YISession();
		}
		
		yiSession.setCobName(YI_COBRAND_USERNAME);
		yiSession.setCobPassword(YI_COBRAND_PASSWORD);
		
		yiSession.setCobSessionToken(sCobSessionToken);
		
		if(yiSession != null && yiSession.getCobSessionToken() != null && !yiSession.getCobSessionToken().isExpired()) {
			yiSession.setConsSessionToken(consTokenWithConsLogin(yiSession.getConsLogin(), yiSession.getConsPassword()));
			
			String key = String.format("%s-%s", yiSession.getConsLogin(), yiSession.getConsPassword());
			ArrayList<YIAPIRequestManager.FetchListener> consRefreshBlocks = null;
			if(refreshConsLocalCompleteBlocks.containsKey(key)) {
				consRefreshBlocks = refreshConsLocalCompleteBlocks.get(key);
			}
			if(consRefreshBlocks == null) {
				consRefreshBlocks = new ArrayList<YIAPIRequestManager.FetchListener>();
				refreshConsLocalCompleteBlocks.put(key, consRefreshBlocks);
			}
			consRefreshBlocks.add(wrappedListener);	
			
			if(forConsSessionAlso) {
				if(yiSession == null || yiSession.getConsSessionToken() == null || yiSession.getConsSessionToken().getToken() == null || yiSession.getConsSessionToken().getToken().length() <= 0 || yiSession.getConsSessionToken().isExpired()) {
					if(consRefreshBlocks.size() > 1) {
						Log.d(TAG, String.format("consLogin: already in progress(%d) for %s. Skip current consLogin: call and wait initial call to finish.", consRefreshBlocks.size(), yiSession.getConsLogin()));
						return;
					}
					
					YIAPIRequestManager.getInstance().consLogin(yiSession.getConsLogin(), yiSession.getConsPassword(), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object response) {
							try {
								JSONObject dict = new JSONObject((String) response);
								YIToken consToken = new YIToken();
								consToken.setToken(dict.getJSONObject("userContext").getJSONObject("conversationCredentials").getString("sessionToken"));
								consToken.setExpireDate(DateHelper.dateByAddingTimeInterval(new Date(), YI_CONS_SESSION_EXPIRE_SEC));
								setConsToken(consToken, yiSession.getConsLogin(), yiSession.getConsPassword());
								yiSession.setConsSessionToken(consToken);
								
								localCompleteBlockCons.onSuccess(null);
							} catch (Exception e) {
								Log.e(TAG, "refreshSessionIfNeeded, consLogin, Exception: " + e.getMessage() + "\nresponse: " + response, e);
								localCompleteBlockCons.onFailure(new YIError("YILocalErrorDomain", 0));
							}
						}
						
						@Override
						public void onFailure(YIError error) {
							localCompleteBlockCons.onFailure(error);
						}
					});
					return;
				}
			}
			
			localCompleteBlockCons.onSuccess(null);
		}
		else {
			// cobLogin
			refreshCobLocalCompleteBlocks.add(wrappedListener);
			if(refreshCobLocalCompleteBlocks.size() > 1) {
				Log.d(TAG, String.format("cobLogin: already in progress(%d). Skip current cobLogin: call and wait initial call to finish.", refreshCobLocalCompleteBlocks.size()));
			}
			else {
				yiManager().cobLogin(YI_COBRAND_USERNAME, YI_COBRAND_PASSWORD, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object response) {
						if(yiSession == null) {
							yiSession = new YISession();
						}
						yiSession.setCobName(YI_COBRAND_USERNAME);
						try {
							JSONObject dict = new JSONObject((String) response);
							sCobSessionToken = yiSession.getCobSessionToken();
							if(sCobSessionToken == null) {
								sCobSessionToken = new YIToken();
							}
							sCobSessionToken.setToken(dict.getJSONObject("cobrandConversationCredentials").getString("sessionToken"));
							sCobSessionToken.setExpireDate(DateHelper.dateByAddingTimeInterval(new Date(), YI_COB_SESSION_EXPIRE_SEC));
							yiSession.setCobSessionToken(sCobSessionToken);
							
							yiSession.setConsSessionToken(consTokenWithConsLogin(yiSession.getConsLogin(), yiSession.getConsPassword()));
							
							if(forConsSessionAlso) {
								if(yiSession == null || yiSession.getConsSessionToken() == null || yiSession.getConsSessionToken().isExpired()) {
									
									YIAPIRequestManager.getInstance().consLogin(yiSession.getConsLogin(), yiSession.getConsPassword(), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
										
										@Override
										public void onSuccess(Object response) {
											try {
												JSONObject dict = new JSONObject((String) response);
												if(dict.has("Error")) {
													localCompleteBlockCob.onFailure(new YIError("YILocalErrorDomain", 0));
													return;
												}
												YIToken consToken = new YIToken();
												consToken.setToken(dict.getJSONObject("userContext").getJSONObject("conversationCredentials").getString("sessionToken"));
												consToken.setExpireDate(DateHelper.dateByAddingTimeInterval(new Date(), YI_CONS_SESSION_EXPIRE_SEC));
												setConsToken(consToken, yiSession.getConsLogin(), yiSession.getConsPassword());
												yiSession.setConsSessionToken(consToken);
												
												localCompleteBlockCob.onSuccess(null);
											} catch (Exception e) {
												Log.e(TAG, "refreshSessionIfNeeded, cobLogin, consLogin, Exception: " + e.getMessage(), e);
												localCompleteBlockCob.onFailure(new YIError("YILocalErrorDomain", 0));
											}
										}
										
										@Override
										public void onFailure(YIError error) {
											localCompleteBlockCob.onFailure(error);
										}
									});
								}
								else {
									if(localCompleteBlockCob != null) {
										localCompleteBlockCob.onSuccess(null);
									}
								}
							}
							else {
								localCompleteBlockCob.onSuccess(response);
							}
						} catch (Exception e) {
							Log.e(TAG, "refreshSessionIfNeeded, cobLogin Exception: " + e.getMessage(), e);
							localCompleteBlockCob.onFailure(new YIError("YILocalErrorDomain", 0));
						}
					}
					
					@Override
					public void onFailure(YIError error) {
						localCompleteBlockCob.onFailure(error);
					}
				});	
			}
		}
	}

	@Override
	protected String serviceBanksLastUpdateDatePreffsName() {
		return "YI_BANKS_LAST_UPDATE_DATE";
	}
	
	@Override
	public String serviceGIDPrefix() {
		return getServiceGIDPrefix();
	}

	@Override
	protected String serviceTransactionsCategoriesMappingsFilename() {
		return "YICategories.plist";
	}

	@Override
	public void fetchNewTransactionsForAccount(final Account accnt, final OnlineBankServiceDelegate delegate) {
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				OnlineBankAccount bankAccount = accnt.getOnlineBankAccount();
				int bankAccountId = 0;
				try {
					bankAccountId = Integer.parseInt(bankAccount.getAccountId_onlineBank());
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e.getMessage(), e);
				}
				
				JSONObject fetchInfo = new JSONObject();
				try {
					if(bankAccount.getOnlineDataFetchInfo() != null && bankAccount.getOnlineDataFetchInfo().length() > 0) {
						fetchInfo = new JSONObject(bankAccount.getOnlineDataFetchInfo());
					}
					
					Long lastestTr1970 = 0l;
					if(fetchInfo.has(kFetchInfoKeyLastestTransactionPostDate1970)) {
						if(fetchInfo.get(kFetchInfoKeyLastestTransactionPostDate1970) instanceof Integer) {
							lastestTr1970 = Long.valueOf(fetchInfo.getInt(kFetchInfoKeyLastestTransactionPostDate1970));
						}
						else {
							lastestTr1970 = fetchInfo.getLong(kFetchInfoKeyLastestTransactionPostDate1970);
						}
					}
					
					Date fromDate = new Date((lastestTr1970 - YI_TRANSACTIONS_FETCH_OVERLAP_SEC) * 1000);
					
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.YEAR, 100);
					Date endDate = calendar.getTime();
					
					yiManager().executeUserSearchRequestCobSessionToken(yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, bankAccountId, null, null, 1, null, fromDate, endDate, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							YITransactionSearchExecInfo execInfo = (YITransactionSearchExecInfo) responseObject;
							ArrayList<FDITransaction> ret = new ArrayList<FDITransaction>();
							for(JSONObject transactionDict : execInfo.getTransactionsDictsArray()) {
								FDITransaction importedTransaction = YITransactionToFDITransaction(transactionDict);
								if(importedTransaction != null) {
									ret.add(importedTransaction);
								}
							}
							
							if(delegate != null && delegate.completeBlock(-1, ret) ) {
								acceptTransactionsListFetchForAccount(accnt, ret);
							}
						}
						
						@Override
						public void onFailure(YIError error) {
							delegate.completeBlockError(-1, error);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e.getMessage(), e);
					delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", 0));
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				delegate.completeBlockError(-1, error);
			}
		});
	}

	@Override
	public void fetchAllPendingTransactionsForAccount(final Account account , final OnlineBankServiceDelegate delegate) {
		try {
			OnlineBankAccount bankAccount = account.getOnlineBankAccount();
			int bankAccountId = 0;
			
			try {
				bankAccountId = Integer.parseInt(bankAccount.getAccountId_onlineBank());
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
			}
			
			final int accountId = bankAccountId;
			
			refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
				
				@Override
				public void onSuccess(Object responseObject) {
					yiManager().executeUserSearchRequestCobSessionToken(yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, accountId, null, null, 2, null, null, null, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							YITransactionSearchExecInfo execInfo = (YITransactionSearchExecInfo) responseObject;
							ArrayList<FDITransaction> ret = new ArrayList<FDITransaction>();
							try {
								for(int i = 0; i < execInfo.getTransactionsDictsArray().size(); ++i) {
									JSONObject tr = execInfo.getTransactionsDictsArray().get(i);
									FDITransaction fdiTr = YITransactionToFDITransaction(tr);
									if(fdiTr != null) {
										fdiTr.flags |= 2;
										ret.add(fdiTr);
									}
								}
								delegate.completeBlock(-1, ret);
							} catch (Exception e) {
								Log.e(TAG, "Exception: " + e.getMessage(), e);
								delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", 0));
							}
						}
						
						@Override
						public void onFailure(YIError error) {
							delegate.completeBlockError(-1, error);
						}
					});
				}
				
				@Override
				public void onFailure(YIError error) {
					delegate.completeBlockError(-1, error);
				}
			});
		} catch (Exception e) {
			if(delegate != null) {
				delegate.completeBlockError(-1, new NSError("AccountId or LoginSecret is nil", 1));
			}
			Log.e(TAG, "JSONException error: " + e.getMessage(), e);
		}			
	}

	@Override
	public void fetchAllTransactionsForAccount(final Account account, final OnlineBankServiceDelegate delegate) {
		try {
			OnlineBankAccount bankAccount = account.getOnlineBankAccount();
			int bankAccountId = 0;
			
			try {
				bankAccountId = Integer.parseInt(bankAccount.getAccountId_onlineBank());
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
			}
			
			final int accountId = bankAccountId;
			
			refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
				
				@Override
				public void onSuccess(Object responseObject) {
					yiManager().executeUserSearchRequestCobSessionToken(yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, accountId, null, null, 1, null, null, null, new YIAPIRequestManager.FetchListener() {
						
						@Override
						public void onSuccess(Object responseObject) {
							YITransactionSearchExecInfo execInfo = (YITransactionSearchExecInfo) responseObject;
							ArrayList<FDITransaction> ret = new ArrayList<FDITransaction>();
							for(JSONObject tr : execInfo.getTransactionsDictsArray()) {
								FDITransaction fdiTr = YITransactionToFDITransaction(tr);
								if(fdiTr != null) {
									ret.add(fdiTr);
								}
							}
							
							if(delegate != null && delegate.completeBlock(-1, ret)) {
								acceptTransactionsListFetchForAccount(account, ret);
							}
						}
						
						@Override
						public void onFailure(YIError error) {
							delegate.completeBlockError(-1, error);
						}
					});
				}
				
				@Override
				public void onFailure(YIError error) {
					delegate.completeBlockError(-1, error);
				}
			});
		} catch (Exception e) {
			if(delegate != null) {
				delegate.completeBlockError(-1, new NSError("AccountId or LoginSecret is nil", 1));
			}
			Log.e(TAG, "JSONException error: " + e.getMessage(), e);
		}			
	
	}

	@Override
	public void fetchBanksDataProviders(final OnlineBankServiceDelegate delegate) {
		SharedPreferences preffs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preffs.edit();
		
		lastBanksUpdate = null;
		
		if(preffs.contains(serviceBanksLastUpdateDatePreffsName())) {
			lastBanksUpdate = new Date(preffs.getLong(serviceBanksLastUpdateDatePreffsName(), 0));
		}
		
		final SharedPreferences finalPreff = preffs;
		
		File file = null;
		final File finalFileCache;
		boolean fileChecked = false;
		try {
			String fullName = AppDelegate.getContext().getFilesDir().toString() + PROVIDERS_DATA_FILE_NAME;
			fullName = fullName.replace("//", "/");
			file = new File(fullName); 
			fileChecked = true;
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.getMessage(), e);
		}
		finalFileCache = file;
		
		if(fileChecked) {
			boolean rewritedKeyNotPresent = !preffs.getBoolean(userDefaultsBankFileRewriteKey, false);
			try {
				if(!file.exists() || rewritedKeyNotPresent) {
					copyFile(PROVIDERS_DATA_FILE_NAME, file);
					
	                editor.putBoolean(userDefaultsBankFileRewriteKey, true);
	                lastBanksUpdate = new Date();
	                editor.putLong(serviceBanksLastUpdateDatePreffsName(), lastBanksUpdate.getTime());
	                editor.apply();
	            }
			} catch (Exception e) {
			}
		}
		
		final boolean finalDayExceed = (lastBanksUpdate == null) || (new Date().getTime() - lastBanksUpdate.getTime() > 24 * 3600 * 1000);
		final Date nowDate = new Date();
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(sCachedDataProviders == null) {
					try {
						sCachedDataProviders = readProvidersFromSource(finalFileCache);
					} catch (Exception e) {
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(sCachedDataProviders != null && sCachedDataProviders.size() > 0 && !finalDayExceed) {
					// in this case we dont make request
					Log.e(TAG, "YI: banks list is up to date. Using cached list.");
					if(delegate != null) {
						delegate.completeBlock(-1, sCachedDataProviders);
					}
				}
				else if(sCachedDataProviders == null || sCachedDataProviders.size() == 0) {
					Log.e(TAG, "YI: no banks list found. Doing full download.");
					if(!sUpdateInProgress) {
						sUpdateInProgress = true;
						fetchAllBanksDataProviders(new OnlineBankServiceDelegate() {
							
							@Override
							public boolean completeBlock(int requestCode, Object responseObject) {
								synchronized (this) {
									sCachedDataProviders = new ArrayList<OnlineBankInfo>();
									sCachedDataProviders.addAll((ArrayList<OnlineBankInfo>) responseObject);
									archiveRootObject(finalFileCache, sCachedDataProviders);
									SharedPreferences.Editor editor = finalPreff.edit();
									editor.putLong(serviceBanksLastUpdateDatePreffsName(), nowDate.getTime());
									editor.apply();
								}
								if(delegate != null) {
									delegate.completeBlock(-1, sCachedDataProviders);
								}
								sUpdateInProgress = false;
								return true;
							}
							
							@Override
							public void completeBlockError(int requestCode, NSError error) {
								sUpdateInProgress = false;
								if(delegate != null) {
									delegate.completeBlockError(requestCode, error);
								}
							}
						});
					}
					else {
						if(delegate != null) {
							delegate.completeBlockError(-1, new NSError("Banks list update in progress.", 1));
						}
					}
				}
				else {
					Log.e(TAG, String.format("YI: banks list is outdated. Last update: %s. Doing fetch of updated banks...", lastBanksUpdate));
					if(delegate != null) {
						delegate.completeBlock(-1, sCachedDataProviders);
					}
					
					if(lastBanksUpdate == null) {
						lastBanksUpdate = DateHelper.dateWithYear(2015, 5, 24);
					}
					
					if(!sUpdateInProgress) {
						sUpdateInProgress = true;
						fetchBanksDataProvidersUpdatedAfterDate(lastBanksUpdate, new OnlineBankServiceDelegate() {
							
							@Override
							public boolean completeBlock(int requestCode, Object responseObject) {
								final ArrayList<OnlineBankInfo> newBanks = (ArrayList<OnlineBankInfo>) responseObject;
								Map<String, OnlineBankInfo> providersDict = new HashMap<String, OnlineBankInfo>();
								for(OnlineBankInfo odp : sCachedDataProviders) {
									providersDict.put(odp.getCode(), odp);
								}
								for(OnlineBankInfo odp : newBanks) {
									providersDict.put(odp.getCode(), odp);
								}
								
								synchronized (this) {
									sCachedDataProviders.clear();
									sCachedDataProviders.addAll(providersDict.values());
									archiveRootObject(finalFileCache, sCachedDataProviders);
									SharedPreferences.Editor editor = finalPreff.edit();
									editor.putLong(serviceBanksLastUpdateDatePreffsName(), nowDate.getTime());
									editor.apply();
								}
								
								sUpdateInProgress = false;
								
								if(delegate != null) {
									delegate.completeBlock(-1, sCachedDataProviders);
								}
								
								return true;
							}
							
							@Override
							public void completeBlockError(int requestCode, NSError error) {
								sUpdateInProgress = false;
								if(delegate != null) {
									if(sCachedDataProviders != null && sCachedDataProviders.size() > 0) {
										delegate.completeBlock(-1, sCachedDataProviders);
									}
									else {
										delegate.completeBlockError(-1, error);
									}
								}
							}
						});
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void setBankProviderConnectionInfo(OnlineBankConnectionInfo connectionInfo) {
		YIBankConnectionInfo ci = (YIBankConnectionInfo) connectionInfo;
		this.connectionInfo = connectionInfo;
		
		setServiceUserLogin(ci.getConsLogin(), ci.getConsPassword());
	}

	@Override
	public OnlineBankConnectionInfo connectionInfoFromBankUser(OnlineBankUser bankUser) {
		YIBankConnectionInfo yiConnectionInfo = new YIBankConnectionInfo();
		try {
			JSONObject data = new JSONObject(bankUser.getOnlineDataFetchInfo());
			if(data.has(kFetchInfoKeyConsLogin)) {
				yiConnectionInfo.setConsLogin(data.getString(kFetchInfoKeyConsLogin));
			}
			if(data.has(kFetchInfoKeyConsPassword)) {
				yiConnectionInfo.setConsPassword(data.getString(kFetchInfoKeyConsPassword));
			}
			if(data.has(kFetchInfoKeyItemId)) {
				Object obj = data.get(kFetchInfoKeyItemId);
				if(obj instanceof String)
					yiConnectionInfo.setItemId((String) obj);
				else if(obj instanceof Number) {
					yiConnectionInfo.setItemId(((Number) obj).toString());
				}
				else
					yiConnectionInfo.setItemId(obj.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		} 
		return yiConnectionInfo;
	}

	@Override
	public void setServiceUserLogin(String login, String password) {
		yiManager();
		if(yiSession == null)
			yiSession = new YISession();
		
		yiSession.setConsLogin(login);
		yiSession.setConsPassword(password);
		
	}
	
	@Override
	public void createServiceUserWithLogin(final String login, final String password, final String email, final OnlineBankServiceDelegate delegate) {
		refreshSessionIfNeeded(false, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				Log.e(TAG, "createServiceUserWithLogin");
				yiManager().registerConsumerLogin(login, password, email, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> dict = (HashMap<String, Object>) responseObject;
						
						yiSession.setConsLogin(login);
						yiSession.setConsPassword(password);
						YIToken tempConsToken = new YIToken();
						tempConsToken.setToken((String) dict.get("consSessionToken"));
						tempConsToken.setExpireDate(DateHelper.dateByAddingTimeInterval(new Date(), YI_CONS_SESSION_EXPIRE_SEC));
						setConsToken(tempConsToken, yiSession.getConsLogin(), yiSession.getConsPassword());
						yiSession.setConsSessionToken(tempConsToken);
						delegate.completeBlock(-1, responseObject);
					}
					
					@Override
					public void onFailure(YIError error) {
						delegate.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				delegate.completeBlockError(-1, error);
			}
		});
	}

	@Override
	public void deleteBankUser(OnlineBankUser user) {
		final YIBankConnectionInfo conInfo = (YIBankConnectionInfo) connectionInfoFromBankUser(user);

		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				yiManager().removeItemId(conInfo.getItemId(), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						Log.e(TAG, "YI: removeLoginWithSecret: success");
					}
					
					@Override
					public void onFailure(YIError error) {
						Log.e(TAG, "YI: removeLoginWithSecret: failure.");
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				Log.e(TAG, "YI: removeLoginWithSecret: failure - cont refresh user session.");
			}
		});
	}

	@Override
	public void deleteBankUserWithConnectionSecret(final String login, final String password, final String itemId, final String connectionName) {
		setServiceUserLogin(login, password);
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				yiManager().removeItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						Log.d(TAG, "removeLoginWithSecret: success");
					}
					
					@Override
					public void onFailure(YIError error) {
						Log.d(TAG, "removeLoginWithSecret: failure");
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				Log.d(TAG, "removeLoginWithSecret: failure - cont refresh user session.");
			}
		});
	}

	@Override
	public void fetchBankUserComplete(final int requestCode, final OnlineBankServiceDelegate delegate) {
		final String ln = ((YIBankConnectionInfo) connectionInfo).getConsLogin();
		final String p = ((YIBankConnectionInfo) connectionInfo).getConsPassword();
		final String itemId = ((YIBankConnectionInfo) connectionInfo).getItemId();
	    if(yiSession == null)
	    	yiSession = new YISession();
	    
		yiSession.setConsLogin(ln);
		yiSession.setConsPassword(p);
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				YIAPIRequestManager.getInstance().getItemSummary(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 0, 0, 4, 4, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						JSONObject itemSummary = (JSONObject) responseObject;
						OnlineBankUserInfo userInfo = YIItemSummaryToOnlineBankUserInfo(itemSummary);
						delegate.completeBlock(requestCode, userInfo);
					}
					
					@Override
					public void onFailure(YIError error) {
						delegate.completeBlockError(requestCode, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				delegate.completeBlockError(requestCode, error);
			}
		});
	}

	@Override
	public void fetchBankAccountsComplete(final OnlineBankServiceDelegate delegate) {
		YIBankConnectionInfo conInfo = (YIBankConnectionInfo) connectionInfo;
		final String ln = conInfo.getConsLogin();
		final String p = conInfo.getConsPassword();
		final String itemId = conInfo.getItemId();
	    
	    if(yiSession == null)
	    	yiSession = new YISession();
	    
		yiSession.setConsLogin(ln);
		yiSession.setConsPassword(p);
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				YIAPIRequestManager.getInstance().getItemSummary(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 0, 0, 0, 0, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						try {
							JSONObject itemSummary = (JSONObject) responseObject;
							final String containerType = itemSummary.getJSONObject("contentServiceInfo").getJSONObject("containerInfo").getString("containerName");
							
							final boolean isInvestmentAccount = containerType.equals("stocks");
							
							YIAPIRequestManager.getInstance().getItemSummary(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 0, 0, isInvestmentAccount ? 2 : 4, !isInvestmentAccount ? 4 : 2, new YIAPIRequestManager.FetchListener() {
								
								@Override
								public void onSuccess(Object responseObject) {
									try {
										JSONObject itemSummary = (JSONObject) responseObject;
										JSONArray dictArray = itemSummary.getJSONObject("itemData").getJSONArray("accounts");
										ArrayList<OnlineBankAccountInfo> aInfo = new ArrayList<OnlineBankAccountInfo>();
										for(int i = 0; i < dictArray.length(); ++i) {
											JSONObject dict = dictArray.getJSONObject(i);
											OnlineBankAccountInfo odai = YIAccountToOnlineBankAccount(dict, containerType, itemId);
											aInfo.add(odai);
										}
										
										delegate.completeBlock(-1, aInfo);
									} catch (Exception e) {
										delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", 0));
										Log.e(TAG, "Exception: " + e.getMessage(), e);
									}
								}
								
								@Override
								public void onFailure(YIError error) {
									delegate.completeBlockError(-1, error);
								}
							});
						} catch (Exception e) {
							delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", 0));
							Log.e(TAG, "Exception: " + e.getMessage(), e);
						}
					}
					
					@Override
					public void onFailure(YIError error) {
						delegate.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				delegate.completeBlockError(-1, error);
			}
		});
	}

	@Override
	public void startRefreshWithMFACheck(OnlineBankConnectionInfo bankInfo, final CompleteBlock<String> completeBlock, final StartRefreshWithMFACheckDelegate requareMFABlock, final CompleteBlock<String> passedMFABlock, final CompleteBlock<NSError> errorBlock) {
		Log.d("YI", "start refresh and MFA check.");
		
		final YIBankConnectionInfo connectionInfo = (YIBankConnectionInfo) bankInfo;
		final String itemId = connectionInfo.getItemId();
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				yiManager().getContentServiceInfo(connectionInfo.getBankInfo().getCode(), yiSession.getCobSessionToken().getToken(), 0, true, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object contentServiceInfo) {
						boolean contentServiceIsMFA = false;
						if(contentServiceInfo instanceof JSONObject) {
							try {
								final JSONObject contentServiceInfoDict = (JSONObject) contentServiceInfo;
								if(contentServiceInfoDict.has("mfaType")) {
									JSONObject mfaTypeDict = contentServiceInfoDict.getJSONObject("mfaType");
									if(mfaTypeDict.has("typeId")) {
										
										if(mfaTypeDict.getInt("typeId") > 0) {
											contentServiceIsMFA = true;
										}
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "submitLoginFormToAddContentBankId, refreshSessionIfNeeded, addItemForContentService, getContentServiceInfo, Exception");
							}
						}
						
						final boolean finalContentServiceIsMFA = contentServiceIsMFA;
						
						yiManager().getItemSummary(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), 0, 0, 4, 4, new YIAPIRequestManager.FetchListener() {
							
							@Override
							public void onSuccess(Object itemSummary) {
								if(itemSummary instanceof JSONObject) {
									JSONObject itemSummaryJSON = (JSONObject) itemSummary;
									boolean isItemRefreshInProgress = false;
									try {
										if(itemSummaryJSON.has("isItemRefreshInProgress")) {
											isItemRefreshInProgress = itemSummaryJSON.getBoolean("isItemRefreshInProgress");
										}

										JSONObject refreshInfoDict = itemSummaryJSON.getJSONObject("refreshInfo");
										final YIRefreshInfo refreshInfo = YIRefreshInfo.refreshInfoFromYIResponseDict(refreshInfoDict);
										if(refreshInfo == null) {
											startRefreshWithMFACheck_localErrorBlock(itemId, new YIError("YIServerErrorDomain", -1, String.format("Can't get refresh info for item %s.", itemId)), errorBlock);
											return;
										}
										
										if(isItemRefreshInProgress) {
											yiManager().stopRefreshItemId(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), 101, new YIAPIRequestManager.FetchListener() {
												
												@Override
												public void onSuccess(Object responseObject) {
													startRefreshWithMFACheck_refreshItem(finalContentServiceIsMFA, refreshInfo, itemId, errorBlock, completeBlock, passedMFABlock, requareMFABlock);
												}
												
												@Override
												public void onFailure(YIError error) {
													startRefreshWithMFACheck_refreshItem(finalContentServiceIsMFA, refreshInfo, itemId, errorBlock, completeBlock, passedMFABlock, requareMFABlock);
												}
											});
										}
										else {
											startRefreshWithMFACheck_refreshItem(finalContentServiceIsMFA, refreshInfo, itemId, errorBlock, completeBlock, passedMFABlock, requareMFABlock);
										}
									} catch (Exception e) {
										startRefreshWithMFACheck_localErrorBlock(itemId, new YIError("YIServerErrorDomain", -1, String.format("Can't get refresh info for item %s.", itemId)), errorBlock);
									}
								}
							}
							
							@Override
							public void onFailure(YIError error) {
								startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
							}
						});
					}
					
					@Override
					public void onFailure(YIError error) {
						startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
			}
		});
	}
	
	private void startRefreshWithMFACheck_requestAndHandleMFA(final String itemId, final CompleteBlock<NSError> errorBlock, final CompleteBlock<String> passedMFABlock, final CompleteBlock<String> completeBlock, final StartRefreshWithMFACheckDelegate requareMFABlock) {
		yiManager().getMFAResponse(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				YIMFAResponse mfaResponse = (YIMFAResponse) responseObject;
				if(mfaResponse.getErrorCode() == -1) {
					if(mfaResponse.getIsMessageAvailable()) {
						if(requareMFABlock != null) {
							requareMFABlock.completeBlock(itemId, mfaResponse);
						}
					}
					else {
						startRefreshWithMFACheck_requestAndHandleMFA(itemId, errorBlock, passedMFABlock, completeBlock, requareMFABlock);
					}
				}
				else if(mfaResponse.getErrorCode() == 0) {
					if(passedMFABlock != null) {
						passedMFABlock.complete(itemId);
					}
					
					waitItemRefreshFinished(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), new OnlineBankServiceDelegate() {
						
						@Override
						public boolean completeBlock(int requestCode, Object responseObject) {
							if(completeBlock != null) {
								completeBlock.complete(itemId);
							}
							return false;						
						}
						
						@Override
						public void completeBlockError(int requestCode, NSError error) {
							startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
						}
					});
				}
				else {
					startRefreshWithMFACheck_localErrorBlock(itemId, new YIError("YIServerErrorDomain", mfaResponse.getErrorCode().intValue(), "Can't get MFA response."), errorBlock);
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
			}
		});
	}
	
	private void startRefreshWithMFACheck_refreshItem(final boolean isMfaRequested, final YIRefreshInfo refreshInfo, final String itemId, final CompleteBlock<NSError> errorBlock, final CompleteBlock<String> completeBlock, final CompleteBlock<String> passedMFABlock, final StartRefreshWithMFACheckDelegate requareMFABlock) {
		final boolean isMFA = isMfaRequested || (refreshInfo.getRefreshMode() != null && refreshInfo.getRefreshMode().equals("MFA"));
		
		yiManager().startRefreshItemId(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), isMFA, true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object responseObject) {
				int status = (Integer) responseObject;
				if(status == 6) {
					if(completeBlock != null) {
						completeBlock.complete(itemId);
					}
				}
				else if(status == 4 || status == 8 || status == 2) {
					if(!isMFA || status == 2) {
						if(passedMFABlock != null) {
							passedMFABlock.complete(itemId);
						}
						waitItemRefreshFinished(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), new OnlineBankServiceDelegate() {							
							@Override
							public void completeBlockError(int requestCode, NSError error) {			
								startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
							}
							
							@Override
							public boolean completeBlock(int requestCode, Object responseObject) {
								if(completeBlock != null) {
									completeBlock.complete(itemId);
								}
								return false;
							}
						});
					}
					else {
						startRefreshWithMFACheck_requestAndHandleMFA(itemId, errorBlock, passedMFABlock, completeBlock, requareMFABlock);
					}
				}
				else {
					startRefreshWithMFACheck_localErrorBlock(itemId, new YIError("YIServerErrorDomain", -1, String.format("Can't start refresh for item %s, refresh status %d.", itemId, status)), errorBlock);
				}
			}
			
			@Override
			public void onFailure(YIError error) {
				startRefreshWithMFACheck_localErrorBlock(itemId, error, errorBlock);
			}
		});
	}
	
	private void startRefreshWithMFACheck_localErrorBlock(final String itemId, final NSError yiError, final CompleteBlock<NSError> errorBlock) {
		Log.d("YI", String.format("Error: %s", yiError.toString()));
		if(itemId.length() > 0) {
			if(yiManager() != null && yiSession != null && yiSession.getCobSessionToken() != null && yiSession.getConsSessionToken() != null) {
				yiManager().stopRefreshItemId(itemId, yiSession.getCobSessionToken().getToken(), yiSession.getConsSessionToken().getToken(), 101, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						if(errorBlock != null) {
							errorBlock.complete(yiError);
						}
					}
					
					@Override
					public void onFailure(YIError error) {
						if(errorBlock != null) {
							errorBlock.complete(yiError);
						}
					}
				});
				
				return;
			}
		}
		
		if(errorBlock != null) {
			errorBlock.complete(yiError);
		}
	}

	@Override
	public void fetchAllBankAccountsForBankCode(String bankId, OnlineBankServiceDelegate delegate) {
		delegate.completeBlockError(-1, new NSError("YILocalErrorDomain", -5, "YI does not support this method"));
	}

	@Override
	public String onlineDataFetchInfoForConnection(OnlineBankConnectionInfo connectionInfo2) {
		YIBankConnectionInfo connectionInfo = (YIBankConnectionInfo) connectionInfo2;
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put(kFetchInfoKeyServiceId, serviceId());
			jsonData.put(kFetchInfoKeyConsLogin, connectionInfo.getConsLogin());
			jsonData.put(kFetchInfoKeyConsPassword, connectionInfo.getConsPassword());
			jsonData.put(kFetchInfoKeyItemId, connectionInfo.getItemId());
		}
		catch(Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		return jsonData.toString();
	}

	@Override
	public String getServiceId() {
		return serviceId();
	}
	
	@Override
	protected ArrayList<OnlineBankInfo> getCachedDataProviders() {
		return sCachedDataProviders;
	}
	
	@Override
	protected ArrayList<OnlineBankTransactionCategoryMapping> getServiceMappings() {
		return servicesMappings;
	}
	
	@Override
	protected void setServiceMappings(ArrayList<OnlineBankTransactionCategoryMapping> transactionCategoryMappings) {
		servicesMappings = transactionCategoryMappings;
	}
	
	@Override
	public void refreshBankUserData(final OnlineBankUser bankUser, final OnlineBankServiceDelegate delegate) {		
		final String itemId = ((YIBankConnectionInfo) connectionInfo).getItemId();
		
		final OnlineBankServiceDelegate localErrorBlock = new OnlineBankServiceDelegate() {
			
			@Override
			public void completeBlockError(int requestCode, NSError error) {
				if(delegate != null && error != null) {
					HashMap<String, Object> errorDict = new HashMap<String, Object>();
					errorDict.put("OnlineBankRefreshErrorOtherOriginalErrorKey", error);
					delegate.completeBlockError(-1, new NSError(error.domain, OnlineBankRefreshErrorOther, errorDict));
				}
			}
			
			@Override
			public boolean completeBlock(int requestCode, Object responseObject) {
				return false;
			}
		};
		
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				yiManager().getContentServiceInfo(bankUser.getOnlineBank().getBankId(), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, 0, true, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object contentServiceInfo) {
						boolean contentServiceIsMFA = false;
						if(contentServiceInfo instanceof JSONObject) {
							try {
								final JSONObject contentServiceInfoDict = (JSONObject) contentServiceInfo;
								if(contentServiceInfoDict.has("mfaType")) {
									JSONObject mfaTypeDict = contentServiceInfoDict.getJSONObject("mfaType");
									if(mfaTypeDict.has("typeId")) {
										
										if(mfaTypeDict.getInt("typeId") > 0) {
											contentServiceIsMFA = true;
										}
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "submitLoginFormToAddContentBankId, refreshSessionIfNeeded, addItemForContentService, getContentServiceInfo, Exception");
							}
						}
						
						final boolean finalContentServiceIsMFA = contentServiceIsMFA;
						
						yiManager().getRefreshInfo(ArrayHelper.asList(itemId), yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
							
							@Override
							public void onSuccess(Object responseObject) {
								YIRefreshInfo refreshInfo = null;
								ArrayList<YIRefreshInfo> refreshInfoArray = (ArrayList<YIRefreshInfo>) responseObject;
								if(refreshInfoArray.size() > 0) {
									refreshInfo = refreshInfoArray.get(0);
								}
								
								if(refreshInfo == null) {
									YIError error = new YIError("YILocalErrorDomain", -1);
									error.setErrorDetail("Can't get refresh info for item " + itemId);
									localErrorBlock.completeBlockError(-1, error);
									return;
								}
								
								boolean isMFA = (finalContentServiceIsMFA || (refreshInfo.getRefreshMode() != null && refreshInfo.getRefreshMode().equals("MFA"))) ? true : false;
								
								if(isErrorCodeRequareCredentialsUpdate(refreshInfo.getStatusCode())) {
									delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", 5));
									return;
								}
								
								yiManager().startRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, isMFA, true, new YIAPIRequestManager.FetchListener() {
									
									@Override
									public void onSuccess(Object responseObject) {
										Integer status = (Integer) responseObject;
										if(status == 6) {
											HashMap<String, Object> userInfo = new HashMap<String, Object>();
											userInfo.put("next_refresh_date", new Date(new Date().getTime() + (getBankUserDataRefreshTimeout() / 2)));
											delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", OnlineBankRefreshErrorWaitRefreshTimeout, userInfo));
										}
										else if(status == 4 || status == 2) {
											
											if(isMFA && status != 2) {
												requestAndHandleMFA(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, delegate, localErrorBlock);
											}
											else {
												waitItemRefreshFinished(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new OnlineBankServiceDelegate() {
													
													@Override
													public boolean completeBlock(int requestCode, Object responseObject) {
														yiManager().getItemSummaryWithoutItemData(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
															
															@Override
															public void onSuccess(Object responseObject) {
																if(delegate != null) {
																	OnlineBankUserInfo userInfo = YIItemSummaryToOnlineBankUserInfo((JSONObject) responseObject);
																	delegate.completeBlock(-1, userInfo);
																}
															}
															
															@Override
															public void onFailure(YIError error) {
																if(delegate != null) {
																	error.code = OnlineBankRefreshErrorOther;
																	delegate.completeBlockError(-1, error);
																}
															}
														});
														return false;
													}
													
													@Override
													public void completeBlockError(int requestCode, NSError error) {
														if(delegate != null) {																	
															delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", OnlineBankRefreshErrorLoginFailed));
														}
													}
												});
											}
										}
										else if(status == 8) {
											yiManager().stopRefreshItemId(itemId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, 101, null);
											
											if(delegate != null) {
												delegate.completeBlockError(-1, new YIError("YILocalErrorDomain", OnlineBankRefreshErrorWantInteractiveInput));
											}
										}
										else {
											YIError error = new YIError("YILocalErrorDomain", OnlineBankRefreshErrorOther);
											error.setErrorDetail("Bad refresh status " + status);
											localErrorBlock.completeBlockError(-1, error);
										}
									}
									
									@Override
									public void onFailure(YIError error) {
										localErrorBlock.completeBlockError(-1, error);
									}
								});
							}
							
							@Override
							public void onFailure(YIError error) {
								localErrorBlock.completeBlockError(-1, error);
							}
						});
					}
					
					@Override
					public void onFailure(YIError error) {
						localErrorBlock.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				localErrorBlock.completeBlockError(-1, error);
			}
		});
	}

	@Override
	public void generateCredentialsForUser(User newUser, HashMap<String, String> results) {
		Random random = new SecureRandom();
		
		String login = "";
		final char lowestLetterCode = 'a';
		int lirerals = 32;
		for (int i = 0; i < lirerals; ++i) {
			char lowerLetter = (char) (lowestLetterCode + ( Math.abs(random.nextInt()) % (26 - 1)));
			login += lowerLetter;
		}
		
		login = YIAPIRequestManager.verifyUsername(login);
		
		String password = "";
		for (int i = 0; i < lirerals; ++i) {
			char lastLiteral = '\0';
			if(password.length() > 0) {
				lastLiteral = password.charAt(password.length() - 1);
			}
			
			// avoid repeating or consecutive characters
			while(true) {
				char currentPasswordCharacter;
				if(random.nextInt(4) % 2 == 0) {
					currentPasswordCharacter = (char) (lowestLetterCode + ( Math.abs(random.nextInt()) % (26 - 1)));
				}
				else {
					currentPasswordCharacter = (char) ('0' + ( Math.abs(random.nextInt()) % (10 - 1)));
				}
				if(currentPasswordCharacter != lastLiteral && currentPasswordCharacter != lastLiteral + 1)  {
					password += currentPasswordCharacter;
					break;
				}
			}
		}
		
		results.put("login", login);
		results.put("password", password);
		results.put("email", results.get("login") + "@mail.example");
	}

	@Override
	public void getLoginFormInfoForBankId(String bankId, final OnlineBankServiceDelegate delegate) {
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				yiManager().getLoginFormForContentServiceId(bankId, yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, new YIAPIRequestManager.FetchListener() {
					
					@Override
					public void onSuccess(Object responseObject) {
						try {
							JSONObject dict = new JSONObject((String) responseObject);
							delegate.completeBlock(-1, dict);
						} catch (Exception e) {
							delegate.completeBlockError(-1, new YIError("getLoginFormInfoForBankId, getLoginFormForContentServiceId", 0));
						}
					}
					
					@Override
					public void onFailure(YIError error) {
						delegate.completeBlockError(-1, error);
					}
				});
			}
			
			@Override
			public void onFailure(YIError error) {
				delegate.completeBlockError(-1, error);
			}
		});
	}
	
	public void learnTransactionsCategories(final List<Transaction> transactions) { 
		refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
			
			@Override
			public void onSuccess(Object response) {
				if(transactions != null) {
					Set<Account> accounts = new HashSet<Account>();
					for (Transaction tr : transactions) {
						accounts.add(tr.getAccount());
					}
					accounts.remove(null);
					
					ObdeTraManager manager = ObdeTraManager.sharedManager();
					for (Account account : accounts) {
						if(!account.isOnlineAccount()) {
							continue;
						}
						
						String serviceCategoryId = null;						
						for (Transaction tr : transactions) {
							Account currentAccount = tr.getAccount();
							if(currentAccount != null && currentAccount.equals(account)) {
								String itemIdFromTransaction = null;
								int gidPreffixIndex = tr.getGID().indexOf(getServiceGIDPrefix());
								int itemIdSuffixIndex = tr.getGID().lastIndexOf("-");
								if(gidPreffixIndex == 0 && itemIdSuffixIndex != -1) {
									itemIdFromTransaction = tr.getGID().substring(itemIdSuffixIndex + 1);
								}
								
								List<Category> trCategories = tr.categoriesArray();
								Category category = null;
								if(trCategories != null && !trCategories.isEmpty()) {
									category = trCategories.get(0);
								}
								
								serviceCategoryId = null;
								OnlineBankTransactionCategoryMapping mapping = manager.findLinkedSECategoryFromPlist(category, YodleeBankService.this);
								if(mapping != null) {
									serviceCategoryId = mapping.getServiceCategoryId();
								}
								
								if(serviceCategoryId != null && serviceCategoryId.length() > 0) {
									String tranType = null;
									double tranValue = tr.getAmount();
									if(tranValue < 0.0d)
										tranType = "CREDIT";
									else if(tranValue >= 0.0d)
										tranType = "DEBIT";
									else
										tranType = "OTHER";
									
									yiManager().categorizeTransactionsCobSessionToken(yiSession.getCobSessionToken() != null ? yiSession.getCobSessionToken().getToken() : null, yiSession.getConsSessionToken() != null ? yiSession.getConsSessionToken().getToken() : null, currentAccount.getAccountType().equals("CreditCardAccount") ? "credit" : "bank", itemIdFromTransaction, serviceCategoryId, 3, tranType, null);
								}
							}
						}
					}
				}
			}
			
			@Override
			public void onFailure(YIError error) { 
			}
		});
	}
}
