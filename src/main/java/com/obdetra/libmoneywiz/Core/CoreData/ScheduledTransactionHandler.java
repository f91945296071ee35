/*
 * Models a scheduled, possibly repeating transaction that is persisted and synced. Its schedule is
 * firstExecuteDate, an optional lastExecuteDate, a step count (duration) and a Calendar field
 * number (durationUnits). nextExecuteDateAfterFirstExecuteDate(n) computes occurrence n. The
 * window queries first widen an index range tenfold, then bisect it recursively to map a date
 * range to occurrence indices. Dates already executed are kept as a packed byte array of
 * epoch-millisecond longs, kept ascending by addExecutedTransactionDate and binary-searched by
 * firstExecutedDateNumFromDate. Category assignments, tags, accounts and payees are fetched from
 * DatabaseLayer's shared layer on every call, and objectDataXML builds the sync payload from
 * transactionHandlerType.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SyncObject subclass whose equality and hash depend only on the database id, so two instances
 * loaded separately for the same row compare equal.
 */
public class ScheduledTransactionHandler extends SyncObject implements
		Serializable {
	private static final long serialVersionUID = -4570444579018613703L;
	/**
	 * objectDataXML writes the income, expense and transfer labels into the type attribute,
	 * choosing one by transactionHandlerType.
	 */
	public static final String SCHEDULED_TRANSACTION_TYPE_INCOME_NAME = "Scheduled Income transaction";
	public static final String SCHEDULED_TRANSACTION_TYPE_EXPENSE_NAME = "Scheduled Expense transaction";
	public static final String SCHEDULED_TRANSACTION_TYPE_TRANSFER_NAME = "Scheduled Transfer transaction";
	public static final String SCHEDULED_TRANSACTION_TYPE_CREDIT_NAME = "Scheduled Credit transaction";

	/**
	 * Database key; equals, hashCode and the category link methods all read it, and cloneSource
	 * copies it.
	 */
	private Long id;
	private Double amount = (double) 0;
	private Boolean autoPay = false;
	private Long accountId;
	private Long loanAccountId;
	private Date creationDate;
	private String currencyName =  "";
	private String desc =  "";
	private Boolean disableExecution = false;
	/**
	 * Number of durationUnits between occurrences, e.g. 2 with durationUnits 2 (Calendar.MONTH)
	 * means every two months; the setter stores null as given.
	 */
	private Integer duration = 0;
	/**
	 * Calendar field number; a value other than the four handled fields leaves occurrence dates
	 * unchanged in nextExecuteDateAfterFirstExecuteDate and nextExecuteDateWithNum.
	 */
	private Integer durationUnits = 0;
	/**
	 * Millisecond-truncated by both setter and getter; it is the base date for
	 * nextExecuteDateWithNum and the date non-repeating handlers report as waiting.
	 */
	private Date executeDate;
	/**
	 * Consecutive 8-byte big-endian longs, one per executed date, e.g. three dates take 24 bytes;
	 * null decodes as an empty list.
	 */
	private byte[] executedTransactionsDatesArray;
	/**
	 * Index of the next waiting occurrence of a repeating schedule, read by
	 * firstWaitingExecuteDate, secondWaitingExecuteDate and nextTransactionGID; its setter turns
	 * null into 0.
	 */
	private Integer executesCount = 0;
	private Double fee = (double) 0;
	/**
	 * Occurrence 0 of the schedule; the window searches and occurrence arithmetic read this field
	 * directly rather than through its truncating getter.
	 */
	private Date firstExecuteDate;
	private Boolean isAPNNeedUpdate = false;
	private Boolean isAPNRegistered = false;
	private Boolean isRepeatable = false;
	/**
	 * Null means the schedule has no end: installments reports 0 and the window searches skip both
	 * their end check and their installment cap.
	 */
	private Date lastExecuteDate;
	private Long payeeId;
	private Long recipientAccountId;
	private String notes = "";
	private Integer updatesCount = 0;
	private Integer waitingExecutesCount = 0;
	/**
	 * Defaults to the moment the object is constructed.
	 */
	private Date dateGID = new Date();
	private Double creationExchangeRate = 1.0;
	/**
	 * String discriminator that selects entityName, transactionType, the objectDataXML layout and
	 * the fallback icon names.
	 */
	private String transactionHandlerType = "";
	private Long paymentPlanId;

    public ScheduledTransactionHandler() {
        
    }

	/**
	 * Set to true by cloneSource.
	 */
	public boolean objectWasUpdated = false;

	/**
	 * Writes each date's getTime() as an 8-byte long in list order without sorting. A null element
	 * throws inside the try, is caught and printed, and is left out of the result.
	 */
	public static byte[] convertArrayListToByteArray(ArrayList<Date> arrayList) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		for (Date date : arrayList) {
			try {
				os.writeLong(date.getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Reads 8 bytes at a time while bytes remain. Null input gives an empty list. A trailing run
	 * of fewer than 8 bytes raises an EOFException, which is caught, so e.g. 20 bytes yield the 2
	 * whole dates read before it.
	 */
	public static ArrayList<Date> convertByteArrayToArrayList(byte[] byteArray) {
		ArrayList<Date> array = new ArrayList<Date>();
		if (byteArray != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			DataInputStream is = new DataInputStream(bais);
			try {
				while (is.available() > 0) {
					Long long1 = Long.valueOf(is.readLong());
					array.add(new Date(long1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return array;
	}

	/**
	 * Recursive bisection over occurrence numbers. Occurrence dates must grow with the index. It
	 * returns the index that falls exactly on date, or fromRepeat once the range is two adjacent
	 * indices, which gives the last occurrence before date. Example, daily from Jan 1, date Jan 5
	 * 12:00, range 0..10: probe 5 (Jan 6) is later so 0..5, then 2 gives 2..5, then 3 gives 3..5,
	 * then 4 (Jan 5 00:00) gives 4..5, and it returns 4.
	 */
	private int findNearestLeftDateNumForDate(Date date, int fromRepeat,
			int toRepeat) {
		int distance = toRepeat - fromRepeat;
		if (distance <= 1)
			return fromRepeat;

		int half = fromRepeat + distance / 2;
		// Each probe rebuilds the date from firstExecuteDate, so a search costs about log2 of the
		// range in Calendar computations.
		Date compareDate = nextExecuteDateAfterFirstExecuteDate(half);
		long dateDiff = compareDate.getTime() - date.getTime();
		if (dateDiff == 0) {
			return half;
		}

		if (DateHelper.isDateLaterThanDate(date, compareDate)) {
			return findNearestLeftDateNumForDate(date, half, toRepeat);
		}
		return findNearestLeftDateNumForDate(date, fromRepeat, half);
	}

	/**
	 * Links each assignment to this handler by storing its id and saving the assignment at once;
	 * if id is still null, the assignments are saved with a null link.
	 */
	public void addCategoriesAssigments(
			List<CategoryAssigment> categoriesAssigments) {
		for (CategoryAssigment categoryAssigment : categoriesAssigments) {
			categoryAssigment.setScheduledTransactionId(id);
			DatabaseLayer.getSharedLayer().updateEntity(categoryAssigment);
		}
	}

	public void addCategoriesAssigmentsObject(
			CategoryAssigment categoryAssigment) {
		categoryAssigment.setScheduledTransactionId(id);
		DatabaseLayer.getSharedLayer().updateEntity(categoryAssigment);
	}

	/**
	 * Decodes, inserts and re-encodes the whole array. The new date goes before the first stored
	 * date that is strictly later, so the list stays ascending and a duplicate lands after its
	 * equal. Example: inserting Jan 2 into [Jan 1, Jan 3] uses index 1. Only the field is
	 * replaced; nothing is saved here.
	 */
	public void addExecutedTransactionDate(Date date) {
		ArrayList<Date> arrayDates = ScheduledTransactionHandler
				.convertByteArrayToArrayList(executedTransactionsDatesArray);

		if (arrayDates.size() != 0) {
			int insertingIndex = arrayDates.size();
			for (int i = 0; i < arrayDates.size(); i++) {
				Date execDate = arrayDates.get(i);
				if (DateHelper.isDateEarlierThanDate(date, execDate)) {
					insertingIndex = i;
					break;
				}
			}
			arrayDates.add(insertingIndex, date);
		} else
			arrayDates.add(date);
		setExecutedTransactionsDatesArray(ScheduledTransactionHandler
				.convertArrayListToByteArray(arrayDates));
	}

	/**
	 * Creates the link row through the shared manager's data accessor instead of DatabaseLayer.
	 */
	public void addTagsObject(Tag tag) {
		ObdeTraManager.sharedManager().dataAccessor.createTagSTHandlerLink(
				tag, this);
	}

	/**
	 * Queries the assignments twice, once to test the size and once to use them, then sorts them
	 * by assignment number. The result lines up index for index with categoriesMoneyArray.
	 */
	public List<Category> categoriesArray() {
		ArrayList<Category> result = new ArrayList<Category>();
		if (this.categoriesAssigments().size() > 0) {
			List<CategoryAssigment> assigments = this.categoriesAssigments();
			Collections.sort(assigments,
					CategoryAssigment.comparatorByAssigmentNumber);
			for (CategoryAssigment assigment : assigments) {
				result.add(assigment.getCategory());
			}
		}

		return result;
	}

	public List<CategoryAssigment> categoriesAssigments() {
		return DatabaseLayer.getSharedLayer()
				.getCategoryAssigmentForScheduledTransactionHandler(this);
	}

	public int categoriesCount() {
		return DatabaseLayer.getSharedLayer()
				.getCategoryAssigmentCountForTransaction(getId());
	}

	/**
	 * The branch follows the count query. With one category it returns that category's image name.
	 * If that category or its image name is null, control skips the transfer branch and falls to
	 * the default name. With several, names follow the assignments sorted by amount. With none,
	 * transfer-type handlers get the transfer icon. These names carry no file extension, unlike
	 * those from categoryImageName.
	 */
	public ArrayList<String> categoriesImageNames() {
		ArrayList<String> result = new ArrayList<String>();
		if (this.categoriesCount() == 1) {
			Category category = this.mainCategory();
			if (category != null && category.getImageFileName() != null) {
				result.add(category.getImageFileName());
				return result;
			}
		} else if (this.categoriesCount() > 1) {
			List<CategoryAssigment> assigments = this.categoriesAssigments();
			Collections.sort(assigments, CategoryAssigment.comparatorByAmount);
			for (CategoryAssigment assigment : assigments) {
				// Sets only the in-memory assignment; the change is not saved here.
				if (assigment.getAmount() == null)
					assigment.setAmount(0.0);
				Category category = assigment.getCategory();
				if (category != null) {
					result.add(category.getImageFileName());
				}
			}
			return result;
		} else if (this.getTransactionHandlerType().equals(
				"TransferDepositTransaction")
				|| this.getTransactionHandlerType().equals(
						"TransferWithdrawTransaction")
				|| this.getTransactionHandlerType().equals(
						"TransferBudgetTransaction")) {
			result.add("mw2_category_icon_280");
			return result;
		}
		result.add("mw2_category_icon_179");
		return result;
	}

	/**
	 * Uses the same assignment-number order as categoriesArray, so amount i belongs to category i.
	 */
	public List<Double> categoriesMoneyArray() {
		ArrayList<Double> result = new ArrayList<Double>();
		if (this.categoriesAssigments().size() > 0) {
			List<CategoryAssigment> assigments = this.categoriesAssigments();
			Collections.sort(assigments,
					CategoryAssigment.comparatorByAssigmentNumber);
			for (CategoryAssigment assigment : assigments) {
				result.add(assigment.getAmount());
			}
		}
		return result;
	}

	/**
	 * Returns the main category's image name whatever its value; otherwise it picks a ".png" name
	 * by handler type, and reconcile and refund share one icon.
	 */
	public String categoryImageName() {
		Category category = this.mainCategory();
		if (category != null) {
			return category.getImageFileName();
		} else if (this.getTransactionHandlerType().equals(
				"TransferDepositTransaction")
				|| this.getTransactionHandlerType().equals(
						"TransferWithdrawTransaction")
				|| this.getTransactionHandlerType().equals(
						"TransferBudgetTransaction")) {
			return "mw2_category_icon_280.png";
		} else if (this.getTransactionHandlerType().equals(
				"ReconcileTransaction")) {
			return "mw2_category_icon_267.png";
		} else if (this.getTransactionHandlerType().equals("RefundTransaction")) {
			return "mw2_category_icon_267.png";
		}
		return "mw2_category_icon_179.png";
	}

	/**
	 * Copies every field declared in this class, plus GID and the SyncObject bookkeeping, from
	 * oldHandler, then sets objectWasUpdated. Because id is copied, equals treats the two objects
	 * as the same afterward. The executed-dates byte array is shared by reference, not copied.
	 * addExecutedTransactionDate swaps in a new array instead of writing into it.
	 */
	public void cloneSource(ScheduledTransactionHandler oldHandler) {
		this.id = oldHandler.getId();
		this.GID = oldHandler.getGID();
		this.dateGID = oldHandler.getDateGID();
		this.amount = oldHandler.getAmount();
		this.autoPay = oldHandler.getAutoPay();
		this.creationDate = oldHandler.getCreationDate();
		this.currencyName = oldHandler.getCurrencyName();
		this.desc = oldHandler.getDesc();
		this.disableExecution = oldHandler.getDisableExecution();
		this.duration = oldHandler.getDuration();
		this.durationUnits = oldHandler.getDurationUnits();
		this.executeDate = oldHandler.getExecuteDate();
		this.executedTransactionsDatesArray = oldHandler
				.getExecutedTransactionsDatesArray();
		this.executesCount = oldHandler.getExecutesCount();
		this.fee = oldHandler.getFee();
		this.firstExecuteDate = oldHandler.getFirstExecuteDate();
		this.isAPNNeedUpdate = oldHandler.getIsAPNNeedUpdate();
		this.isAPNRegistered = oldHandler.getIsAPNRegistered();
		this.isRepeatable = oldHandler.getIsRepeatable();
		this.lastExecuteDate = oldHandler.getLastExecuteDate();
		this.notes = oldHandler.getNotes();
		this.updatesCount = oldHandler.getUpdatesCount();
		this.waitingExecutesCount = oldHandler.getWaitingExecutesCount();
		this.creationExchangeRate = oldHandler.getCreationExchangeRate();
		this.transactionHandlerType = oldHandler.getTransactionHandlerType();
		this.accountId = oldHandler.getAccountId();
		this.recipientAccountId = oldHandler.getRecipientAccountId();
		this.payeeId = oldHandler.getPayeeId();
		this.loanAccountId = oldHandler.getLoanAccountId();
		this.paymentPlanId = oldHandler.getPaymentPlanId();
		this.objectWasUpdated = true;
        this.setSaveLockCounter(oldHandler.getSaveLockCounter());
        this.setSavedObjectDataXML(oldHandler.getSavedObjectDataXML());
        this.setObjectXMLDataType(oldHandler.getObjectXMLDataType());
        this.setObjectCreationDate(oldHandler.getObjectCreationDate());
	}

	/**
	 * The handler type doubles as the sync entity name, so objectDataXML's branches test these
	 * same strings.
	 */
	@Override
	public String entityName() {
		return this.getTransactionHandlerType();
	}

	/**
	 * Compares only the id values, which matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ScheduledTransactionHandler)) {
			return false;
		}

		ScheduledTransactionHandler transaction = (ScheduledTransactionHandler) obj;
		return transaction.getId().longValue() == this.getId().longValue();
	}

	/**
	 * Mirror of findNearestLeftDateNumForDate that returns toRepeat when the range narrows. It
	 * yields the first occurrence at or after date; in the daily example with date Jan 5 12:00, it
	 * returns 5 (Jan 6).
	 */
	public int findNearestRightDateNumForDate(Date date, int fromRepeat,
			int toRepeat) {

		int distance = toRepeat - fromRepeat;
		if (distance <= 1)
			return toRepeat;

		int half = fromRepeat + distance / 2;
		Date compareDate = nextExecuteDateAfterFirstExecuteDate(half);
		long dateDiff = compareDate.getTime() - date.getTime();

		if (dateDiff == 0) {
			return half;
		}

		if (DateHelper.isDateLaterThanDate(date, compareDate)) {
			return findNearestRightDateNumForDate(date, half, toRepeat);
		}
		return findNearestRightDateNumForDate(date, fromRepeat, half);
	}

	/**
	 * Returns the index of the first occurrence inside [fromDate, toDate), or -1. A non-repeating
	 * handler returns 0 or -1 at once depending on whether firstExecuteDate lies in the window, so
	 * the search below runs only for repeating schedules.
	 */
	public int firstExecuteDateNumFromDate(Date fromDate, Date toDate) {

		if (getIsRepeatable() == false) {
			if (DateHelper.isDateLaterOrSameAsDate(firstExecuteDate,
					fromDate)) {
				if (DateHelper.isDateEarlierThanDate(firstExecuteDate,
						toDate)) {
					return 0;
				} else {
					return -1;
				}
			} else
				return -1;
		} else {
			// If the first occurrence is at or after the exclusive end, nothing falls in the
			// window.
			if (DateHelper.isDateLaterOrSameAsDate(firstExecuteDate,
					toDate))
				return -1;
			// If the window opens at or before the first occurrence, index 0 is the answer; the
			// check above has already placed it before toDate.
			if (DateHelper.isDateEarlierOrSameAsDate(fromDate,
					firstExecuteDate))
				return 0;
			// A bounded schedule that ended before the window opens has no occurrence in it.
			if (getLastExecuteDate() != null
					&& DateHelper.isDateEarlierThanDate(getLastExecuteDate(),
							fromDate))
				return -1;
		}

		// toDate is an exclusive bound, so moving it to one second after lastExecuteDate lets an
		// occurrence exactly at the last date count while cutting off later ones.
		if (getLastExecuteDate() != null
				&& DateHelper.isDateLaterThanDate(toDate, getLastExecuteDate())) {
			Calendar lastExecCalendar = Calendar.getInstance();
			lastExecCalendar.setTime(getLastExecuteDate());
			lastExecCalendar.add(Calendar.SECOND, 1);
			toDate = lastExecCalendar.getTime();
		}

		int firstRepeat;
		int lastRepeat = 1;

		// widen the search range tenfold until it reaches past fromDate
		do {
			// The brackets run 0..10, 9..100, 99..1000, each overlapping the previous one by one
			// index. The loop ends only when occurrences move forward, which needs a positive
			// duration and one of the four handled durationUnits.
			firstRepeat = lastRepeat - 1;
			lastRepeat *= 10;
		} while (DateHelper.isDateEarlierThanDate(
				nextExecuteDateAfterFirstExecuteDate(lastRepeat), fromDate));

		// Yields the first occurrence at or after fromDate. Example: monthly from Jan 15 with
		// fromDate Mar 1 gives 2 (Mar 15).
		int numExecDate = findNearestRightDateNumForDate(fromDate, firstRepeat,
				lastRepeat);

		Date nearestDate = nextExecuteDateAfterFirstExecuteDate(numExecDate);

		// An occurrence equal to toDate lies outside the exclusive bound, so the code steps back
		// one index. The check below then rejects that index if it is before fromDate. An
		// occurrence past toDate means the window holds none.
		if (((Long) (toDate.getTime() - nearestDate.getTime())) == 0
				&& numExecDate >= 0) {
			numExecDate--;
		} else if (((Long) (toDate.getTime() - nearestDate.getTime())) < 0) {
			numExecDate = -1;
		}

		// When lastExecuteDate is set, the index is capped at installments() - 1; e.g. with 3
		// installments the largest index returned is 2.
		if (numExecDate >= 0) {
			if (DateHelper.isDateLaterOrSameAsDate(
					nextExecuteDateAfterFirstExecuteDate(numExecDate), fromDate)) {
				if (this.lastExecuteDate != null) {
					if (numExecDate <= installments() - 1)
						return numExecDate;
					else
						return installments() - 1;
				} else {
					return numExecDate;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Answers the same window question over the recorded executed dates and returns a list index.
	 * The list must be ascending, as addExecutedTransactionDate keeps it. Example: for [Jan 1, Jan
	 * 5, Jan 9] with a window from Jan 4 to Jan 10, median 1 (Jan 5) is later than Jan 4, so top
	 * becomes 1. Then Jan 1 fails the check and Jan 5 passes, returning 1.
	 */
	public int firstExecutedDateNumFromDate(Date fromDate, Date toDate) {

		ArrayList<Date> executedDates = ScheduledTransactionHandler
				.convertByteArrayToArrayList(executedTransactionsDatesArray);
		if (executedDates != null && executedDates.size() > 0) {
			Date lastExecDate = executedDates.get(executedDates.size() - 1);
			if (DateHelper.isDateEarlierThanDate(lastExecDate, fromDate)) {
				return -1;
			} else {
				Date firstExecDate = executedDates.get(0);
				if (DateHelper.isDateLaterOrSameAsDate(firstExecDate, toDate))
					return -1;
				// The window opens before the first recorded date, and the check above puts that
				// date before toDate, so index 0 is inside.
				if (DateHelper.isDateEarlierThanDate(fromDate, firstExecDate))
					return 0;
			}
		} else
			return -1;

		int lowerExecIndex = 0;
		int topExecIndex = executedDates.size() - 1;

		do {
			// Once two adjacent indices remain, each is tested against the window directly, lower
			// first so the earlier match wins.
			if (topExecIndex - lowerExecIndex == 1) {
				Date compareDate = executedDates.get(lowerExecIndex);
				if (DateHelper.isDateLaterOrSameAsDate(compareDate, fromDate)
						&& DateHelper.isDateEarlierThanDate(compareDate, toDate))
					return lowerExecIndex;
				else {
					compareDate = executedDates.get(topExecIndex);
					if (DateHelper.isDateLaterOrSameAsDate(compareDate,
							fromDate)
							&& DateHelper.isDateEarlierThanDate(compareDate,
									toDate))
						return topExecIndex;
					else
						return -1;
				}
			} else {
				int median = (lowerExecIndex + topExecIndex) / 2;
				Date compareDate = executedDates.get(median);
				// A median date after fromDate becomes the new top; otherwise it becomes the new
				// lower bound, so the first in-window date stays within [lower, top].
				if (DateHelper.isDateLaterThanDate(compareDate, fromDate)) {
					topExecIndex = median;
				} else
					lowerExecIndex = median;
			}
		} while (lowerExecIndex < topExecIndex);

		// Reached only for a one-date list, whose single date the early checks have already placed
		// inside the window.
		return lowerExecIndex;
	}

	/**
	 * For a repeating schedule, this is occurrence executesCount counted from firstExecuteDate;
	 * e.g. executesCount 3 on a weekly schedule gives first date plus 3 weeks.
	 */
	public Date firstWaitingExecuteDate() {
		if (this.getIsRepeatable() == false)
			return this.getExecuteDate();
		else
			return nextExecuteDateAfterFirstExecuteDate(executesCount.intValue());
	}

	public Account getAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(this.accountId);
	}

	public Long getAccountId() {
		return this.accountId;
	}

	public Double getAmount() {
		return this.amount;
	}

	public Boolean getAutoPay() {
		return this.autoPay;
	}

	public Date getCreationDate() {
		return this.creationDate;
	}

	public Double getCreationExchangeRate() {
		return this.creationExchangeRate;
	}

	public String getCurrencyName() {
		return this.currencyName;
	}

	/**
	 * Not a stored field: it reports the next waiting occurrence.
	 */
	public Date getDate() {
		return this.firstWaitingExecuteDate();
	}

	public Date getDateGID() {
		return this.dateGID;
	}

	public String getDesc() {
		return this.desc;
	}

	public Boolean getDisableExecution() {
		return this.disableExecution;
	}

	public Integer getDuration() {
		return this.duration;
	}

	public Integer getDurationUnits() {
		return this.durationUnits;
	}

	/**
	 * Builds a new Date with milliseconds zeroed on each call; executeDate must be set, because
	 * Calendar.setTime dereferences its argument.
	 */
	public Date getExecuteDate() {
		Calendar date = Calendar.getInstance();
		date.setTime(executeDate);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	public byte[] getExecutedTransactionsDatesArray() {
		return executedTransactionsDatesArray;
	}

	public Integer getExecutesCount() {
		return executesCount;
	}

	public Double getFee() {
		return fee;
	}

	public Date getFirstExecuteDate() {
		Calendar date = Calendar.getInstance();
		date.setTime(firstExecuteDate);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	@Override
	public String getGID() {
		return GID;
	}

	public Long getId() {
		return id;
	}

	public Boolean getIsAPNNeedUpdate() {
		return isAPNNeedUpdate;
	}

	public Boolean getIsAPNRegistered() {
		return isAPNRegistered;
	}

	public Boolean getIsRepeatable() {
		return this.isRepeatable;
	}

	public Date getLastExecuteDate() {
		return this.lastExecuteDate;
	}

	public Long getLoanAccountId() {
		return loanAccountId;
	}

	public String getNotes() {
		return this.notes;
	}

	/**
	 * Returns amount unchanged; no exchange rate is applied.
	 */
	public Double getOriginalAmount() {
		return this.amount;
	}

	public String getOriginalCurrency() {
		return this.currencyName;
	}

	/**
	 * Looks up the payee on every call and caches nothing; objectDataXML calls it up to twice per
	 * payload.
	 */
	public Payee getPayee() {
		return DatabaseLayer.getSharedLayer().getPayeeById(this.payeeId);
	}

	public Long getPayeeId() {
		return payeeId;
	}

	public Long getPaymentPlanId() {
		return paymentPlanId;
	}

	public Account getRecipientAccount() {
		return DatabaseLayer.getSharedLayer().getAccountById(
				this.recipientAccountId);
	}

	public Long getRecipientAccountId() {
		return recipientAccountId;
	}

	public ArrayList<TagSTHandlerLink> getTagSTHandlerLinks() {
		return DatabaseLayer.getSharedLayer().getTagSTHandlerLinks(this);
	}

	public ArrayList<Tag> getTags() {
		return DatabaseLayer.getSharedLayer().getTags(this);
	}

	public String getTransactionHandlerType() {
		return transactionHandlerType;
	}

	public Integer getUpdatesCount() {
		return updatesCount;
	}

	public Integer getWaitingExecutesCount() {
		return waitingExecutesCount;
	}

	/**
	 * Equals 73 plus the id's hash, or 73 when id is null, consistent with the id-only equals.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = 73 * hash + (this.id != null ? this.id.hashCode() : 0);
		return hash;
	}

	/**
	 * The helper's period count from first to last date plus one, so the occurrence at
	 * firstExecuteDate is counted; an open-ended schedule reports 0.
	 */
	public int installments() {
		if (this.getLastExecuteDate() == null)
			return 0;
		else
			return DateHelper.numberOfPeriodsFromStartDate(firstExecuteDate,
					lastExecuteDate, durationUnits.intValue(),
					duration.intValue()) + 1;
	}

	/**
	 * Withdraw and deposit handlers check only their own account; every other type needs both the
	 * account and the recipient account to report isOnlineAccount.
	 */
	public boolean isAllAccountsOB() {
		Account account = this.getAccount();
		if (this.getTransactionHandlerType().equals(
				"ScheduledWithdrawTransactionHandler")
				|| this.getTransactionHandlerType().equals(
						"ScheduledDepositTransactionHandler")) {
			return account.isOnlineAccount();
		}

		Account recipientAccount = this.getRecipientAccount();
		return account.isOnlineAccount() && recipientAccount.isOnlineAccount();
	}

	/**
	 * Decides whether date falls on an occurrence. Day positions use start-of-day dates for the
	 * last and first execute dates. Any date on the first occurrence's day matches. For periods
	 * other than days, a later date must equal the rebuilt candidate to the millisecond, so a date
	 * carrying a time of day does not match.
	 */
	public boolean isScheduledForDate(Date date) {
		if (this.getLastExecuteDate() != null) {
			Date lastExecDate = DateHelper.timelessDateFromDate(this
					.getLastExecuteDate());

			Date chDate = DateHelper.timelessDateFromDate(date);
			if (DateHelper.isDateLaterThanDate(chDate, lastExecDate))
				return false;
		}

		Date firstExecDate = DateHelper.timelessDateFromDate(this
				.getFirstExecuteDate());

		// Subtracts hour counts, then adds the change in default-zone offset between the two
		// instants so that daylight-saving shifts do not break day counts. Example: three local
		// midnights later across a one-hour spring-forward gives 71 raw hours + 1 = 72.
		int timeShift = (int) (date.getTime() / 1000l / 3600l - firstExecDate
				.getTime() / 1000l / 3600l)
				+ (TimeZone.getDefault().getOffset(date.getTime()) / 3600 / 1000 - TimeZone
						.getDefault().getOffset(firstExecDate.getTime())
						/ 3600 / 1000);
		// The cast truncates toward zero, so a date 23 hours into the first day still gives
		// relation 0.
		int relation = (int) (1.0 * (double) timeShift / 24);

		// duration units use Calendar field numbers: 1 years, 2 months, 3 weeks, 5 days
		int durationUnit = durationUnits.intValue();
		int dur = duration.intValue();

		if (relation < 0)
			return false;
		else if (relation == 0) {
			return true;
		} else if (this.getIsRepeatable() == false) {
			return false;
		} else {
			// Daily schedules need only divisibility; e.g. with dur 3, relation 6 matches and 7
			// does not.
			if (durationUnit == Calendar.DAY_OF_MONTH) {
				if (relation % dur == 0)
					return true;
				else
					return false;
			} else {
				// Reads the millisecond difference as a date after the epoch, so month and year
				// minus 1970 roughly give the elapsed months and years. Example in a UTC default
				// zone: first Jan 15 and date Mar 15 are 59 days apart, which reads as Mar 1 1970,
				// so month is 2 and year is 0.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(date.getTime()
						- firstExecDate.getTime()));
				int month = calendar.get(Calendar.MONTH);
				int year = calendar.get(Calendar.YEAR) - 1970;

				int day = 0;
				int month2 = 0;
				int year2 = 0;
				int weekNum = 0;

				if (durationUnit == Calendar.DAY_OF_MONTH) {
					day = calendar.get(Calendar.DAY_OF_MONTH)
							- calendar.get(Calendar.DAY_OF_MONTH) % dur - dur;
				}

				// Rounds the elapsed count down to a multiple of dur and then subtracts one more
				// dur, giving a base that is probably below the true occurrence. In the example
				// above, with dur 1, month2 is 2 - 0 - 1 = 1.
				if (durationUnit == Calendar.MONTH) {
					month2 = calendar.get(Calendar.MONTH)
							- calendar.get(Calendar.MONTH) % dur - dur;
				}

				if (durationUnit == Calendar.YEAR) {
					year2 = year - year % dur - dur;
				}

				if (durationUnit == Calendar.WEEK_OF_YEAR) {
					weekNum = calendar.get(Calendar.WEEK_OF_YEAR)
							- calendar.get(Calendar.WEEK_OF_YEAR) % dur - dur;
				}

				// Candidates are base + dur, base and base + 2 * dur, in that order, which covers
				// the rounding of the elapsed count. In the example, base + 1 month gives a shift
				// of 2 months, Mar 15, which matches.
				int[] indexes = new int[] { 1, 0, 2 };

				for (int i = 0; i < 3; i++) {
					int dayShift = 0;
					int monthShift = 0;
					int yearShift = 0;
					int weekNumShift = 0;

					int chIndex = indexes[i];

					if (durationUnit == Calendar.YEAR) {
						yearShift = year2 + chIndex * dur;
					} else if (durationUnit == Calendar.MONTH) {
						monthShift = month2 + chIndex * dur;
						yearShift = year;
					} else if (durationUnit == Calendar.DAY_OF_MONTH) {
						dayShift = day + chIndex * dur;
						monthShift = month;
						yearShift = year;
					} else if (durationUnit == Calendar.WEEK_OF_YEAR) {
						weekNumShift = weekNum + chIndex * dur;
						monthShift = month;
						yearShift = year;
					}

					// Each candidate is rebuilt from firstExecDate, so shifts from earlier
					// iterations do not pile up.
					calendar.setTime(firstExecDate);
					calendar.add(Calendar.DATE, dayShift);
					calendar.add(Calendar.MONTH, monthShift);
					calendar.add(Calendar.YEAR, yearShift);
					calendar.add(Calendar.WEEK_OF_YEAR, weekNumShift);
					Date newDate = calendar.getTime();

					// The day difference is a double, so it is zero only when the two instants are
					// equal to the millisecond.
					double dateDiff = (double) (date.getTime() - newDate
							.getTime())
							/ (60 * 60 * 1000 * 24);
					if (dateDiff == 0) {
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * Returns the index of the last occurrence inside [fromDate, toDate), or -1. Unlike
	 * firstExecuteDateNumFromDate, it does not move toDate to lastExecuteDate; a bounded schedule
	 * instead caps the index at installments() - 1 below.
	 */
	public int lastExecuteDateNumFromDate(Date fromDate, Date toDate) {

		if (getIsRepeatable() == false) {
			if (DateHelper.isDateLaterOrSameAsDate(firstExecuteDate,
					fromDate)) {
				if (DateHelper.isDateEarlierThanDate(firstExecuteDate,
						toDate)) {
					return 0;
				} else {
					return -1;
				}
			} else
				return -1;
		} else {
			if (DateHelper.isDateEarlierThanDate(toDate, firstExecuteDate))
				return -1;
			if (getLastExecuteDate() != null
					&& DateHelper.isDateEarlierThanDate(getLastExecuteDate(),
							fromDate))
				return -1;
		}

		int firstRepeat;
		int lastRepeat = 1;

		// widen the search range tenfold until it reaches past toDate
		do {
			firstRepeat = lastRepeat - 1;
			lastRepeat *= 10;
		} while (DateHelper.isDateEarlierThanDate(
				nextExecuteDateAfterFirstExecuteDate(lastRepeat), toDate));

		// Gives the last occurrence at or before toDate. Example: weekly from Jan 1 with toDate
		// Jan 15 gives 2 exactly, and the step below turns it into 1 (Jan 8), because the bound is
		// exclusive.
		int numExecDate = findNearestLeftDateNumForDate(toDate, firstRepeat,
				lastRepeat);

		Date nearestDate = nextExecuteDateAfterFirstExecuteDate(numExecDate);

		if (((Long) (toDate.getTime() - nearestDate.getTime())) == 0
				&& numExecDate >= 0) {
			numExecDate--;
		}

		if (numExecDate >= 0) {
			if (DateHelper.isDateLaterOrSameAsDate(
					nextExecuteDateAfterFirstExecuteDate(numExecDate), fromDate)) {
				if (this.lastExecuteDate != null) {
					if (numExecDate <= installments() - 1)
						return numExecDate;
					else
						return installments() - 1;
				} else {
					return numExecDate;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Returns the final stored entry, which is the latest one while the list is kept ascending, or
	 * null when none are recorded.
	 */
	public Date lastExecutedDate() {
		ArrayList<Date> dates = ScheduledTransactionHandler
				.convertByteArrayToArrayList(executedTransactionsDatesArray);
		if (dates != null && !dates.isEmpty()) {
			return dates.get(dates.size() - 1);
		}
		return null;
	}

	/**
	 * Takes the first assignment in the order the database layer returns, without the
	 * assignment-number sort that categoriesArray applies.
	 */
	public Category mainCategory() {
		List<CategoryAssigment> assigments = this.categoriesAssigments();
		if (assigments != null && assigments.size() > 0) {
			return assigments.get(0).getCategory();
		}
		return null;
	}

	/**
	 * One period after executeDate.
	 */
	public Date nextExecuteDate() {
		return nextExecuteDateWithNum(1);
	}

	/**
	 * Adds duration * number units in a single Calendar.add, so month-end clamping is measured
	 * from the first date each time. Example: monthly from Jan 31 gives Feb 28 or 29 for n=1 and
	 * Mar 31 for n=2. For n=0 it returns the field itself, not a copy.
	 */
	public Date nextExecuteDateAfterFirstExecuteDate(int number) {
		if (number == 0)
			return firstExecuteDate;

		Calendar date = Calendar.getInstance();
		date.setTime(firstExecuteDate);

		// duration units use Calendar field numbers: 1 years, 2 months, 3 weeks, 5 days
		if (this.durationUnits.intValue() == Calendar.DAY_OF_MONTH) {
			date.add(Calendar.DAY_OF_MONTH, this.duration.intValue() * number);
		} else if (this.durationUnits.intValue() == Calendar.MONTH) {
			date.add(Calendar.MONTH, this.duration.intValue() * number);
		} else if (this.durationUnits.intValue() == Calendar.YEAR) {
			date.add(Calendar.YEAR, this.duration.intValue() * number);
		} else if (this.durationUnits.intValue() == Calendar.WEEK_OF_YEAR) {
			date.add(Calendar.WEEK_OF_YEAR, this.duration.intValue() * number);
		}

		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	/**
	 * Counts from executeDate, which the getter has already truncated, rather than from
	 * firstExecuteDate.
	 */
	public Date nextExecuteDateWithNum(int num) {
		if (num == 0)
			return this.getExecuteDate();

		Calendar date = Calendar.getInstance();
		date.setTime(this.getExecuteDate());

		if (this.durationUnits.intValue() == Calendar.DAY_OF_MONTH) {
			date.add(Calendar.DAY_OF_MONTH, this.duration.intValue() * num);
		} else if (this.durationUnits.intValue() == Calendar.MONTH) {
			date.add(Calendar.MONTH, this.duration.intValue() * num);
		} else if (this.durationUnits.intValue() == Calendar.YEAR) {
			date.add(Calendar.YEAR, this.duration.intValue() * num);
		} else if (this.durationUnits.intValue() == Calendar.WEEK_OF_YEAR) {
			date.add(Calendar.WEEK_OF_YEAR, this.duration.intValue() * num);
		}
		return date.getTime();
	}

	/**
	 * Joins GID, updatesCount and executesCount, e.g. "G-2-5", so the id changes whenever either
	 * counter changes.
	 */
	public String nextTransactionGID() {
		return GID + "-" + updatesCount + "-" + executesCount;
	}

	@Override
	public String objectDataXML() {
		// Starts from the superclass XML. Each of the three handler types replaces it entirely
		// with its own opening tag; any other type keeps the superclass text and gets only the
		// child elements appended.
		StringBuilder result = new StringBuilder(super.objectDataXML());

		if (this.entityName().equals("ScheduledWithdrawTransactionHandler")) {
			// Text fields pass through URLHelper.addXMLSpecialChars, amounts through
			// NumberHelper.formatDoubleForSync and durationUnits through
			// DateHelper.convertAndroidUnitToIOSUnit. Locale.US fixes the number format, and
			// booleans are written as 1 or 0.
			result = new StringBuilder(
					String.format(
							Locale.US,
							"<objectData objectGID='%s' type='%s' desc='%s' notes='%s' payeeName='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' disableExecution='%d' updatesCount='%d' autoPay='%d'>",
							GID,
							SCHEDULED_TRANSACTION_TYPE_EXPENSE_NAME,
							URLHelper.addXMLSpecialChars(desc),
							URLHelper.addXMLSpecialChars(notes),
							URLHelper.addXMLSpecialChars(getPayee() == null ? ""
									: getPayee().getName().trim()),
							NumberHelper.formatDoubleForSync(amount),
							URLHelper.addXMLSpecialChars(currencyName),
							(isRepeatable == true) ? 1 : 0,
							duration,
							DateHelper
									.convertAndroidUnitToIOSUnit(durationUnits),
							getAccount() != null ? getAccount().getGID() : "",
							DateHelper.dateToString(creationDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(executeDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(firstExecuteDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(lastExecuteDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							waitingExecutesCount, executesCount,
							(disableExecution == true) ? 1 : 0, updatesCount,
							(autoPay == true) ? 1 : 0));
		} else if (this.entityName().equals(
				"ScheduledDepositTransactionHandler")) {
			result = new StringBuilder(
					String.format(
							Locale.US,
							"<objectData objectGID='%s' type='%s' desc='%s' notes='%s' payeeName='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' disableExecution='%d' updatesCount='%d' autoPay='%d'>",
							GID,
							SCHEDULED_TRANSACTION_TYPE_INCOME_NAME,
							URLHelper.addXMLSpecialChars(desc),
							URLHelper.addXMLSpecialChars(notes),
							URLHelper.addXMLSpecialChars(getPayee() == null ? ""
									: getPayee().getName().trim()),
							NumberHelper.formatDoubleForSync(amount),
							URLHelper.addXMLSpecialChars(currencyName),
							(isRepeatable == true) ? 1 : 0,
							duration,
							DateHelper
									.convertAndroidUnitToIOSUnit(durationUnits),
							getAccount() != null ? getAccount().getGID() : "",
							DateHelper.dateToString(creationDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(executeDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(firstExecuteDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(lastExecuteDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							waitingExecutesCount, executesCount,
							(disableExecution == true) ? 1 : 0, updatesCount,
							(autoPay == true) ? 1 : 0));
		} else if (this.entityName().equals(
				"ScheduledTransferTransactionHandler")) {
			// The transfer layout puts payeeName before notes and adds recipientAccountGID, with
			// an empty string when that account cannot be loaded.
			result = new StringBuilder(
					String.format(
							Locale.US,
							"<objectData objectGID='%s' type='%s' desc='%s' payeeName='%s' notes='%s' amount='%s' currencyName='%s' isRepeatable='%d' duration='%d' durationUnits='%d' accountGID='%s' creationDate='%s' executeDate='%s' firstExecuteDate='%s' lastExecuteDate='%s' waitingExecutesCount='%d' executesCount='%d' disableExecution='%d' recipientAccountGID='%s' updatesCount='%d' autoPay='%d'>",
							GID,
							SCHEDULED_TRANSACTION_TYPE_TRANSFER_NAME,
							URLHelper.addXMLSpecialChars(desc),
							URLHelper.addXMLSpecialChars(getPayee() == null ? ""
									: getPayee().getName().trim()),
							URLHelper.addXMLSpecialChars(notes),
							NumberHelper.formatDoubleForSync(amount),
							URLHelper.addXMLSpecialChars(currencyName),
							(isRepeatable == true) ? 1 : 0,
							duration,
							DateHelper
									.convertAndroidUnitToIOSUnit(durationUnits),
							getAccount() != null ? getAccount().getGID() : "",
							DateHelper.dateToString(creationDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(executeDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(firstExecuteDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							DateHelper.dateToString(lastExecuteDate,
									"yyyy-MM-dd HH:mm:ss Z"),
							waitingExecutesCount, executesCount,
							(disableExecution == true) ? 1 : 0,
							(getRecipientAccount() != null ? getRecipientAccount()
									.getGID() : ""), updatesCount,
							(autoPay == true) ? 1 : 0));
		}

		// Assignments without a category are skipped; the rest appear in database order with their
		// own split amounts.
		result.append("<categories>");
		for (CategoryAssigment assigment : this.categoriesAssigments()) {
			if (assigment.getCategory() != null) {
				result.append(String
						.format(Locale.US,
								"<category objectGID='%s' amount='%s'></category>",
								URLHelper.addXMLSpecialChars(assigment
										.getCategory().getGID()),
								NumberHelper.formatDoubleForSync(assigment
										.getAmount())));
			}
		}
		result.append("</categories>");
		result.append("<executedDates>");
		// Executed dates are written in stored order, which is ascending when they were added
		// through addExecutedTransactionDate.
		for (Date date : convertByteArrayToArrayList(executedTransactionsDatesArray)) {
			result.append(String.format(
					Locale.US,
					"<executedDate date='%s'></executedDate>",
					DateHelper.dateToString(date,
							"yyyy-MM-dd HH:mm:ss Z")));
		}
		result.append("</executedDates>");
		result.append("<tags_list>");
		for (Tag tag : this.getTags()) {
			result.append(String.format(
					Locale.US,
					"<tag objectGID='%s'></tag>",
					(URLHelper.addXMLSpecialChars(tag.getGID()))));
		}
		result.append("</tags_list>");
		result.append("</objectData>");

		return result.toString();
	}

	/**
	 * Unlinks by storing a null handler id on each assignment and saving it at once.
	 */
	public void removeCategoriesAssigments(
			List<CategoryAssigment> categoriesAssigments) {
		for (CategoryAssigment categoryAssigment : categoriesAssigments) {
			categoryAssigment.setScheduledTransactionId(null);
			DatabaseLayer.getSharedLayer().updateEntity(categoryAssigment);
		}
	}

	/**
	 * The occurrence after the first waiting one; a non-repeating handler returns executeDate for
	 * both.
	 */
	public Date secondWaitingExecuteDate() {
		if (this.getIsRepeatable() == false)
			return this.getExecuteDate();
		else
			return nextExecuteDateAfterFirstExecuteDate(executesCount.intValue() + 1);
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public void setAutoPay(Boolean autoPay) {
		this.autoPay = autoPay;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setCreationExchangeRate(Double creationExchangeRate) {
		this.creationExchangeRate = creationExchangeRate;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public void setDateGID(Date dateGID) {
		this.dateGID = dateGID;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDisableExecution(Boolean disableExecution) {
		this.disableExecution = disableExecution;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setDurationUnits(Integer durationUnits) {
		this.durationUnits = durationUnits;
	}

	/**
	 * Stores a new millisecond-truncated Date, so later changes to the caller's object do not
	 * reach the field; a null argument throws from Calendar.setTime.
	 */
	public void setExecuteDate(Date executeDate) {
		Calendar date = Calendar.getInstance();
		date.setTime(executeDate);
		date.set(Calendar.MILLISECOND, 0);
		this.executeDate = date.getTime();
	}

	public void setExecutedTransactionsDatesArray(
			byte[] executedTransactionsDatesArray) {
		this.executedTransactionsDatesArray = executedTransactionsDatesArray;
	}

	/**
	 * Null becomes 0, so code that calls intValue on the count never unboxes null.
	 */
	public void setExecutesCount(Integer executesCount) {
		if (executesCount == null)
			this.executesCount = (0);
		else
			this.executesCount = executesCount;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public void setFirstExecuteDate(Date firstExecuteDate) {
		Calendar date = Calendar.getInstance();
		date.setTime(firstExecuteDate);
		date.set(Calendar.MILLISECOND, 0);
		this.firstExecuteDate = date.getTime();
	}

	@Override
	public void setGID(String gID) {
		this.GID = gID;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Sets the last date to occurrence value - 1; e.g. 4 monthly installments from Jan 15 give Apr
	 * 15, and 0 clears the end so the schedule runs open-ended.
	 */
	public void setInstallments(int value) {
		Date lastDate = null;
		if (value != 0)
			lastDate = nextExecuteDateAfterFirstExecuteDate(value - 1);

		setLastExecuteDate(lastDate);
	}

	public void setIsAPNNeedUpdate(Boolean isAPNNeedUpdate) {
		this.isAPNNeedUpdate = isAPNNeedUpdate;
	}

	public void setIsAPNRegistered(Boolean isAPNRegistered) {
		this.isAPNRegistered = isAPNRegistered;
	}

	public void setIsRepeatable(Boolean isRepeatable) {
		this.isRepeatable = isRepeatable;
	}

	public void setLastExecuteDate(Date lastExecuteDate) {
		this.lastExecuteDate = lastExecuteDate;
	}

	public void setLoanAccountId(Long loanAccountId) {
		this.loanAccountId = loanAccountId;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setPayeeId(Long payeeId) {
		this.payeeId = payeeId;
	}

	public void setPaymentPlanId(Long paymentPlanId) {
		this.paymentPlanId = paymentPlanId;
	}

	public void setRecipientAccountId(Long recipientAccountId) {
		this.recipientAccountId = recipientAccountId;
	}

	public void setTransactionHandlerType(String transactionHandlerType) {
		this.transactionHandlerType = transactionHandlerType;
	}

	public void setUpdatesCount(Integer updatesCount) {
		if (updatesCount == null)
			this.updatesCount = (0);
		else
			this.updatesCount = updatesCount;
	}

	public void setWaitingExecutesCount(Integer waitingExecutesCount) {
		if (waitingExecutesCount == null)
			this.waitingExecutesCount = (0);
		else
			this.waitingExecutesCount = waitingExecutesCount;
	}

	@Override
	public int syncObjectType() {
		return 3;
	}

	/**
	 * Sorted by String natural order, which is case-sensitive.
	 */
	public ArrayList<String> tagsNames() {
		ArrayList<String> result = new ArrayList<String>();

		for (Tag tag : this.getTags()) {
			result.add(tag.getName());
		}
		Collections.sort(result);

		return result;
	}

	@Override
	public String toString() {
		return ("id: " + this.getId() + "; desc: " + this.getDesc()
				+ "; repeat: " + this.isRepeatable);
	}

	/**
	 * Maps the three scheduled handler types to transaction types; any other string, including an
	 * empty one, gives TransactionTypeAll.
	 */
	public int transactionType() {
		if (this.transactionHandlerType
				.equals("ScheduledWithdrawTransactionHandler")) {
			return Transaction.TransactionTypeEnum.TransactionTypeExpense;
		} else if (this.transactionHandlerType
				.equals("ScheduledDepositTransactionHandler")) {
			return Transaction.TransactionTypeEnum.TransactionTypeIncome;
		} else if (this.transactionHandlerType
				.equals("ScheduledTransferTransactionHandler")) {
			return Transaction.TransactionTypeEnum.TransactionTypeTransfer;
		} else {
			return Transaction.TransactionTypeEnum.TransactionTypeAll;
		}
	}
}
