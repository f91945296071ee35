/*
 * Turns a transaction-search response JSON object into a plain holder. It keeps the search
 * identifier, the hit and transaction counts, and debit and credit totals for both actual and
 * projected transactions. It also keeps the raw transaction objects. Callers use the static
 * factory, which builds an empty instance and fills it through initWithYIResponseDict; the getters
 * then expose what was found. A missing key, or a nested object set to JSON null, leaves the
 * matching field null or the list empty instead of failing.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models;

import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YITransactionSearchExecInfo {

	/**
	 * Read from the identifier member of the nested searchIdentifier object, not from a top-level
	 * string.
	 */
	private String searchIdentifier;
	/**
	 * These Integer counts stay null when their keys are absent, so callers must check for null
	 * before unboxing them.
	 */
	private Integer numberOfHits;
	private Integer countOfAllTransaction;
	private Integer countOfProjectedTxns;
	/**
	 * Each total is split into an amount and a currency, read from one nested object; the amounts
	 * come from getInt.
	 */
	private Integer debitTotalOfTxnsAmount;
	private String debitTotalOfTxnsCurrency;
	private Integer creditTotalOfTxnsAmount;
	private String creditTotalOfTxnsCurrency;
	private Integer debitTotalOfProjectedTxnsAmount;
	private String debitTotalOfProjectedTxnsCurrency;
	private Integer creditTotalOfProjectedTxnsAmount;
	private String creditTotalOfProjectedTxnsCurrency;
	/**
	 * Starts empty rather than null, so a response with no transactions yields an empty list.
	 * Parsing appends to it, so running initWithYIResponseDict twice on one instance accumulates
	 * entries from both responses.
	 */
	private ArrayList<JSONObject> transactionsDictsArray = new ArrayList<JSONObject>();

	/**
	 * Returns a non-null object even when parsing fails partway, because initWithYIResponseDict
	 * returns this in every case.
	 */
	public static YITransactionSearchExecInfo transactionSearchExecInfoWithYIDict(JSONObject yiDict) {
		return new YITransactionSearchExecInfo().initWithYIResponseDict(yiDict);
	}

	public Integer getCountOfAllTransaction() {
		return countOfAllTransaction;
	}

	public Integer getCountOfProjectedTxns() {
		return countOfProjectedTxns;
	}

	public Integer getCreditTotalOfProjectedTxnsAmount() {
		return creditTotalOfProjectedTxnsAmount;
	}

	public String getCreditTotalOfProjectedTxnsCurrency() {
		return creditTotalOfProjectedTxnsCurrency;
	}

	public Integer getCreditTotalOfTxnsAmount() {
		return creditTotalOfTxnsAmount;
	}

	public String getCreditTotalOfTxnsCurrency() {
		return creditTotalOfTxnsCurrency;
	}

	public Integer getDebitTotalOfProjectedTxnsAmount() {
		return debitTotalOfProjectedTxnsAmount;
	}

	public String getDebitTotalOfProjectedTxnsCurrency() {
		return debitTotalOfProjectedTxnsCurrency;
	}

	public Integer getDebitTotalOfTxnsAmount() {
		return debitTotalOfTxnsAmount;
	}

	public String getDebitTotalOfTxnsCurrency() {
		return debitTotalOfTxnsCurrency;
	}

	public Integer getNumberOfHits() {
		return numberOfHits;
	}

	public String getSearchIdentifier() {
		return searchIdentifier;
	}

	/**
	 * Returns the live list rather than a copy, so any change the caller makes shows up in this
	 * object.
	 */
	public ArrayList<JSONObject> getTransactionsDictsArray() {
		return transactionsDictsArray;
	}
	
	/**
	 * Reads the keys in a fixed order inside a single try block. The first exception, such as a
	 * key whose value has the wrong type, is logged and stops parsing. Fields read before that
	 * point keep their values, and later fields stay null. Returns this so the call can be chained
	 * from the factory.
	 */
	public YITransactionSearchExecInfo initWithYIResponseDict(JSONObject yiDict) {

		try {
			// The has check alone is not enough: a key set to JSON null would make getJSONObject
			// throw, so the isNull check skips such keys.
			if (yiDict.has("searchIdentifier")) {
				if (yiDict.isNull("searchIdentifier") == false) {
					JSONObject searchIdentifierDict = yiDict.getJSONObject("searchIdentifier");
					if (searchIdentifierDict.has("identifier")) {
						this.setSearchIdentifier(searchIdentifierDict.getString("identifier"));
					}
				}
			}
			// Unlike the nested objects, these counts get no isNull check, so a JSON null value
			// here throws and skips every key read after it.
			if (yiDict.has("numberOfHits")) {
				this.setNumberOfHits(yiDict.getInt("numberOfHits"));
			}
			if (yiDict.has("countOfAllTransaction")) {
				this.setCountOfAllTransaction(yiDict.getInt("countOfAllTransaction"));
			}
			if (yiDict.has("countOfProjectedTxns")) {
				this.setCountOfProjectedTxns(yiDict.getInt("countOfProjectedTxns"));
			}
			if (yiDict.has("debitTotalOfTxns")) {
				if (yiDict.isNull("debitTotalOfTxns") == false) {
					JSONObject debitTotalOfTxnsDict = yiDict.getJSONObject("debitTotalOfTxns");
					if (debitTotalOfTxnsDict.has("amount")) {
						this.setDebitTotalOfTxnsAmount(debitTotalOfTxnsDict.getInt("amount"));
					}
					if (debitTotalOfTxnsDict.has("currency")) {
						this.setDebitTotalOfTxnsCurrency(debitTotalOfTxnsDict.getString("currency"));
					}
				}
			}
			// Same null-tolerant read as the debit block, written as a lookup into a local that
			// stays null when the key is missing or JSON null.
			JSONObject creditTotalOfTxnsDict = null;
			if (yiDict.has("creditTotalOfTxns") && yiDict.isNull("creditTotalOfTxns") == false) {
				creditTotalOfTxnsDict = yiDict.getJSONObject("creditTotalOfTxns");
			}
			if (creditTotalOfTxnsDict != null) {
				if (creditTotalOfTxnsDict.has("amount")) {
					this.setCreditTotalOfTxnsAmount(creditTotalOfTxnsDict.getInt("amount"));
				}
				if (creditTotalOfTxnsDict.has("currency")) {
					this.setCreditTotalOfTxnsCurrency(creditTotalOfTxnsDict.getString("currency"));
				}
			}
			if (yiDict.has("debitTotalOfProjectedTxns")) {
				if (yiDict.isNull("debitTotalOfProjectedTxns") == false) {
					JSONObject debitTotalOfProjectedTxnsDict = yiDict.getJSONObject("debitTotalOfProjectedTxns");
					if (debitTotalOfProjectedTxnsDict.has("amount")) {
						this.setDebitTotalOfProjectedTxnsAmount(debitTotalOfProjectedTxnsDict.getInt("amount"));
					}
					if (debitTotalOfProjectedTxnsDict.has("currency")) {
						this.setDebitTotalOfProjectedTxnsCurrency(debitTotalOfProjectedTxnsDict.getString("currency"));
					}
				}
			}
			if (yiDict.has("creditTotalOfProjectedTxns")) {
				if (yiDict.isNull("creditTotalOfProjectedTxns") == false) {
					JSONObject creditTotalOfProjectedTxnsDict = yiDict.getJSONObject("creditTotalOfProjectedTxns");
					if (creditTotalOfProjectedTxnsDict.has("amount")) {
						this.setCreditTotalOfProjectedTxnsAmount(creditTotalOfProjectedTxnsDict.getInt("amount"));
					}
					if (creditTotalOfProjectedTxnsDict.has("currency")) {
						this.setCreditTotalOfProjectedTxnsCurrency(creditTotalOfProjectedTxnsDict.getString("currency"));
					}
				}
			}
			// Transactions sit under searchResult.transactions. Each element is appended as its
			// raw JSON object, in response order. An element that is not an object throws and ends
			// the loop, keeping the elements already added.
			if (yiDict.has("searchResult")) {
				if (yiDict.isNull("searchResult") == false) {
					JSONObject searchResultDict = yiDict.getJSONObject("searchResult");
					if (searchResultDict.has("transactions")) {
						if (searchResultDict.isNull("transactions") == false) {
							JSONArray transactionsArray = searchResultDict.getJSONArray("transactions");
							for (int i = 0; i < transactionsArray.length(); i++) {
								JSONObject yiTransactionDict = transactionsArray.getJSONObject(i);
								this.transactionsDictsArray.add(yiTransactionDict);
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			Log.e("YITransactionSearchExecInfo", "Exception: " + e.getMessage(), e);
		}		
		
		return this;
	}

	public void setCountOfAllTransaction(Integer countOfAllTransaction) {
		this.countOfAllTransaction = countOfAllTransaction;
	}

	public void setCountOfProjectedTxns(Integer countOfProjectedTxns) {
		this.countOfProjectedTxns = countOfProjectedTxns;
	}

	public void setCreditTotalOfProjectedTxnsAmount(
			Integer creditTotalOfProjectedTxnsAmount) {
		this.creditTotalOfProjectedTxnsAmount = creditTotalOfProjectedTxnsAmount;
	}

	public void setCreditTotalOfProjectedTxnsCurrency(
			String creditTotalOfProjectedTxnsCurrency) {
		this.creditTotalOfProjectedTxnsCurrency = creditTotalOfProjectedTxnsCurrency;
	}

	public void setCreditTotalOfTxnsAmount(Integer creditTotalOfTxnsAmount) {
		this.creditTotalOfTxnsAmount = creditTotalOfTxnsAmount;
	}

	public void setCreditTotalOfTxnsCurrency(String creditTotalOfTxnsCurrency) {
		this.creditTotalOfTxnsCurrency = creditTotalOfTxnsCurrency;
	}

	public void setDebitTotalOfProjectedTxnsAmount(
			Integer debitTotalOfProjectedTxnsAmount) {
		this.debitTotalOfProjectedTxnsAmount = debitTotalOfProjectedTxnsAmount;
	}

	public void setDebitTotalOfProjectedTxnsCurrency(
			String debitTotalOfProjectedTxnsCurrency) {
		this.debitTotalOfProjectedTxnsCurrency = debitTotalOfProjectedTxnsCurrency;
	}

	public void setDebitTotalOfTxnsAmount(Integer debitTotalOfTxnsAmount) {
		this.debitTotalOfTxnsAmount = debitTotalOfTxnsAmount;
	}

	public void setDebitTotalOfTxnsCurrency(String debitTotalOfTxnsCurrency) {
		this.debitTotalOfTxnsCurrency = debitTotalOfTxnsCurrency;
	}

	public void setNumberOfHits(Integer numberOfHits) {
		this.numberOfHits = numberOfHits;
	}

	public void setSearchIdentifier(String searchIdentifier) {
		this.searchIdentifier = searchIdentifier;
	}

	/**
	 * Replaces the list reference itself, so later parsing appends to whatever list is passed
	 * here.
	 */
	public void setTransactionsDictsArray(
			ArrayList<JSONObject> transactionsDictsArray) {
		this.transactionsDictsArray = transactionsDictsArray;
	}
	
}
