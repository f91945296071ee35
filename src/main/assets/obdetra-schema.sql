-- Schema of the database a new install starts from (asset obdetra.sql, an SQLite file built from
-- this text by scripts/build-db.py). It is the schema at DataBaseHelper.CURRENT_VERSION = 9:
-- every table and column that DatabaseLayer reads and writes, in the column order its
-- get...FromCursor readers expect (they read by position), with the definitions the upgrade
-- steps of DataBaseHelper.onUpgrade give an older database.
--
-- The file holds no rows: on first start ObdeTraManager.getUser() creates the user, its
-- AppSettings row, the CommonSettings row and the initial categories through DataAccessor.
--
-- Dates are stored as epoch milliseconds (INTEGER), flags as 0/1 (INTEGER), amounts as DOUBLE,
-- serialized arrays as BLOB. Columns named unreadColumnN hold a position that a cursor reader
-- skips; no code reads or writes them.

-- user_version = CURRENT_VERSION, so SQLiteOpenHelper runs neither onCreate nor onUpgrade on the
-- copied file.
PRAGMA user_version = 9;

CREATE TABLE "android_metadata" ("locale" TEXT DEFAULT 'en_US');
INSERT INTO "android_metadata" VALUES ('en_US');

CREATE TABLE "User" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "protectionPassword" VARCHAR,
    "syncEnabled" INTEGER DEFAULT 0,
    "syncInitialImportDone" INTEGER DEFAULT 0,
    "syncLogin" VARCHAR,
    "syncPassword" VARCHAR,
    "syncOperationsEnabled" INTEGER DEFAULT 0,
    "syncRevision" INTEGER DEFAULT 0,
    "syncUserId" INTEGER DEFAULT 0,
    "syncMigrationState" INTEGER DEFAULT 0,
    "touchIDEnabled" INTEGER DEFAULT 0
);

CREATE TABLE "CommonSettings" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "needMigrationDecision" INTEGER DEFAULT 0,
    "currentUser" INTEGER,
    "syncedPaidSubscriptions" BLOB
);

CREATE TABLE "AppSettings" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "appMode" INTEGER DEFAULT 0,
    "budgetLowWarningPercent" DOUBLE DEFAULT 0,
    "budgetTransactionsPanel1Mode" INTEGER DEFAULT 0,
    "budgetTransactionsPanel2Mode" INTEGER DEFAULT 0,
    "clearTransactionOnCreation" INTEGER DEFAULT 0,
    "currenciesToDisplay" VARCHAR,
    "currentSelectedLanguage" VARCHAR,
    "defaultCurrency" VARCHAR,
    "isAccountExcideWarningEnabled" INTEGER DEFAULT 0,
    "isBudgetExcideWarningEnabled" INTEGER DEFAULT 0,
    "isBudgetLowWarningEnabled" INTEGER DEFAULT 0,
    "isDeleteDataOn10PasswordRetries" INTEGER DEFAULT 0,
    "isPushNotificationsEnabled" INTEGER DEFAULT 0,
    "lastUsedDestCurrency" VARCHAR,
    "lastUsedSourceCurrency" VARCHAR,
    "protectionTimeout" INTEGER DEFAULT 0,
    "scheduledTransactionsHistorySortAsc" INTEGER DEFAULT 0,
    "scheduledTransactionsHistorySortAttr" VARCHAR,
    "scheduledTransactionsPanel1TimePeriod" INTEGER DEFAULT 0,
    "scheduledTransactionsPanel2TimePeriod" INTEGER DEFAULT 0,
    "showCurrencySymbol" INTEGER DEFAULT 0,
    "showMinusSignForNegative" INTEGER DEFAULT 0,
    "showRunningBalance" INTEGER DEFAULT 0,
    "themeNumber" INTEGER DEFAULT 0,
    "transactionDescriptionDisplayMode" INTEGER DEFAULT 0,
    "user" INTEGER,
    "selectedAccount" INTEGER,
    "selectedBudget" INTEGER,
    "shouldCombineNotifications" INTEGER,
    "shouldShowSeparateDepositWithdrawals" INTEGER,
    "investmentAccountPanel1Mode" INTEGER DEFAULT 1,
    "investmentAccountPanel2Mode" INTEGER DEFAULT 1,
    "forexAccountPanel1Mode" INTEGER DEFAULT 1,
    "forexAccountPanel2Mode" INTEGER DEFAULT 4
);

