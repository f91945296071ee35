package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant values used by the Yodlee client code. The nested classes are plain holders of int
 * constants, not Java enums, so nothing stops a code outside the listed values from being passed
 * around.
 */
public class YIConstants {
  /**
   * Container type names are matched as exact strings, so case matters: the real estate value is
   * mixed case while every other value is lower case.
   */
  public static final String YIContainerTypeBank = "bank";
  public static final String YIContainerTypeBillPayment = "bill_payment";
  public static final String YIContainerTypeBills = "bills";
  public static final String YIContainerTypeCableSatelite = "cable_satellite";
  public static final String YIContainerTypeCharities = "charities";
  public static final String YIContainerTypeCredits = "credits";
  public static final String YIContainerTypeISP = "isp";
  public static final String YIContainerTypeInsurance = "insurance";
  public static final String YIContainerTypeLoans = "loans";
  public static final String YIContainerTypeMail = "mail";
  public static final String YIContainerTypeMiles = "miles";
  public static final String YIContainerTypeMinutes = "minutes";
  public static final String YIContainerTypeMortage = "mortgage";
  public static final String YIContainerTypeNews = "news";
  public static final String YIContainerTypeOrders = "orders";
  public static final String YIContainerTypeOtherAssets = "other_assets";
  public static final String YIContainerTypeOtherLiabilities = "other_liabilities";
  public static final String YIContainerTypePrePay = "prepay";
  public static final String YIContainerTypeRealEstate = "RealEstate";
  public static final String YIContainerTypeStocks = "stocks";
  public static final String YIContainerTypeTelephone = "telephone";
  public static final String YIContainerTypeUtilities = "utilities";

  public static class YUTransactionBaseTypeEnum {
      public static final int YUTransactionBaseTypeCredit = 1;
      public static final int YUTransactionBaseTypeDebit = 2;
      public static final int YUTransactionBaseTypeOther = 3;
      public static final int YUTransactionBaseTypeUnknown = 4;
  }

  public static class YITransactionStatusIdEnum {
      public static final int YITransactionStatusPosted = 1; // Transaction has been posted. Pretty much, this means it has finished processing.
      public static final int YITransactionStatusPending = 2; // Transaction is pending. Transactions at this state are still in processing
      public static final int YITransactionStatusScheduled = 3; // Transaction is scheduled i.e a bill pay has been scheduled for future
      public static final int YITransactionStatusCleared = 4;
  }

  public static class YICategoryLevelIdEnum {
      public static final int YICategoryLevelIdCategoryType = 1; // Debit or Credit
      public static final int YICategoryLevelIdSuperCategory = 2;
      public static final int YICategoryLevelIdCategory = 3;
      public static final int YICategoryLevelIdSubCategory = 4;
  }

  /**
   * These values are single bits (powers of two), so several can be combined with bitwise OR into
   * one request mask. None, at 0, sets no bit.
   */
  public static class YIContentServiceInfoReqSpecifierFlags {
      public static final int YIContentServiceInfoReqSpecifierNone = 0;
      public static final int YIContentServiceInfoReqSpecifierKeyWords = 1; // content info contains array of keywords
      public static final int YIContentServiceInfoReqSpecifierLoginFormLastModifiedDate = 2; // content info contains content login form & its modification date
      public static final int YIContentServiceInfoReqSpecifierAutoRegFormLastModifiedDate = 4; // content info contains content auto-reg form & its modification date
      public static final int YIContentServiceInfoReqSpecifierAutoRegForm = 8; // content info contains content auto-reg form
      public static final int YIContentServiceInfoReqSpecifierLoginForm = 16; // content info contains content login form
      public static final int YIContentServiceInfoReqSpecifierDeletedContentServiceId = 32; // content info contains deleted content service ids
      public static final int YIContentServiceInfoReqSpecifierDirectTransferProfile = 64; // content info contains content direct transfer profile
      public static final int YIContentServiceInfoReqSpecifierIconAndFaviconImages = 128; // content info contains content icon and favicon image

  }

