package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ObdeTraManager implements NotificationObserver {
    public DataAccessor dataAccessor;

    /**
     *
     *	Creates the default set of categories for user
     *
     */
    public void createInitialCategoriesForUser(User user) {

        // The GID prefix is empty unless sync is on and a sync login is set. It is then the login
        // when the sync user id is -1, and otherwise the id followed by "_", for example "42_".
        String syncIdStr = "";

        if (user.getSyncEnabled()
                && !ObdeTraManager.safeEquals(user.getSyncLogin(), "")) {

            if (user.getSyncUserId().intValue() == -1) {

                syncIdStr = user.getSyncLogin();

            } else {

                syncIdStr = user.getSyncUserId() + "_";
            }
        }

        Context context = AppDelegate.getContext();

        // Each category's GID ends in a fixed three-digit code from 000 to 064. The same codes
        // give the same GIDs for the same prefix, so they must not be reordered or reused. Income
        // categories are created with type 2 and expense categories with type 1.
        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Child_Support),
                "mw2_category_icon_241.png",
                null,
                2,
                catGID(syncIdStr,"000"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Investment),
                "mw2_category_icon_268.png",
                null,
                2,
                catGID(syncIdStr,"001"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_179.png",
                null,
                2,
                catGID(syncIdStr,"002"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Rental),
                "mw2_category_icon_273.png",
                null,
                2,
                catGID(syncIdStr,"003"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Social_Security),
                "mw2_category_icon_085.png",
                null,
                2,
                catGID(syncIdStr,"004"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Salary_Wages),
                "mw2_category_icon_260.png",
                null,
                2,
                catGID(syncIdStr,"005"));

        // A parent must be created before its children, because the children receive the returned
        // Category as their parent.
        Category automobileCategory = this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Automobile),
                "mw2_category_icon_038.png",
                null,
                1,
                catGID(syncIdStr,"006"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Accessories),
                "mw2_category_icon_244.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"007"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Gas_Fuel),
                "mw2_category_icon_109.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"008"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Car_Insurance),
                "mw2_category_icon_042.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"009"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Lease),
                "mw2_category_icon_002.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"010"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Maintenance),
                "mw2_category_icon_240.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"011"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Parking),
                "mw2_category_icon_165.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"012"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_038.png",
                automobileCategory,
                1,
                catGID(syncIdStr,"013"));

        Category billsCategory = this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Bills),
                "mw2_category_icon_033.png",
                null,
                1,
                catGID(syncIdStr,"014"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Cable),
                "mw2_category_icon_237.png",
                billsCategory,
                1,
                catGID(syncIdStr,"015"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Electricity),
                "mw2_category_icon_177.png",
                billsCategory,
                1,
                catGID(syncIdStr,"016"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Gas),
                "mw2_category_icon_096.png",
                billsCategory,
                1,
                catGID(syncIdStr,"017"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Internet_Broadban),
                "mw2_category_icon_250.png",
                billsCategory,
                1,
                catGID(syncIdStr,"018"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Mobile_Phone),
                "mw2_category_icon_176.png",
                billsCategory,
                1,
                catGID(syncIdStr,"019"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Phone),
                "mw2_category_icon_168.png",
                billsCategory,
                1,
                catGID(syncIdStr,"020"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Water),
                "mw2_category_icon_020.png",
                billsCategory,
                1,
                catGID(syncIdStr,"021"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_033.png",
                billsCategory,
                1,
                catGID(syncIdStr,"022"));

        Category clothingCategory = this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Clothing),
                "mw2_category_icon_219.png",
                null,
                1,
                catGID(syncIdStr,"023"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Accessories),
                "mw2_category_icon_228.png",
                clothingCategory,
                1,
                catGID(syncIdStr,"024"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Clothes),
                "mw2_category_icon_236.png",
                clothingCategory,
                1,
                catGID(syncIdStr,"025"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Jewelry),
                "mw2_category_icon_068.png",
                clothingCategory,
                1,
                catGID(syncIdStr,"026"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Shoes),
                "mw2_category_icon_092.png",
                clothingCategory,
                1,
                catGID(syncIdStr,"027"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_219.png",
                clothingCategory,
                1,
                catGID(syncIdStr,"028"));

        Category foodDiningCategory = this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Food_Dining),
                "mw2_category_icon_147.png",
                null,
                1,
                catGID(syncIdStr,"029"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Dining_Eating_Out),
                "mw2_category_icon_057.png",
                foodDiningCategory,
                1,
                catGID(syncIdStr,"030"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Groceries),
                "mw2_category_icon_198.png",
                foodDiningCategory,
                1,
                catGID(syncIdStr,"031"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_147.png",
                foodDiningCategory,
                1,
                catGID(syncIdStr,"032"));

        Category healthCareCategory = this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Health_Care),
                "mw2_category_icon_148.png",
                null,
                1,
                catGID(syncIdStr,"033"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Dental),
                "mw2_category_icon_231.png",
                healthCareCategory,
                1,
                catGID(syncIdStr,"034"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Eye_Care),
                "mw2_category_icon_088.png",
                healthCareCategory,
                1,
                catGID(syncIdStr,"035"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Health_Insurance),
                "mw2_category_icon_196.png",
                healthCareCategory,
                1,
                catGID(syncIdStr,"036"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Medical),
                "mw2_category_icon_213.png",
                healthCareCategory,
                1,
                catGID(syncIdStr,"037"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Pharmacy),
                "mw2_category_icon_079.png",
                healthCareCategory,
                1,
                catGID(syncIdStr,"038"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_148.png",
                healthCareCategory,
                1,
                catGID(syncIdStr,"039"));

        Category housingCategory = this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Housing),
                "mw2_category_icon_262.png",
                null,
                1,
                catGID(syncIdStr,"040"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Furniture_Accessories),
                "mw2_category_icon_264.png",
                housingCategory,
                1,
                catGID(syncIdStr,"041"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Home_Insurance),
                "mw2_category_icon_141.png",
                housingCategory,
                1,
                catGID(syncIdStr,"042"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Maintenance),
                "mw2_category_icon_195.png",
                housingCategory,
                1,
                catGID(syncIdStr,"043"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Mortgage),
                "mw2_category_icon_266.png",
                housingCategory,
                1,
                catGID(syncIdStr,"044"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Rent),
                "mw2_category_icon_274.png",
                housingCategory,
                1,
                catGID(syncIdStr,"045"));

        this.createCategoryForUser(user,
                context.getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_262.png",
                housingCategory,
                1,
                catGID(syncIdStr,"046"));

        Category digitalCategory = this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Digital),
                "mw2_category_icon_049.png",
                null,
                1,
                catGID(syncIdStr,"047"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Apps),
                "mw2_category_icon_281.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"048"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Books),
                "mw2_category_icon_261.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"049"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Movies),
                "mw2_category_icon_263.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"050"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Music),
                "mw2_category_icon_159.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"051"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_TV_Shows),
                "mw2_category_icon_073.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"052"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Podcasts),
                "mw2_category_icon_270.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"053"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_049.png",
                digitalCategory,
                1,
                catGID(syncIdStr,"054"));

        Category leisureCategory = this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Leisure),
                "mw2_category_icon_275.png",
                null,
                1,
                catGID(syncIdStr,"055"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Entertainment),
                "mw2_category_icon_052.png",
                leisureCategory,
                1,
                catGID(syncIdStr,"056"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Fitness_Sport),
                "mw2_category_icon_018.png",
                leisureCategory,
                1,
                catGID(syncIdStr,"057"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Personal_Care),
                "mw2_category_icon_282.png",
                leisureCategory,
                1,
                catGID(syncIdStr,"058"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_275.png",
                leisureCategory,
                1,
                catGID(syncIdStr,"059"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Loans),
                "mw2_category_icon_076.png",
                null,
                1,
                catGID(syncIdStr,"060"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Taxes),
                "mw2_category_icon_014.png",
                null,
                1,
                catGID(syncIdStr,"061"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Transportation),
                "mw2_category_icon_031.png",
                null,
                1,
                catGID(syncIdStr,"062"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Travel),
                "mw2_category_icon_000.png",
                null,
                1,
                catGID(syncIdStr,"063"));

        this.createCategoryForUser(user,
                AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other),
                "mw2_category_icon_179.png",
                null,
                1,
                catGID(syncIdStr,"064"));
    }

    /**
     *
     *	Creates account with initial set of investment transactions
     *
     */
    public Account createInvestmentAccountForUser(User user,
                                                  String name,
                                                  String desc,
                                                  Double cash,
                                                  Date cashAsOfDate,
                                                  String currencyName,
                                                  Long groupId,
                                                  boolean includeInTotals,
                                                  boolean isHidden,
                                                  boolean isClosed,
                                                  String gid,
                                                  ArrayList<InvestmentTransactionDTO> initTransactions) {

        // The opening balance is the cash plus the sum of shares times price over all initial
        // transactions. For example, cash 100 with 10 shares at 5 and -2 shares at 5 gives 100 +
        // 50 - 10 = 140.
        double absoluteTotalAmount = 0;

        if (initTransactions != null) {
            for (InvestmentTransactionDTO dto : initTransactions) {
                double multiplExpr = dto.getNumberOfShares() * dto.getPricePerShare();
                absoluteTotalAmount += multiplExpr;
            }
        }

        // If cash is null, unboxing it here throws.
        double openBalance = cash + absoluteTotalAmount;
        double sellingAmount = 0.0d;
        double buyingAmount = 0.0d;

        Account account = this.dataAccessor.createAccountOfClass("InvestmentAccount",
                user,
                name,
                desc,
                openBalance,
                sellingAmount,
                buyingAmount,
                -1,
                0,
                currencyName,
                3,
                includeInTotals,
                isHidden,
                isClosed,
                groupId,
                gid,
                new ArrayList<>(),
                0.0,
                true,
                this.accountsFromGroupById(groupId).size());

        // The cash date is set before the first save, so the created notification carries it.
        account.setCashAsOfDate(cashAsOfDate);

        // The account is saved and announced before any initial trades are applied, so those
        // trades refer to an account that is already stored.
        this.saveData();
        postNotificationName("MWM_EVENT_ACCOUNT_CREATED",account);

        if (initTransactions != null) {

            for (InvestmentTransactionDTO transaction: initTransactions) {

                // A share count above 1e-7 counts as a buy. Zero or negative counts go to the sell
                // path, with the shares, price and commission passed as absolute values.
                if (transaction.getNumberOfShares() > 1.0E-7) { // buying
                    this.buyInvestmentsShares(account,
                            null,
                            transaction.getDesc(),
                            transaction.getAssetClass(),
                            transaction.getHoldingType(),
                            null,
                            transaction.getDate(),
                            transaction.getSymbol(),
                            transaction.getNumberOfShares(),
                            transaction.getPricePerShare(),
                            transaction.getCommission());
                } else { // selling


                    this.sellInvestmentsShares(account,
                            null,
                            transaction.getDesc(),
                            transaction.getAssetClass(),
                            transaction.getHoldingType(),
                            null,
                            transaction.getDate(),
                            transaction.getSymbol(),
                            Math.abs(transaction.getNumberOfShares().doubleValue()),
                            Math.abs(transaction.getPricePerShare().doubleValue()),
                            Math.abs(transaction.getCommission().doubleValue()));

                }

            }

        }

        // Prices for the holdings are refreshed only after every initial trade has been recorded.
        account.refreshHoldingsSharesPricesComplete(null);
        return account;

    }

    /**
     *
     *	Creates holding for ALREADY EXISTING account
     *
     */
    public InvestmentHolding createInvestmentHoldingForAccount(Account account, String name) {
        boolean isCash = false;
        // A holding made for an account that is not an investment account is marked as cash, which
        // is passed as 1.
        if (!account.isInvestmentAccount()) {
            isCash = true;
        }
        return this.createInvestmentHoldingForAccount(account, isCash ? 1 : 0, null, null, name, null, name,0.0,0.0);
    }

    /**
     *
     * 	Create loan account
     *
     */
    public Account createLoanAccountForUser(User user,
                                         String name,
                                         String desc,
                                         Double principalAmount,
                                         String currencyName,
                                         int accGroup,
                                         Long subgroupId,
                                         boolean excludeFromTotal,
                                         boolean hide,
                                         List<Budget> budgets,
                                         boolean isDebit,
                                         String gid,
                                         List<CreditCard> cards,
                                         Double creditLimit,
                                         boolean disableHolds,
                                         double apr,
                                         int durationInMonths,
                                         Date startDate,
                                         Date firstDueDate,
                                         Account associatedPaymentAccount,
                                         Category principalCategory,
                                         Category interestCategory,
                                         String payeeName,
                                         int paymentFrequency,
                                         String plid,
                                         ArrayList<PaymentPlanItem> planItems,
                                         ScheduledTransactionHandler scheduledTransactionHandler,
                                         boolean resumeOld)
    {

        // The current account count is passed as the last argument to createAccountOfClass.
        int userAccCount = user.getAccounts().size();

        // Saving and notifications stay off while the account, plan, items and transfer are built.
        // They are turned back on only after the final updates, so one save and the created
        // notification cover the finished loan.
        this.disableDataSaving();
        this.disableNotifications();

        Account loanAccount = this.dataAccessor.createAccountOfClass("LoanAccount",
                user,
                name,
                desc,
                0.0,0.0,0.0,0,0,
                currencyName,
                accGroup,
                excludeFromTotal,
                hide,
                isDebit,
                subgroupId,
                gid,
                cards,
                creditLimit,
                disableHolds,
                userAccCount);

        // Cards are attached only after the account exists, because they need its id. The cards
        // list must not be null.
        for (CreditCard card : cards) {
            card.setAccountId(loanAccount.getId());
            updateEntity(card);
        }

        PaymentPlan paymentPlan;

        // A null plid makes a new plan tied to this account. Otherwise an existing plan is looked
        // up by GID, and its loan account id is left unchanged.
        if (plid == null) {

            paymentPlan = DatabaseLayer.getSharedLayer().insertPaymentPlan(new PaymentPlan());

            paymentPlan.setLoanAccountId(loanAccount.getId());

        } else {

            // If no object has this GID, paymentPlan is null and the next line throws.
            paymentPlan = (PaymentPlan)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(plid);

        }

        // Setting up payment plan
        loanAccount.setPaymentPlanId(paymentPlan.getId());
        updateEntity(loanAccount);

        // Only a non-empty name leads to a payee lookup. The name is trimmed before the lookup,
        // and a payee is created when none is found.
        if (payeeName != null && payeeName.length() > 0) {

            String trimmedPayeeName = payeeName.trim();

            Payee payee = DatabaseLayer.getSharedLayer().getPayeeWithName(user,trimmedPayeeName);

            if (payee == null)
                payee = this.createPayeeForUser(user,trimmedPayeeName);

            if (paymentPlan != null) {
                paymentPlan.setPayeeId(payee.getId());
            }

        }

        paymentPlan.setPrincipalAmount(principalAmount);
        // The credit limit passed to createAccountOfClass is replaced here by the principal.
        loanAccount.setCreditLimit(principalAmount);
        paymentPlan.setApr(apr);
        paymentPlan.setDurationMonths(durationInMonths);
        paymentPlan.setStartDate(startDate);
        paymentPlan.setFirstDueDate(firstDueDate);
        loanAccount.setCurrencyName(currencyName);
        paymentPlan.setAccountPayments(associatedPaymentAccount);
        paymentPlan.setCategoryPrincipal(principalCategory);
        paymentPlan.setCategoryInterest(interestCategory);
        paymentPlan.setPlanType(paymentFrequency);

        // Both branches set the opening balance to minus the principal, so the loan starts as a
        // debt. When the loan is not resumed, items dated today or earlier are also marked paid.
        if (resumeOld) {
            loanAccount.setOpeningBalance(-principalAmount);
        } else {
            loanAccount.setOpeningBalance(-principalAmount);

            if ( planItems != null ) {

                Date currentDate = new Date();

                for (PaymentPlanItem pi : planItems) {
                    Date date = pi.getDate();
                    if ( DateHelper.isDateEarlierOrSameAsDate(date,currentDate) ) {
                        pi.setPaid(true);
                    }
                }

            }
        }

        // Only items with no id are inserted, so items that are already stored are not duplicated.
        // New items get this plan's id first.
        if ( planItems != null ) {
            for ( PaymentPlanItem item : planItems ) {
                if (item.getId() == null) {
                    item.setPaymentPlanId(paymentPlan.getId());
                    DatabaseLayer.getSharedLayer().insertPaymentPlanItem(item);
                }
            }
        }

        // Determine next payment plan item
        int index = -1;
        PaymentPlanItem nextPlanItem = null;

        if ( planItems != null ) {

            for ( PaymentPlanItem planItem : planItems) {

                // The index is advanced before the paid check, so on break it holds the position
                // of the first unpaid item. If every item is paid, nextPlanItem stays null and no
                // transfer is scheduled.
                index++;

                // Already paid -> next
                if (planItem.getPaid())
                    continue;

                nextPlanItem = planItem;
                break;

            }


        }

        // Create scheduled transfer transaction
        if ( scheduledTransactionHandler != null ) {
            loanAccount.setScheduledTransferTransactionHandlerId(scheduledTransactionHandler.getId());
        }

        if ( nextPlanItem != null && associatedPaymentAccount != null ) {

            // The category list and the amount list are matched by position, so both must keep the
            // order principal first, then interest.
            List<Category> categories =  new ArrayList<>();
            // Always first principal, then interest
            categories.add(principalCategory);
            categories.add(interestCategory);

            List<Double> amounts = new ArrayList<>();
            amounts.add(nextPlanItem.getPrincipalAmount());
            amounts.add(nextPlanItem.getInterestAmount());

            Date startPaymentDate;

            // A resumed loan starts its payments at firstDueDate. Otherwise the first payment date
            // is that of the first unpaid item.
            if (resumeOld) {
                startPaymentDate = firstDueDate;
            } else {
                startPaymentDate = nextPlanItem.getDate();
            }

            Payee payee = paymentPlan.getPayee();

            // The count of scheduled runs is durationInMonths when resuming, otherwise the number
            // of plan items from the first unpaid one to the end. For example, 12 items whose
            // first three are paid give index 3 and 12 - 3 = 9 runs.
            loanAccount.setScheduledTransferTransactionHandlerId(
                    this.createScheduledTransferTransactionForAccount(associatedPaymentAccount,
                            loanAccount,
                            true,
                            startPaymentDate,
                            1,
                            2,
                            resumeOld ? durationInMonths : planItems.size() - index,
                            AppDelegate.getContext().getResources().getString(R.string.LBL_LOAN_PAYMENT),
                            payee != null ? payee.getName() : null,
                            categories,
                            amounts,
                            -nextPlanItem.getPaymentAmount(),
                            currencyName,
                            0.0,
                            true,
                            null,
                            null).getId());
        }

        // This is read after the transfer has been created, so the handler may be either the one
        // passed in or the one just made. Without a handler, no payment plan link is made and no
        // timer is started.
        ScheduledTransactionHandler handler = loanAccount.getScheduledTransferTransactionHandler();

        // Link the scheduled handler to the payment plan
        if ( handler != null ) {
            // The handler is linked to the plan id stored on the account, which was set from
            // paymentPlan earlier.
            handler.setPaymentPlanId(loanAccount.getPaymentPlanId());
            this.updateEntity(handler);
        }

        // The cached balance is dropped and read again here so it reflects the opening balance and
        // plan items set above.
        loanAccount.invalidateBalanceCache();
        loanAccount.getBallance();

        this.updateEntity(loanAccount);
        this.updateEntity(paymentPlan);

        // Notifications are turned back on before saving, which comes after enableDataSaving, so
        // the postNotificationName calls that follow are delivered.
        this.enableNotifications();
        this.enableDataSaving();
        this.saveData();

        this.postNotificationName("MWM_EVENT_ACCOUNT_CREATED",loanAccount);

        if ( handler != null ) {

            // Once the transaction is saved, the scheduled-handler timer runs once about one
            // second later on a low-priority thread.
            Runnable timerTask = new Runnable() {
                @Override
                public void run() {
                    onScheduledTransactionsHandlerTimer();
                }
            };

            ThreadFactory threadFactory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread t = Executors.defaultThreadFactory().newThread(runnable);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            };

            // A new single-thread executor is created on each call and is never shut down.
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(1,threadFactory);

            executor.schedule(timerTask,1, TimeUnit.SECONDS);
        }

        this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED",loanAccount);

        // Sync is told about the plan only after the account notifications have been posted.
        this.syncOnPaymentPlanCreated(new NSNotification("MWM_EVENT_PAYMENTPLAN_CREATED",
                paymentPlan));

        return loanAccount;
    }
}