CREATE TABLE "CustomFormsOption" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "cellType" INTEGER DEFAULT 0,
    "localizedTitle" VARCHAR,
    "optionName" VARCHAR,
    "page" INTEGER DEFAULT 0,
    "position" INTEGER DEFAULT 0,
    "value" VARCHAR,
    "parent" INTEGER,
    "possibleValues" VARCHAR,
    "appSettingsId" INTEGER
);

CREATE TABLE "AccountGroup" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "displayOrder" INTEGER DEFAULT 0,
    "groupCurrency" VARCHAR,
    "isCollapsed" INTEGER DEFAULT 0,
    "name" VARCHAR,
    "user" INTEGER
);

CREATE TABLE "Account" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "balanceDisplayMode" INTEGER DEFAULT 0,
    "ballance" DOUBLE DEFAULT 0,
    "clearTransactionOnCreation" INTEGER DEFAULT 0,
    "currencyName" VARCHAR,
    "displayOrder" INTEGER DEFAULT 0,
    "enableCheckbookRegister" INTEGER DEFAULT 0,
    "fee" DOUBLE DEFAULT 0,
    "feePeriod" INTEGER,
    "groupId" INTEGER,
    "importLinkIDArray" BLOB,
    "info" VARCHAR,
    "interest" DOUBLE DEFAULT 0,
    "interestPeriod" DOUBLE DEFAULT 0,
    "lastUsedDepositFee" DOUBLE DEFAULT 0,
    "lastUsedTransferFee" DOUBLE DEFAULT 0,
    "lastUsedWithdrawFee" DOUBLE DEFAULT 0,
    "name" VARCHAR,
    "openingBalance" DOUBLE DEFAULT 0,
    "transactionsHistorySortAsc" INTEGER DEFAULT 0,
    "transactionsHistorySortAttr" VARCHAR,
    "accountType" VARCHAR,
    "cardCCV" VARCHAR,
    "cardExpirationDate" INTEGER,
    "cardNumber" VARCHAR,
    "cardOwnerName" VARCHAR,
    "cardPIN" VARCHAR,
    "cardType" INTEGER DEFAULT 0,
    "startChequeNumber" INTEGER DEFAULT 0,
    "depositDuration" INTEGER,
    "creditLimit" DOUBLE DEFAULT 0,
    "unreadColumn33" INTEGER,
    "infoDisplayMode" INTEGER DEFAULT 0,
    "user" INTEGER,
    "includeInNetworth" INTEGER DEFAULT 1,
    "iconFileName" VARCHAR,
    "alertBalanceFallUnderAmount" DOUBLE,
    "alertCreditCardsExpire" INTEGER DEFAULT 0,
    "onlineBankAccountId" INTEGER,
    "paymentPlanId" INTEGER,
    "scheduledTransferTransactionHandlerId" INTEGER,
    "autoCategorizeOBTransactions" INTEGER DEFAULT 1,
    "autoCreateNewOBCategories" INTEGER DEFAULT 1,
    "type" VARCHAR,
    "lastUpdated" INTEGER,
    "cashAsOfDate" INTEGER,
    "lastViewedByUserDate" INTEGER DEFAULT null
);

CREATE TABLE "CreditCard" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "type" INTEGER DEFAULT 0,
    "number" VARCHAR,
    "holderName" VARCHAR,
    "expiryDate" INTEGER,
    "ccvCode" VARCHAR,
    "imageUrl" VARCHAR,
    "account" INTEGER,
    "displayOrder" INTEGER DEFAULT 0
);