  /**
   * Undefined is -1, so it cannot be confused with 0, which means the data was not refreshed.
   */
  public static class YIRefreshTypeEnum {
      public static final int YIRefreshTypeUndefined = -1; // Refresh Type undefined
      public static final int YIRefreshTypeNotRefreshed = 0;// Account is from local cache.could not refresh data
      public static final int YIRefreshTypeCacheRefresh = 1;// Data is from cache, this respect refresh time interval
      public static final int YIRefreshTypeInstantRefresh = 2;// Real time refresh.
  }

  public static class YIUserActionReqaredEnum {
      public static final int YIUserActionReqaredUndefined = -1; // Undefined
      public static final int YIUserActionReqaredNone = 0; // No userAction required
      /**
       * Uses the same number, 402, as the login-failed error code in the error code class.
       */
      public static final int YIUserActionReqaredLoginFailed = 402; // invalid user password. need to Re-entered in Yodlee GUI
  }

  /**
   * Undefined is 100 rather than 0, so a zero value from an unset int field does not match any
   * type here.
   */
  public static class YIResponseCodeTypeEnum {
      public static final int YIResponseCodeTypeUndefined = 100; // Undefined
      public static final int YIResponseCodeTypeNotAnError = 1; // Success.
      public static final int YIResponseCodeTypeSiteError = 2; // Site related error
      public static final int YIResponseCodeTypeUserError = 3; // User related error ,need correction from user end
      public static final int YIResponseCodeTypeTechnicalError = 4; // Technical error
  }

  /**
   * No status uses the value 4. Code that checks these values should not treat the numbers as a
   * continuous range.
   */
  public static class YIAccountStatusEnum {
      public static final int YIAccountStatusActive = 1;
      public static final int YIAccountStatusInactive = 2;
      public static final int YIAccountStatusDeleted = 3;
      public static final int YIAccountStatusToBeClosed = 5;
      public static final int YIAccountStatusClosed = 6;

  }

  public static class YIItemRefreshStatusEnum {
      public static final int YIItemRefreshStatusUnknown = 0; // unknown status
      public static final int YIItemRefreshStatusSuccessNextRefreshScheduled = 1; // The request is successful. Next refresh has been scheduled

      public static final int YIItemRefreshStatusAlreadyInProgress = 2; // Error.The request is ignored as another refresh is in progress.
      public static final int YIItemRefreshStatusUnsupportedOperationForSharedItem = 3; // Error .This is returned for a shared item.
      public static final int YIItemRefreshStatusSuccessStart = 4; // The request is successful and Refresh has started.
      public static final int YIItemRefreshStatusCannotBeRefreshed = 5; // Error. The item cannot be refreshed. Eg. If an item is marked blocked
      public static final int YIItemRefreshStatusAlreadyRefreshedRecently = 6; // The request is ignored as the item has just been refreshed recently.
      public static final int YIItemRefreshStatusUnsupportedOperationForCustomItem = 7; // Error. The operation is unsupported for a custom item.
      public static final int YIItemRefreshStatusSuccessRefreshWaitForMFA = 8; // The request is successful. Refresh has started. Waiting for MFA. Pls. refresh again to continue the successfully started refresh process.
  }

  public static class YIRefreshStopReasonEnum {
      public static final int YIRefreshStopReasonTimedOut = 100;
      public static final int YIRefreshStopReasonUserAborted = 101;
      public static final int YIRefreshStopReasonMFATimedOut = 102;
      public static final int YIRefreshStopReasonMFAGathererTimedOut = 103;
      public static final int YIRefreshStopReasonMFADataParseError = 104;
  }

