package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTagsPredicate;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomReport extends SyncObject implements Serializable {
  private Long userId;
  private Long id;
  private Date dateGID = new Date();
  private Date creationDate;
  private Date fromDate;
  private Date toDate;
  private Integer breakdownPeriod = 0;
  private String name = "";
  private Integer predefinedReportType = 0;
  private String reportSortingType;
  private Integer mainDataType = 0;
  private Boolean isReportSaved = false;
  private Integer chartType = 0;
  private Integer chartOptions = 0;
  private Integer predefinedDatesPeriod = 0;
  private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

  private Integer state;
  public String currencyName;
  private byte[] filtersArray;

  private transient ArrayList<TransactionsFilter> convertedByteArrayToArrayList = null;

  private List<Object> groupersArray;

  public void calculateReportData() {
    // Period 7 takes its range from the data itself, and period 6 keeps the stored fromDate and
    // toDate. Every other period is computed from the current date.
    if (predefinedDatesPeriod == 7) {
      // all time: take the min and max dates of the filtered data
      List<Date> list;
      // Report type 9 gets its range only from the accounts picked in the accounts filter. This
      // assumes that filter is present, since a null filter throws here.
      if (predefinedReportType != 9) {
        list = calculateMinMaxDatesForAllTimeAllFiltersObjects();
      } else {
        TransactionsFilterByAccounts dataFilter = (TransactionsFilterByAccounts) getTransactionFilterOfClass(TransactionsFilterByAccounts.class);

        List<Account> accountList = new ArrayList<Account>();
        for(Account account : getUser().getAccounts()) {
          if(dataFilter.getFilterObjectsArray().contains(account.getGID())) {
            accountList.add(account);
          }
        }

        list = ObdeTraManager.sharedManager().getMinMaxDatesFromAccounts(accountList);
      }

      // With no data the range widens to distant past through distant future. For example, a
      // one-element list gives fromDate = list[0] and toDate = distantFuture.
      Date maxDate = list != null && list.size() > 0 ? list.get(0) : DateHelper.distantPast();
      Date endDate = list != null && list.size() > 1 ? list.get(1) : DateHelper.distantFuture();
      fromDate = maxDate;
      toDate = endDate;
    } else if (predefinedDatesPeriod != 6) {
      // Forecast dates are used for type 2, and for custom reports (type 0) that include scheduled
      // transactions.
      if ((predefinedReportType == 0 && includeSheduledTransactions) || predefinedReportType == 2) {
        // forecast is checked
        fromDate = DateHelper.timePeriodForecastStartDate(predefinedDatesPeriod);
        toDate = DateHelper.timePeriodForecastEndDate(predefinedDatesPeriod);
      } else {
        fromDate = DateHelper.startDateForPeriod(predefinedDatesPeriod);
        toDate = DateHelper.endDateForPeriod(predefinedDatesPeriod);
      }
    }

    try {
      // execute scheduled transactions up to the report end date
      if(includeSheduledTransactions) {
        autoExecuteSTUntilDate(toDate);
      }

      ArrayList<TransactionsFilter> filtersArray = convertByteArrayToArrayList(this.filtersArray);
      // The currency is derived from the filters before any generator runs, so the generators see
      // the report currency.
      currencyName = calculateReportCurrencyFromFilters(filtersArray);

      // For custom reports (type 0) the generator is picked by mainDataType. The paired values,
      // such as 4/8, 16/32 and 64/128, share one generator. Predefined reports are dispatched by
      // their own type number.
      if (predefinedReportType == 0) {
        switch (mainDataType) {
          case 1:
            generateReportForMainDataTypeAccounts();
            break;
          case 2:
            generateReportForMainDataTypeBudgets();
            break;
          case 4:
          case 8:
            generateReportForMainDataTypeCategories();
            break;
          case 16:
          case 32:
            generateReportForMainDataTypePayees();
            break;
          case 64:
          case 128:
            generateReportForMainDataTypeTags();
            break;
          case 256:
          case 512:
            generatePredefinedSpreadSheetReport();
          default:
            break;
        }
      } else {
        switch (predefinedReportType) {
          case 1:
          case 2:
          case 3:
          case 4:
            generateReportForMainDataTypeAccounts();
            break;
          case 5:
          case 6:
            generateReportForMainDataTypeBudgets();
            break;
          case 7:
          case 10:
          case 11:
            generateReportForMainDataTypeCategories();
            break;
          case 8:
          case 12:
            generateReportForMainDataTypePayees();

            break;
          case 9:
            generatePredefinedStatisticsReport();

            break;
          case 13:
            generatePredefinedProfitAndLossReport();
            break;
          case 14:
          case 15:
            generateReportForMainDataTypeTags();
            break;
          case 16:
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
            generatePredefinedSpreadSheetReport();
            break;
          default:
            break;
        }
      }

      // With no sorting type yet, the first supported group sorting attribute becomes the default.
      if(reportSortingType == null) {
        List<String> groupingInfo = supportedGroupSortingAttributes();
        if(!groupingInfo.isEmpty()) {
          reportSortingType = groupingInfo.get(0);
        }
      }

      if (reportSortingType != null && reportSortingType.length() > 0) {
        List<String> groupingInfo = supportedGroupSortingAttributes();
        if(!groupingInfo.isEmpty()) {
          setReportSortingType(groupingInfo.get(0));
        } else {
          sortReportData(reportSortingType);
        }
      } else {
        sortReportData(reportSortingType);
      }

      // State 3 marks a finished report and state 4 a failed one. Any exception thrown while
      // generating is caught here rather than passed to the caller.
      setState(3);
    } catch (Exception ex) {
      Log.e("CustomReport", "calculateReportData ex:" + ex, ex);
      setState(4);
      // report failed
    }
  }

  public byte[] convertArrayListToByteArray(List<TransactionsFilter> filters) {
    if (filters == null)
      return null;

    byte[] bytes = null;
    try {
      // convert the list to a stream
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      for (TransactionsFilter f : filters) {
        try {
          // write the class name and the serialized filter to the stream
          dos.writeUTF(f.getClass().getSimpleName() + "---------" + f.serializeObject());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      bytes = bos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bytes;
  }

  /**
   * The first result is cached in a transient field and returned on every later call whatever
   * bytes are passed in, so a changed filtersArray is only picked up once that field is reset to
   * null. The cache is not serialized, so a deserialized report parses the bytes again.
   */
  public ArrayList<TransactionsFilter> convertByteArrayToArrayList(byte[] s) {
    // convert from cache values
    if (convertedByteArrayToArrayList != null) {
      return  convertedByteArrayToArrayList;
    }

    ArrayList<TransactionsFilter> arrayList = new ArrayList<>();
    if (s != null) {
      try {
        // Read the bytes and convert them to the list
        ByteArrayInputStream bis = new ByteArrayInputStream(s);
        DataInputStream dis = new DataInputStream(bis);

        try {
          // Each record is one writeUTF string, read back until the stream is empty. A parse error
          // stops the loop, and the filters read so far stay in the list.
          while (dis.available() > 0) {
            TransactionsFilter f;
            String string = dis.readUTF();
            // A record with exactly two parts is routed by its class name. Anything else,
            // including a serialized body that itself contains the separator, is handed whole to
            // the generic deserializer.
            String[] strings = string.split("---------");
            if (strings.length == 2) {
            if (strings[0].equals("TransactionsFilterByAccountBalanceDisplayMode")) {
              f =  TransactionsFilterByAccountBalanceDisplayMode.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByAccounts")) {
              f =  TransactionsFilterByAccounts.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByBudgets")) {
              f =  TransactionsFilterByBudgets.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByCategories")) {
              f =  TransactionsFilterByCategories.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByDatesRange")) {
              f =  TransactionsFilterByDatesRange.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByPayees")) {
              f =  TransactionsFilterByPayees.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByTags")) {
              f =  TransactionsFilterByTags.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterBySpreadSheetPeriod")) {
              f =  TransactionsFilter.deserializeObject(strings[1], TransactionsFilterBySpreadSheetPeriod.class);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByTagsPredicate")) {
              f =  TransactionsFilter.deserializeObject(strings[1], TransactionsFilterByTagsPredicate.class);
              arrayList.add(f);
            } else {
              f =  TransactionsFilter.deserializeObject(strings[1]);
              arrayList.add(f);
            }
            }
            else {
              f =  TransactionsFilter.deserializeObject(string);
              arrayList.add(f);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    convertedByteArrayToArrayList = arrayList;

    return arrayList;
  }

  @Override
  public String entityName() {
    return "CustomReport";
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null)) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    if (!(obj instanceof CustomReport)) {
      return false;
    }

    CustomReport other = (CustomReport) obj;

    // Equality compares ids only, and a report without an id makes this throw. hashCode also uses
    // only the id, so the two stay consistent.
    return other.getId().longValue() == this.getId().longValue();
  }

  public Integer getBreakdownPeriod() {
    return breakdownPeriod;
  }

  public Integer getChartOptions() {
    return chartOptions;
  }

  public Integer getChartType() {
    return chartType;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  public Date getDateGID() {
    return dateGID;
  }

  public byte[] getFiltersArray() {
    return filtersArray;
  }

  public Date getFromDate() {
    return fromDate;
  }

  @Override
  public String getGID() {
    return GID;
  }

  public List<Object> getGroupersArray() {
    return groupersArray;
  }

  public Long getId() {
    return id;
  }

  /**
   * A null mainDataType is returned as 0, so callers can unbox it. The field itself is still read
   * directly elsewhere in this class.
   */
  public Integer getMainDataType() {
    // mainDataType may be null
    if(mainDataType == null) return 0;

    return mainDataType;
  }

  public String getName() {
    return name;
  }

  public Integer getPredefinedDatesPeriod() {
    return predefinedDatesPeriod;
  }

  public Integer getPredefinedReportType() {
    return predefinedReportType;
  }

  public String getReportSortingType() {
    return reportSortingType;
  }

  /**
   * Unboxing a null state throws, so this must not be called before setState has run.
   */
  public int getState() {
    return state;
  }

  public String getTitleName() {
    Context ctx = AppDelegate.getContext();

    // Saved reports show their user-given name with a "saved" suffix. Only unsaved reports use the
    // type-based title.
    if (isReportSaved) {
      return String.format(java.util.Locale.US, "%s (%s)", name, ctx.getResources().getString(R.string.LBL_REPORT_SAVED2));
    } else {
      switch (predefinedReportType) {
        case 1:
          return ctx.getResources().getString(R.string.LBL_BALANCE_OVER_TIME);
        case 2:
          return ctx.getResources().getString(R.string.LBL_REPORT_FORECAST);
        case 3:
          return ctx.getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE);
        case 4:
          return ctx.getResources().getString(R.string.LBL_CASHFLOW);
        case 5:
          return ctx.getResources().getString(R.string.LBL_BALANCE_OVER_TIME);
        case 6:
          return ctx.getResources().getString(R.string.LBL_REPORT_COMPARE_BUDGETS);
        case 7:
          // For paired types, the first value of each pair (4, 16, 64) selects the expense title,
          // and any other value selects the income title.
          if (mainDataType == 4) {
            return ctx.getResources().getString(R.string.LBL_COMPARE_EXPENSE_CATEGORIES);
          } else {
            return ctx.getResources().getString(R.string.LBL_COMPARE_INCOME_CATEGORIES);
          }
        case 8:
          if (mainDataType == 16) {
            return ctx.getResources().getString(R.string.LBL_COMPARE_EXPENSE_PAYEES);
          } else {
            return ctx.getResources().getString(R.string.LBL_COMPARE_INCOME_PAYEES);
          }
        case 9:
          return ctx.getResources().getString(R.string.LBL_REPORT_STATISTICS);
        case 10:
          return ctx.getResources().getString(R.string.LBL_REPORT_CATEGORIES_DRILLDOWN);
        case 11:
          if (mainDataType == 4) {
            return ctx.getResources().getString(R.string.LBL_EXPENSE_CATEGORY_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_INCOME_CATEGORY_OVER_TIME);
          }
        case 12:
          if (mainDataType == 16) {
            return ctx.getResources().getString(R.string.LBL_EXPENSE_PAYEE_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_INCOME_PAYEE_OVER_TIME);
          }
        case 13:
          return ctx.getResources().getString(R.string.LBL_PROFIT_AND_LOSS);
        case 14:
          if (mainDataType == 64) {
            return ctx.getResources().getString(R.string.LBL_COMPARE_EXPENSE_TAGS);
          } else {
            return ctx.getResources().getString(R.string.LBL_COMPARE_INCOME_TAGS);
          }
        case 15:
          if (mainDataType == 64) {
            return ctx.getResources().getString(R.string.LBL_EXPENSE_TAG_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_INCOME_TAG_OVER_TIME);
          }
        case 16:
        case 17:
        case 18:
          // Spreadsheet types 16–18 choose expense or income from reportTypeOptions, where 1 means
          // expenses, as isIncome treats 2 as income.
          if (reportTypeOptions() == 1) {
            return ctx.getResources().getString(R.string.LBL_BREAKDOWN_EXPENSES_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_BREAKDOWN_INCOMES_OVER_TIME);
          }
        case 19:
          return ctx.getResources().getString(R.string.LBL_BREAKDOWN_PAYEES_OVER_CATEGORIES);
        case 20:
          return ctx.getResources().getString(R.string.LBL_BREAKDOWN_CATEGORIES_OVER_TAGS);
        case 21:
          return ctx.getResources().getString(R.string.LBL_BREAKDOWN_PAYEES_OVER_TAGS);
        default:
          return ctx.getResources().getString(R.string.LBL_REPORT_CUSTOM);
      }
    }
  }

  public Date getToDate() {
    return toDate;
  }

  public TransactionsFilter getTransactionFilterOfClass(Class<?> c) {
    ArrayList<TransactionsFilter> filtersArray = convertByteArrayToArrayList(getFiltersArray());

    for (TransactionsFilter filter : filtersArray) {
      if (c.isInstance(filter)) {
        return filter;
      }
    }

    return null;
  }

  /**
   * Maps a mainDataType to the filter class that holds its selected objects. Unlisted values
   * return null, and the lookup then finds nothing.
   */
  public Class getTransactionsFilterClassForMainData(int mainDataType) {
    switch (mainDataType) {
      case 1:
        return TransactionsFilterByAccounts.class;

      case 2:
        return TransactionsFilterByBudgets.class;

      case 4:
      case 8:
        return TransactionsFilterByAccounts.class;

      case 16:
      case 32:
        return TransactionsFilterByPayees.class;

      case 64:
      case 128:
        return TransactionsFilterByTags.class;

      default:
        return null;
    }
  }

  public TransactionsFilter getTransactionsMainDataFilter() {
    return getTransactionFilterOfClass(getTransactionsFilterClassForMainData(mainDataType));
  }

  /**
   * The list is a fresh copy, so adding to it leaves the cached filter list unchanged. The main
   * data filter is also one of the stored filters, so it can appear twice in the result.
   */
  public ArrayList<TransactionsFilter> getTransactionsSubFilters() {
    ArrayList<TransactionsFilter> transactionFetchFilterArray = new ArrayList<>();
    transactionFetchFilterArray.addAll(convertByteArrayToArrayList(getFiltersArray()));

    TransactionsFilter mainDataFilter = getTransactionsMainDataFilter();
    if (mainDataFilter != null) {
      transactionFetchFilterArray.add(mainDataFilter);
    }

    return transactionFetchFilterArray;
  }

  /**
   * The user is looked up again on every call, not held by the report.
   */
  public User getUser() {
    return DatabaseLayer.getSharedLayer().getUserWithId(userId);
  }

  public Long getUserId() {
    return userId;
  }

  @Override
  public int hashCode() {
    // A null id hashes to the constant 67.
    return 67 + (this.id == null ? 0 : this.id.hashCode());
  }

  public Boolean isIncludeSheduledTransactions() {
    return includeSheduledTransactions;
  }

  public boolean isIncome() {
    return reportTypeOptions() == 2;
  }

  public Boolean isReportSaved() {
    return isReportSaved;
  }

  @Override
  public String objectDataXML() {
    // Numbers use Locale.US so digits and separators stay the same on every device.
    // breakdownPeriod is converted to the other platform's unit before writing. An empty or null
    // sorting type is written as "default".
    String string = String.format(java.util.Locale.US,
      "<objectData objectGID='%s' name='%s' predefinedReportType='%d' creationDate='%s' currencyName='%s' mainDataType='%d' chartType='%d' chartOptions='%d' predefinedDatesPeriod='%d' fromDate='%s' toDate='%s' breakdownPeriod='%d' includeSheduledTransactions='%d' reportSortingType='%s'>\n",
      URLHelper.addXMLSpecialChars(getGID()), URLHelper.addXMLSpecialChars(this.getName()), this.getPredefinedReportType().intValue(), DateHelper.dateToString(this.getCreationDate(), "yyyy-MM-dd HH:mm:ss Z"), URLHelper.addXMLSpecialChars(currencyName), this.getMainDataType().intValue(), this.getChartType().intValue(), this.getChartOptions().intValue(),
      this.getPredefinedDatesPeriod().intValue(), DateHelper.dateToString(this.getFromDate(), "yyyy-MM-dd HH:mm:ss Z"), DateHelper.dateToString(this.getToDate(), "yyyy-MM-dd HH:mm:ss Z"), DateHelper.convertAndroidUnitToIOSUnit(breakdownPeriod),
      this.isIncludeSheduledTransactions() ? 1 : 0, URLHelper.addXMLSpecialChars(reportSortingType != null && !reportSortingType.equals("") ? reportSortingType : "default"));

    StringBuilder string2 = new StringBuilder(string);
    // filters
    string2.append("<filters>\n");

    // Filters are written in their stored order, each as its own XML element inside the filters
    // element.
    ArrayList<TransactionsFilter> filtersArray = convertByteArrayToArrayList(getFiltersArray());

    for (TransactionsFilter f : filtersArray) {
      string2.append(String.format(Locale.US, "%s\n", f.xmlString()));
    }

    string2.append("</filters>\n");
    // end filters
    string2.append("</objectData>\n");
    return string2.toString();
  }
}