CREATE TABLE "Budget" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "balance" DOUBLE DEFAULT 0,
    "currencyName" VARCHAR,
    "displayOrder" INTEGER DEFAULT 0,
    "duration" INTEGER DEFAULT 0,
    "durationUnits" INTEGER DEFAULT 0,
    "endDate" INTEGER,
    "isPeriodMoneyTransferEnabled" BOOL DEFAULT 0,
    "isRepeatable" BOOL,
    "lastPeriodCheckDate" INTEGER,
    "name" VARCHAR,
    "notes" VARCHAR,
    "openingBalance" DOUBLE DEFAULT 0,
    "pastPeriodsClearedOnlyExpensesArray" BLOB,
    "pastPeriodsExpensesArray" BLOB,
    "startDate" INTEGER,
    "transactionsHistorySortAsc" BOOL DEFAULT 0,
    "transactionsHistorySortAttr" VARCHAR DEFAULT 'date',
    "user" INTEGER,
    "balanceDisplayMode" INTEGER DEFAULT 1,
    "carriedBalance" DOUBLE DEFAULT 0,
    "iconFileName" VARCHAR,
    "tagsPredicateToMonitor" VARCHAR
);

CREATE TABLE "AccountBudgetLink" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "account" INTEGER,
    "budget" INTEGER
);

CREATE TABLE "Category" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "displayOrder" INTEGER DEFAULT 0,
    "imageFileName" VARCHAR,
    "importLinkIDArray" BLOB,
    "name" VARCHAR,
    "type" INTEGER DEFAULT 0,
    "user" INTEGER,
    "parentCategory" INTEGER,
    "color" INTEGER
);

CREATE TABLE "Payee" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "name" VARCHAR,
    "importLinkIDArray" BLOB,
    "user" INTEGER
);

CREATE TABLE "Transactions" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "amount" DOUBLE DEFAULT 0,
    "checkbookNumber" VARCHAR,
    "currencyExchangeRate" DOUBLE DEFAULT 0,
    "date" INTEGER,
    "desc" VARCHAR,
    "fee" DOUBLE DEFAULT 0,
    "flags" INTEGER DEFAULT 0,
    "notes" VARCHAR,
    "reconciled" INTEGER DEFAULT 0,
    "status" INTEGER DEFAULT 0,
    "reconcileAmount" DOUBLE DEFAULT 0,
    "transactionType" VARCHAR,
    "account" INTEGER,
    "payee" INTEGER,
    "recipientAccount" INTEGER,
    "recipientTransaction" INTEGER,
    "senderAccount" INTEGER,
    "senderTransaction" INTEGER,
    "isVoidCheque" INTEGER DEFAULT 0,
    "recipientBudgetId" INTEGER,
    "senderBudgetId" INTEGER,
    "unreadColumn24" INTEGER,
    "originalAmount" DOUBLE,
    "originalCurrency" VARCHAR,
    "originalExchangeRate" DOUBLE,
    "numberOfShares" DOUBLE,
    "pricePerShare" DOUBLE,
    "symbol" VARCHAR,
    "investmentHoldingId" INTEGER,
    "investmentSymbol" VARCHAR,
    "markedAsNewSinceDate" INTEGER DEFAULT null,
    "autoSkipLinkedScheduledTransactionGID" VARCHAR DEFAULT null,
    "originalFee" DOUBLE,
    "originalFeeCurrency" VARCHAR,
    "reconcileNumberOfShares" DOUBLE,
    "originalSenderAmount" DOUBLE,
    "originalSenderCurrency" VARCHAR,
    "originalRecipientAmount" DOUBLE,
    "originalRecipientCurrency" VARCHAR,
    "fromSymbol" VARCHAR,
    "fromNumberOfShares" DOUBLE,
    "fromInvestmentHoldingId" INTEGER,
    "toSymbol" VARCHAR,
    "toNumberOfShares" DOUBLE,
    "toInvestmentHoldingId" INTEGER
);

CREATE TABLE "CategoryAssigment" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "amount" DOUBLE DEFAULT 0,
    "assigmentNumber" INTEGER DEFAULT 0,
    "category" INTEGER,
    "budget" INTEGER,
    "reportTransaction" INTEGER,
    "scheduledTransaction" INTEGER,
    "stringHistoryItem" INTEGER,
    "transactionid" INTEGER
);