  public static class YIMFATypeEnum {
      public static final int YIMFATypeNone = 0; // Indicates no MFA is present. Eg : A successful login
      public static final int YIMFATypeTokenId = 1; // MFA by Yodlee TokenId KeyIDToken
      public static final int YIMFATypeImage = 2; // Show image
      public static final int YIMFATypeMasterCookie = 3; // Usually an initial master cookie fetching done by content engine a MFA content service.
      public static final int YIMFATypeSecurityQuestion = 4; // MFA with any one password.
      public static final int YIMFATypeMultiLevel = 5; // This is a type, when Yodlee requires to traverse series of CAL scripts. Eg. a token id request to user is a MFA
//        followed by authenticated page holding account data. This type is returned if Yodlee intends to go through a flow like
//        this without asking user to perform interim MFA actions for retrieving data.
  }


  /**
   * Several names share one value: 404 is both lost request and registration timeout, and 485
   * appears under two registration names. A switch statement over these constants would fail to
   * compile with duplicate case labels. Either name also maps to the same description.
   */
  public static class YIErrorCodeEnum {
      /**
       * Zero means only that no error was reported, not that the request succeeded.
       */
      public static final int YIErrorCodeNotError = 0; // The request is processed without  error. It does not however imply the request is successful.
      public static final int YIErrorCodeNotSpecified = -1;// Generic error code.
      public static final int YIErrorCodeInvalidGathererRequest = 400;// Invalid gatherer request
      public static final int YIErrorCodeNoConnection = 401; // No Connection established
      public static final int YIErrorCodeLoginFailed = 402;// Invalid username/password combination
      public static final int YIErrorCodeInternalError = 403; // Cobrand level error -may include site maintenance issues
      public static final int YIErrorCodeLostRequest = 404; // Yodlee Systems did not receive the request from client.could be a site outage.
      public static final int YIErrorCodeRegistrationTimeout = 404;
      public static final int YIErrorCodeAbortRequest = 405; // User aborted the request
      public static final int YIErrorCodePasswordExpired = 406; // user action required- password expired
      public static final int YIErrorCodeAccountLocked = 407;// user action required- locked user account
      public static final int YIErrorCodeDataExpected = 408; // Site has not yet returned any data.
      public static final int YIErrorCodeSiteUnavilable = 409;  // Site may be temporarily unavailable
      public static final int YIErrorCodePop3ServerFailed = 410;  // Pop3 mail server failed.
      public static final int YIErrorCodeSiteOutOfBusiness = 411; // Site is out of business
      public static final int YIErrorCodeSiteApplicationError = 412; // User account",internal application error not returning information
      public static final int YIErrorCodeRequiredFieldUnavailable = 413;// Required data is missing at the gatherer end
      public static final int YIErrorCodeNoAccountFound = 414;// account no longer exists at the user end
      public static final int YIErrorCodeSiteTerminatedSession = 415;  // site terminated the session
      public static final int YIErrorCodeSiteSessionAlreadyEstablished = 416;// site is already in session
      public static final int YIErrorCodeDataModelNoSupport = 417; // Data isnt supported by data model
      public static final int YIErrorCodeHttpDnsError = 418; // Domain Name Server Error. Eg DNS Server could be down"or the site no longer exist". This type of error will need support.
      public static final int YIErrorCodeLoginNotCompleted = 419;// Login is not complete. Could be a site outage. Should ideally not occur.
      public static final int YIErrorCodeSiteMergedError = 420; //sites are merged
      public static final int YIErrorCodeUnsupportedLanguageError = 421; // language not supported
      public static final int YIErrorCodeAccountCancelled = 422; // User action required - one of the accounts modified
      public static final int YIErrorCodeAcctInfoUnavailable = 423;// account information not available. Please try later.'Built by migration from db."Tied to a specific site"
      public static final int YIErrorCodeSiteDownForMaintenance = 424; // site down for maintenance. This amounts to a site outage
      public static final int YIErrorCodeSiteCertificateError = 425;       // site ssl cert not accepted
      public static final int YIErrorCodeSiteBlockingError = 426;// site is blocking data refresh through automation
      public static final int YIErrorCodeNewSplashPage = 427; //navigation required. Tied to a specific site.
  // Requires each of those login page to be acted separately.
      public static final int YIErrorCodeNewTermsAndConditions = 428;//Terms and condition error. Requires each of those login page to be acted separately. Tied to a specific site.
      public static final int YIErrorCodeUpdateInformationError = 429;//user infromation requested for update
      public static final int YIErrorCodeSiteNotSupported = 430; //site no longer supported.
      public static final int YIErrorCodeHttpFileNotFoundError = 431;// cal file not found. Could be a script file missing at Yodlee's end.
      public static final int YIErrorCodeHttpInternalServerError = 432;// error in script,IIS error,server not found, etc. Could be an issue at Yodlee's end.
      public static final int YIErrorCodeRegistrationPartialSuccess = 433;//only user account registered
      public static final int YIErrorCodeRegistrationFailedError = 434;// error during auto register
      public static final int YIErrorCodeRegistrationInvalidData = 435;// invalid registration data
      public static final int YIErrorCodeRegistrationAccountAlreadyRegistered = 436; // Site says already registered
      public static final int YIErrorCodeCouldNotGenerateAutoregisterCredentials = 479;// some error in generating autoregistration credentials
      public static final int YIErrorCodeDuplicateBill = 478;//duplicate bill already added
      /**
       * The codes in this class are not listed in numeric order, and the 47x, 49x and 5xx ranges
       * are spread across the class.
       */
      public static final int UniqueidFromDataSourceError = 475;
      public static final int AccountRequiredFieldsNotSet = 476;// required data is missing during refresh
      public static final int BillRequiredFieldsNotSet = 477;//required data no set at Yodlee's end.BPayShouldnot fail)"
      public static final int InvestmentTransactionRequiredFieldsNotSet = 494;// required data not set at Yodlee's end.Site Specific.may need additional resources
      public static final int CardTransactionRequiredFieldsNotSet = 496;//required data not set at Yodlee's end. Site Specific.may need additional resources
      public static final int HoldingRequiredFieldsNotSet = 498;//required data not set at Yodlee's end.Site Specific.may need additional resources
      public static final int YIErrorCodeMaxRegistrationAttemptsExceeded = 481;//LOCAL: Max limit reached for number of AutoRegistrationAttempts local
      public static final int YIErrorCodeRegistrationNotSupportedForRegion = 485;
      public static final int YIErrorCodeRegistrationBotSupportedForRegion = 485;// account not supported. Client error
      public static final int YIErrorCodeUnsupportedRegistrationAccountType = 486;//line of business not supported
      public static final int YIErrorCodeAccountRegisteredElseWhere = 484;//account already registered. Could indicate an incorrectly added private client can also arise as an intermittent technical error from site.
      public static final int YIErrorCodeInstantRequestTimedout = 508;//some internal systems timed out. issue at Yodlee's end.
      public static final int YIErrorCodeDbfilerSummarySaveError = 601;// Data not saved in DB
      public static final int YIErrorCodeRequestGenerationError = 602;// Data could not be restored.General error
      public static final int YIErrorCodeRequestDispatchError = 603;//general innternal error. Could be a Yodlee's issue. Just after the encryption stage. DB error most likely.
      public static final int YIErrorCodeRequestGenerationErrorLoginFailure = 604;// data retrieved from loginFailure
      public static final int YIErrorCodeRequestGenerationErrorDeletedItem = 605;// data came for deleted item


      public static final int InputInvalidData = 701;
      public static final int InputLengthError = 702;
      public static final int InputFormatError = 703;
      public static final int InputUsernameAlreadyTakenError = 704;
      public static final int InputValueTooSmall = 705;
      public static final int InputValueTooLarge = 706;
      public static final int LoanTransactionRequiredFieldsNotSet = 495;
      public static final int BankTransactionRequiredFieldsNotSet = 497;
      public static final int TaxLotRequiredFieldsNotSet = 493;
      public static final int RewardsProgramRequiredFieldsNotSet = 491;
      public static final int RewardsActivityRequiredFieldsNotSet = 492;
      public static final int NewLoginInfoRequiredForSite = 506;
      public static final int SiteCurrentlyNotSupported = 505;
      public static final int PropertyRecordNotFound = 510;
      public static final int HomeValueNotFound = 511;
      public static final int NoPayeeFound = 512;
      public static final int NoPayeeRetrieved = 513;
      public static final int SomePayeeNotRetrieved = 514;
      public static final int NoPaymentAccountFound = 515;
      public static final int NoPaymentAccountSelected = 516;
      public static final int GeneralExceptionWhileGatheringMfaData = 517;
      public static final int NewMfaInfoRequiredForAgents = 518;
      public static final int MfaInfoNotProvidedToYodleeByUserForAgents = 519;
      public static final int MfaInfoMismatchForAgents = 520;
      public static final int EnrollInMfaAtSite = 521;
      public static final int RefreshNeverDone = 801;
      public static final int RefreshNeverDoneAfterCredentialsUpdate = 802;
      public static final int MfaInfoNotProvidedInRealTimeByUserViaApp = 522;
      public static final int InvalidMfaInfoInRealTimeByUserViaApp = 523;
      public static final int TokenIdInvalid = 509;
      public static final int UserProvidedRealTimeMfaDataExpired = 524;
      public static final int InvalidMfaInfoOrCredentials = 526;
      public static final int BetaSiteWorkInProgress = 507;
      public static final int MfaInfoNotProvidedInRealTimeByGatherer = 525;




  };