CREATE TABLE "TransactionBudgetLink" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "categoriesExpenses" DOUBLE DEFAULT 0,
    "exchangeRate" DOUBLE DEFAULT 0,
    "budget" INTEGER,
    "pastPeriodsBudget" INTEGER,
    "transactionid" INTEGER
);

CREATE TABLE "WithdrawRefundTransactionLink" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "refundTransaction" INTEGER,
    "withdrawTransaction" INTEGER
);

CREATE TABLE "Image" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "imageUrlStr" VARCHAR,
    "transactionid" INTEGER,
    "reportTransaction" INTEGER
);

CREATE TABLE "ScheduledTransactionHandler" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "amount" DOUBLE DEFAULT 0,
    "autoPay" INTEGER DEFAULT 0,
    "creationDate" INTEGER,
    "currencyName" VARCHAR,
    "desc" VARCHAR,
    "disableExecution" INTEGER DEFAULT 0,
    "duration" INTEGER DEFAULT 0,
    "durationUnits" INTEGER DEFAULT 0,
    "executeDate" INTEGER,
    "executedTransactionsDatesArray" BLOB,
    "executesCount" INTEGER DEFAULT 0,
    "fee" DOUBLE DEFAULT 0,
    "firstExecuteDate" INTEGER,
    "isAPNNeedUpdate" INTEGER DEFAULT 0,
    "isAPNRegistered" INTEGER DEFAULT 0,
    "isRepeatable" INTEGER DEFAULT 0,
    "lastExecuteDate" INTEGER,
    "notes" VARCHAR,
    "updatesCount" INTEGER DEFAULT 0,
    "waitingExecutesCount" INTEGER DEFAULT 0,
    "creationExchangeRate" DOUBLE DEFAULT 0,
    "transactionHandlerType" VARCHAR,
    "account" INTEGER,
    "recipientAccount" INTEGER,
    "unreadColumn27" INTEGER,
    "payee" INTEGER,
    "paymentPlanId" INTEGER,
    "loanAccountId" INTEGER
);

CREATE TABLE "StringHistoryItem" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "date" INTEGER,
    "string" VARCHAR,
    "payee" INTEGER,
    "appSettingsLastUsedDepositHistoryString" INTEGER,
    "appSettingsLastUsedReconcileHistoryString" INTEGER,
    "appSettingsLastUsedTransferHistoryString" INTEGER,
    "appSettingsLastUsedWithdrawHistoryString" INTEGER,
    "appSettingsLastUsedBudgetTransferHistoryString" INTEGER
);

CREATE TABLE "SyncCommand" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "commandId" INTEGER DEFAULT 0,
    "isPending" INTEGER DEFAULT 0,
    "objectGID" VARCHAR,
    "objectType" INTEGER DEFAULT 0,
    "objectXMLData" VARCHAR,
    "displayOrder" INTEGER DEFAULT 0,
    "revision" INTEGER DEFAULT 0,
    "user" INTEGER,
    "objectXMLDataType" INTEGER DEFAULT 0
);

CREATE TABLE "CustomReport" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "breakdownPeriod" INTEGER,
    "chartOptions" INTEGER,
    "chartType" INTEGER,
    "creationDate" INTEGER,
    "filtersArray" BLOB,
    "fromDate" INTEGER,
    "includeSheduledTransactions" INTEGER DEFAULT 0,
    "isReportSaved" INTEGER DEFAULT 0,
    "mainDataType" INTEGER,
    "name" VARCHAR,
    "predefinedDatesPeriod" INTEGER,
    "predefinedReportType" INTEGER,
    "toDate" INTEGER,
    "user" INTEGER,
    "reportSortingType" VARCHAR
);