    /**
     * Returns the user-facing text for an error code, or null when the code has no entry. A null
     * code also gives null, because HashMap accepts a null key. The <SITE_NAME>, <Account Name>,
     * <site> and <Cobrand> markers are returned as they are, and the caller must fill them in.
     */
    static public String YIErrorCodeToErrorDescription(Integer code) {
        // The map is built lazily on the first call. There is no synchronization, so two threads
        // racing here may each build a map, and the last assignment wins. The contents are the
        // same either way.
        if (errorsDescriptionsDict == null) {
            // Double-brace initialization creates an anonymous HashMap subclass. Its instance
            // initializer fills in the entries.
            errorsDescriptionsDict = new HashMap<Integer, String>() {
                {
                    put(0,"Your account has been successfully added. 0 indicates success.\u00a0No error name will be returned as the account is successfully added."); // YIErrorCodeNotError
                    put(801,"Please wait while we update your account."); // RefreshNeverDone
                    put(802, "We are in the process of updating your account with revised credentials"); // RefreshNeverDoneAfterCredentialsUpdate
                    put(409,"We could not update your account because the end site is experiencing technical difficulties."); // YIErrorCodeSiteUnavilable
                    put(411, "The <SITE_NAME> site no longer provides online services to its customers.\u00a0 Please delete this account."); // YIErrorCodeSiteOutOfBusiness
                    put(412, "We could not update your account because the site is experiencing technical difficulties."); // YIErrorCodeSiteApplicationError
                    put(415, "We could not update your account because the <SITE_NAME> is experiencing technical difficulties."); // YIErrorCodeSiteTerminatedSession
                    put(416, "We attempted to update your account, but another session was already established at the same time.\u00a0 If you are currently logged on to this account directly, please log off and try after some time"); // YIErrorCodeSiteSessionAlreadyEstablished
                    put(418, "We could not update your account because the <SITE_NAME> site is experiencing technical difficulties. Please try later."); // YIErrorCodeHttpDnsError
                    put(423, "We were unable to detect an account. Please verify that you account information is available at this time and If the problem persists, please contact customer support at <SITE_NAME> for further assistance."); // YIErrorCodeAcctInfoUnavailable
                    put(424, "We were unable to update your account as the <SITE_NAME> site is temporarily down for maintenance. We apologize for the inconvenience.\u00a0 This problem is typically resolved in a few hours. Please try later."); // YIErrorCodeSiteDownForMaintenance
                    put(425, "We could not update your account because the <SITE_NAME> site is experiencing technical difficulties. Please try later."); // YIErrorCodeSiteCertificateError
                    put(426, "We could not update your account for technical reasons. This type of error is usually resolved in a few days. We apologize for the inconvenience."); // YIErrorCodeSiteBlockingError
                    put(505, "We\u00a0currently does not support the security system used by this site. We apologize for any inconvenience. Check back periodically if this situation has changed. We suggest you to delete this site."); // SiteCurrentlyNotSupported
                    put(510, "The <SITE_NAME> site is unable to find any property information for your address. Please verify if the property address you have provided is correct. We suggest you to delete this site."); // PropertyRecordNotFound
                    put(511, "The <SITE_NAME> site is unable to provide home value for your property. We suggest you to delete this site."); // HomeValueNotFound
                    put(402, "We could not update your account because your username and/or password were reported to be incorrect.\u00a0 Please re-verify your username and password."); // YIErrorCodeLoginFailed
                    put(405, "Your account was not updated because you canceled the request."); // YIErrorCodeAbortRequest
                    put(406, "We could not update your account because the <SITE_NAME> site requires you to perform some additional action. Please visit the site or contact its customer support to resolve this issue. Once done, please update your account credentials in case they are changed else try again."); // YIErrorCodePasswordExpired
                    put(407, "We could not update your account because it appears your <SITE_NAME>\u00a0 account has been locked. This usually results from too many unsuccessful login attempts in a short period of time. Please visit the site or contact its customer support to resolve this issue.\u00a0 Once done, please update your account credentials in case they are changed."); // YIErrorCodeAccountLocked
                    put(414, "We could not find your requested account at the <Account Name> site. You may have selected a similar site under a different category by accident in which case you should select the correct site."); // YIErrorCodeNoAccountFound
                    put(417, "The type of account we found is not currently supported.\u00a0 Please remove this site and add as a \u00a0manual account."); // YIErrorCodeDataModelNoSupport
                    put(420, "The <SITE_NAME> site has merged with another. Please re-verify your credentials at the site and update the same."); // YIErrorCodeSiteMergedError
                    put(421, "The language setting for your <SITE_NAME> account is not English. Please visit the site and change the language setting to English."); // YIErrorCodeUnsupportedLanguageError
                    put(422, "We were unable to update your account information for <SITE_NAME> because it appears one or more of your related accounts have been closed.\u00a0 Please deactivate or delete the relevant account and try again."); // YIErrorCodeAccountCancelled
                    put(427, "We could not update your account due to the <SITE_NAME> site requiring you to view a new promotion. Please log in to the site and click through to your account overview page to update the account.\u00a0 We apologize for the inconvenience."); // YIErrorCodeNewSplashPage
                    put(428, "We could not update your account due to the <SITE_NAME> site requiring you to accept a new Terms & Conditions. Please log in to the site and read and accept the T&C."); // YIErrorCodeNewTermsAndConditions
                    put(429, "We could not update your account due to the <SITE_NAME> site requiring you to verify your personal information. Please log in to the site and update the fields required."); // YIErrorCodeUpdateInformationError
                    put(430, "This site is no longer supported for data updates. Please deactivate or delete your account. We apologize for the inconvenience."); // YIErrorCodeSiteNotSupported
                    put(433, "Auto registration is not complete at <SITE_NAME> site. Please complete your registration at the end site. Once completed, please complete adding this account."); // YIErrorCodeRegistrationPartialSuccess
                    // Codes 434 and 435 deliberately map to identical text.
                    put(434, "Your Auto-Registration could not be completed and requires further input from you.\u00a0 Please re-verify your registration information to complete the process."); // YIErrorCodeRegistrationFailedError
                    put(435, "Your Auto-Registration could not be completed and requires further input from you.\u00a0 Please re-verify your registration information to complete the process."); // YIErrorCodeRegistrationInvalidData
                    put(436, "Your Auto-Registration could not be completed because the site reports that your account is already registered.\u00a0 Please log in to the <SITE_NAME> to confirm and then complete the site addition process with the correct login information."); // YIErrorCodeRegistrationAccountAlreadyRegistered
                    put(506, "We're sorry, to log in to this site, you need to provide additional information. Please update your account and try again."); // NewLoginInfoRequiredForSite
                    put(512, "Your request cannot be completed as no payees were found in your account."); // NoPayeeFound
                    put(518, "Your account was not updated as the required additional authentication information was unavailable. Please try now."); // NewMfaInfoRequiredForAgents
                    put(519, "Your account was not updated as your authentication information like security question and answer was unavailable or incomplete. Please update your account settings."); // MfaInfoNotProvidedToYodleeByUserForAgents
                    put(520, "We're sorry, <site> indicates that the additional authentication information you provided is incorrect. Please try updating your account again."); // MfaInfoMismatchForAgents
                    put(521, "Please enroll in the new security authentication system, <Account Name> has introduced. Ensure your account settings in <Cobrand> are updated with this information."); // EnrollInMfaAtSite
                    put(522, "Your request has timed out as the required security information was unavailable or was not provided within the expected time. Please try again."); // MfaInfoNotProvidedInRealTimeByUserViaApp
                    put(523, "We're sorry, the authentication information you\u00a0 provided is incorrect. Please try again."); // InvalidMfaInfoInRealTimeByUserViaApp
                    put(524, "We're sorry, the authentication information you provided has expired. Please try again."); // UserProvidedRealTimeMfaDataExpired
                    put(526, "We could not update your account because your username/password or additional security credentials are incorrect. Please try again."); // InvalidMfaInfoOrCredentials
                    put(401, "We're sorry, your request timed out. Please try again."); // YIErrorCodeNoConnection
                    put(403, "We're sorry, there was a technical problem updating your account. This kind of error is usually resolved in a few days. Please try again later."); // YIErrorCodeInternalError
                    put(404, "We're sorry, there was a technical problem updating your account. Please try again later."); // YIErrorCodeLostRequest
                    put(408, "We're sorry, we couldn't find any accounts for you at the <SITE_NAME> site. Please log in at the\u00a0 <SITE_NAME>\u00a0 site and confirm that your account is set up, then try again."); // YIErrorCodeDataExpected
                    put(413, "We're sorry, we couldn't update your account at <SITE_NAME> site because of a technical issue. This type of problem is usually resolved in a few days. Please try again later."); // YIErrorCodeRequiredFieldUnavailable
                    put(419, "We're sorry, we couldn't update your account because of unexpected variations at the <SITE_NAME> site. This kind of problem is usually resolved in a few days. Please try again later."); // YIErrorCodeLoginNotCompleted
                    put(507, "We're sorry, We have just started providing data updates for this site, and it may take a few days to be successful as we get started. Please try again later."); // BetaSiteWorkInProgress
                    put(508, "We are sorry, your request timed out due to technical reasons. Please try again."); // YIErrorCodeInstantRequestTimedout
                    put(509, "We're sorry, we can't update your account because your token is no longer valid at the <SITE_NAME> site. Please update your information and try again, or contact <SITE_NAME>'s customer support."); // TokenIdInvalid
                    put(517, "We'resorry, there was a technical problem updating your account. Please try again."); // General message on error while fetching MFA data from the site.
                    put(525, "We could not update your account for technical reasons. This type of error is usually resolved in a few days. We apologize for the inconvenience. Please try again later."); // MfaInfoNotProvidedInRealTimeByGatherer
                    // Codes 709, 811 and 504 are not defined in the error code class, so they can
                    // only be looked up by their number.
                    put(709, "This error is thrown when there is a mismatch in the meta-fields.");
                    put(811, "Data was successfully aggregated for at least one, but not all, accounts");
                    put(504, "Multiple errors have occurred and the data retrieval process at the SITE failed. Refer to the account-level status to learn about the errors.");
                }
            };
        }
        
        // Checking containsKey before get is equivalent to a single get here, since every stored
        // value is non-null.
        if (errorsDescriptionsDict.containsKey(code)) {
            return errorsDescriptionsDict.get(code);
        }
        
        return null;
    }
    
    /**
     * Remains null until the first description lookup fills it in.
     */
    private static Map<Integer, String> errorsDescriptionsDict = null;
}