-- Named in DatabaseLayer.deleteAllData only; nothing reads or writes their columns.
CREATE TABLE "ReportTransaction" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE);
CREATE TABLE "MWDashboard" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE);
CREATE TABLE "AccountDashboardLink" ("id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE);

CREATE TABLE "PaymentPlan" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "apr" DOUBLE DEFAULT 0,
    "durationMonths" INTEGER DEFAULT 0,
    "firstDueDate" INTEGER,
    "planType" INTEGER DEFAULT 0,
    "principalAmount" DOUBLE DEFAULT 0,
    "startDate" INTEGER,
    "accountPaymentsId" INTEGER,
    "categoryInterestId" INTEGER,
    "categoryPrincipalId" INTEGER,
    "payeeId" INTEGER,
    "loanAccountId" INTEGER
);

CREATE TABLE "PaymentPlanItem" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "currencyName" VARCHAR,
    "interestAmount" DOUBLE DEFAULT 0,
    "principalAmount" DOUBLE DEFAULT 0,
    "date" INTEGER,
    "paid" INTEGER DEFAULT 0,
    "lastP" DOUBLE DEFAULT 0,
    "paymentAmount" DOUBLE DEFAULT 0,
    "paymentPlanId" INTEGER
);

CREATE TABLE "OnlineBank" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "userId" INTEGER,
    "serviceId" VARCHAR,
    "bankName" VARCHAR,
    "bankId" VARCHAR
);

CREATE TABLE "OnlineBankUser" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "userId" VARCHAR,
    "loginHash" VARCHAR,
    "onlineDataFetchInfo" VARCHAR,
    "status" INTEGER DEFAULT 0,
    "fetchRequareUserInteraction" INTEGER DEFAULT 0,
    "lastRefreshDate" INTEGER,
    "nextPossibleRefreshDate" INTEGER,
    "onlineBankId" INTEGER,
    "isRefreshing" INTEGER DEFAULT 0,
    "needUpdateLastRefreshDate" INTEGER DEFAULT 0
);

CREATE TABLE "OnlineBankAccount" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "accountId_onlineBank" VARCHAR,
    "lastSuccessFetchDate" INTEGER,
    "lastFetchDate" INTEGER,
    "unreadColumn6" VARCHAR,
    "onlineDataFetchInfo" VARCHAR,
    "openingBalanceValid" INTEGER DEFAULT 0,
    "flags" INTEGER DEFAULT 0,
    "onlineBankUserId" INTEGER,
    "unreadColumn11" INTEGER,
    "isSyncing" INTEGER DEFAULT 0,
    "wantManualSync" INTEGER DEFAULT 0,
    "deletedOBTransactionsIDsArray" BLOB DEFAULT null,
    "lastFetchBalanceCheckFailed" INTEGER DEFAULT 0
);

CREATE TABLE "Tag" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "GID" VARCHAR,
    "dateGID" INTEGER,
    "name" VARCHAR,
    "user" INTEGER
);

CREATE TABLE "TagTransactionLink" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "tagId" INTEGER NOT NULL,
    "transactionId" INTEGER NOT NULL
);

CREATE TABLE "TagSTHandlerLink" (
    "id" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,
    "tagId" INTEGER NOT NULL,
    "scheduledTransactionHandlerId" INTEGER NOT NULL
);

CREATE TABLE "InvestmentHolding" (
    "id" INTEGER PRIMARY KEY NOT NULL,
    "GID" VARCHAR,
    "assetClass" VARCHAR,
    "cusip" VARCHAR DEFAULT (null),
    "desc" VARCHAR,
    "holdingType" VARCHAR,
    "isFromOnlineBanking" INTEGER,
    "numberOfShares" DOUBLE,
    "pricePerShare" DOUBLE,
    "symbol" VARCHAR,
    "investmentAccountId" INTEGER,
    "costBasisOfMissingOBShares" DOUBLE DEFAULT (0),
    "manualHistoricalPricesPerShare" BLOB DEFAULT (0),
    "isPricePerShareAvailableOnline" INTEGER DEFAULT (0),
    "investmentObjectType" INTEGER DEFAULT 0
);

CREATE TABLE "InvestmentAccountTotalValue" (
    "id" INTEGER PRIMARY KEY NOT NULL,
    "date" INTEGER,
    "cashValue" DOUBLE,
    "holdingsValue" DOUBLE,
    "investmentAccountId" INTEGER DEFAULT (null)
);
