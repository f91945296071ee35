/*
 * Renders one transaction row of a custom report list by filling an inherited transaction cell
 * from a TransactionDTO. setTransactionDTO fills what it can at once (status dot, date line,
 * merged category icons) and then starts a one-shot RxJava chain. The emission step,
 * loadTransactionAmount, formats the amount into finalTransactionAmount and gathers labels,
 * account and amount through SetupDataTask.getData. The completion step, finishTransactionSetup,
 * writes the amount, the running balance and, through SetupDataTask.setData, the type-specific
 * detail rows. Both steps run on the main thread, and getData must run before setData because
 * setData reads what getData stored.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.RegularTransactionsTableViewCell;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.UI.TransactionCellArrangerFactory;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomReportTransactionTableViewCell extends RegularTransactionsTableViewCell {

    /**
     * Split result handed from the emission step to the completion step: null means a plain
     * one-line amount, non-null means the two-line split text built by
     * makeSplitTransactionAmountText.
     */
    private Double amountSplit = null;
    /**
     * Formatted amount text computed in loadTransactionAmount and written to amountLabel later in
     * finishTransactionSetup.
     */
    private String finalTransactionAmount;
    /**
     * Stays false until setValidReportToShowRunningBallance turns it on, so the running balance
     * label is hidden by default even when the app setting asks for it.
     */
    private boolean validReportToShowRunningBallance = false;

    private Animation animationForMaximize;

    public CustomReportTransactionTableViewCell(Context context) {
        super(context);
    }

    public CustomReportTransactionTableViewCell(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomReportTransactionTableViewCell(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the two-line split amount: the first line is the transaction's own amount and the
     * second is the OUT_OF string formatted with splitNumber, both in the DTO's account currency.
     * If the first line is 3 characters long, the newline sits at index 3, so the full-size span
     * covers [0,3) and the 0.6-size span runs from 3 to the end.
     */
    private SpannableString makeSplitTransactionAmountText(Double splitNumber) {
        String firstText = NumberFormatHelper.formatTransactionCellAmount(transaction.getAmount(),
                ((TransactionDTO) transaction).getAccountCurrencyName());
        String secondText = NumberFormatHelper.formatTransactionCellAmount(splitNumber,
                ((TransactionDTO) transaction).getAccountCurrencyName());
        String baseFormat = "%s\n%s";
        // The OUT_OF format receives the split amount plus an empty second argument, and trim
        // removes any space that empty argument leaves at either end.
        String text = String.format(baseFormat, String.format("%s", firstText), String.format(getResources().getString(com.obdetra.libmoneywiz.R.string.OUT_OF), secondText, "").trim());

        SpannableString mainValue = new SpannableString(text);
        mainValue.setSpan(getResources().getColor(R.color.grey85), 0, text.length(), 0);
        // Both size spans split at the first newline, which always exists because baseFormat puts
        // one between the two parts.
        mainValue.setSpan(new RelativeSizeSpan(1.0f), 0, text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mainValue.setSpan(new RelativeSizeSpan(0.6f), text.indexOf("\n"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return mainValue;
    }

    public void cancelExpandAnimation() {
        // Null check lets this be called before any expand animation has been set on the cell.
        if (animationForMaximize != null)
            animationForMaximize.cancel();
    }

    @Override
    protected void commonInit() {
        super.commonInit();
    }


    @Override
    protected int getNumberOfImages() {
        // Transfer deposits keep their images on the sending side, so the count is read from the
        // sender of the full Transaction loaded from the database, and 0 is used when that lookup
        // finds nothing.
        if (((TransactionDTO) transaction).getType().equals("TransferDepositTransaction")) {
            Transaction res = getTransaction();
            return res != null ? res.getSenderTransaction().getNumberOfImagesStoredOnDevice() : 0;
        }
        return transaction.getNumberOfImagesStoredOnDevice();
    }

    @Override
    public Transaction getTransaction() {
        // Loads the stored Transaction that matches the DTO's id through the shared database
        // layer, and getNumberOfImages treats a null result as absent.
        return DatabaseLayer.getSharedLayer().getTransactionById(getTransactionId());
    }

    protected Account getTransactionAccount() {
        // Looks up the account by the GID carried in the DTO; SetupDataTask.getData stores the
        // result for the investment rows.
        return DatabaseLayer.getSharedLayer().getAccountByGID(((TransactionDTO) transaction).getAccountGID());
    }

    /**
     * Prefers the amount already converted to the report currency when the DTO carries one, and
     * otherwise falls back to the transaction's realAmount.
     */
    protected Double getTransactionAmount() {
        if(getTransactionDTO() != null && getTransactionDTO().getReportCurrencyAmount() != null) {
            return getTransactionDTO().getReportCurrencyAmount();
        } else if(transaction != null) {
            return transaction.realAmount();
        } else {
            return transaction.getAmount();
        }
    }

    public TransactionDTO getTransactionDTO() {
        return (TransactionDTO)transaction;
    }

    public Long getTransactionId() {
        return transaction.getId();
    }

    protected boolean isForecastTransaction() {
        return transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusForecasted;
    }

    @Override
    public void refreshCell() {
        // Re-runs the full setup, including the async chain, with the current DTO and index, which
        // assumes transaction still holds a TransactionDTO.
        setTransactionDTO((TransactionDTO) transaction, indexPath);
    }

    public void setTransactionDTO(TransactionDTO t, int idxPath) {
        // The arranger is chosen by the DTO's runtime class, and SetupDataTask.getData later hands
        // it the DTO to produce description rows and date text.
        this.cellArranger = TransactionCellArrangerFactory.transactionCellArrangerForTransaction(t.getClass());
        this.imgIsReconciled.setVisibility(View.INVISIBLE);
        this.indexPath = idxPath;
        this.transaction = t;

        // A DTO with no status stops setup here, before the async chain is built, so no amount or
        // detail rows are written for it.
        if (this.transaction.getStatus() == null) {
            return;
        }

        boolean isForecats = isForecastTransaction();
        // Forecast rows disable both the status dot and the category frame, and every other status
        // enables them again, because recycled cells keep the previous row's state.
        if (isForecats) {
            statusImage.setEnabled(false);
            categoryFrame.setEnabled(false);
        } else {
            statusImage.setEnabled(true);
            categoryFrame.setEnabled(true);
        }

        if (!ObdeTraManager.sharedManager().getUser().getAppSettings().useCategoryIconInForm()) {
            this.containerCategoryIcon.setVisibility(View.GONE);
        } else {
            this.containerCategoryIcon.setVisibility(View.VISIBLE);
        }

        // Pending non-forecast rows get a red dot and forecast rows always get grey; any other
        // status resolves to 0, which leaves statusImage with no drawable.
        int statusImageId = 0;
        if(this.transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
            statusImageId = isForecats ? R.drawable.shape_circle_grey_with_border_white_2dp : R.drawable.shape_circle_red_with_border_white_2dp;
        } else {
            statusImageId = isForecats ? R.drawable.shape_circle_grey_with_border_white_2dp : 0;
        }
        statusImage.setImageResource(statusImageId);

        setupAmountAndBalanceStyle();

        // These description and date texts are provisional: setData overwrites detailLabel0 and
        // detailLabel1 once the chain completes.
        this.detailLabel0.setText(Transaction.tableViewCellDescriptionString(this.transaction));
        this.detailLabel1.setText(String.format(getResources().getString(R.string.LBL_A_AT_B),
                DateHelper.stringDateValue(this.transaction.getDate()),
                DateHelper.stringTimeValue(this.transaction.getDate())));

        AppDelegate appd = (AppDelegate) getContext().getApplicationContext();
        ArrayList<Integer> resIds = new ArrayList<>();
        // Each category image name maps to an app resource id, and all of them are merged into a
        // single bitmap sized by sizeIconCategory.
        for(String s : this.transaction.categoriesImageNames()){
            resIds.add(appd.getImgCategoryResourceID(s));
        }
        this.iconImageView.setImageBitmap(GraphicsHelper.mergeCategoryIcons(getContext(), resIds, (int) getResources().getDimension(R.dimen.sizeIconCategory)));

        SetupDataTask task = new SetupDataTask();
        // observeOn(mainThread) comes before doFinally and subscribe, so the emission consumer and
        // the completion action both run on the main thread while only the subscription starts on
        // io. doFinally fires after onComplete, so getData always runs before setData, and it also
        // fires after an error.
        AppDelegate.newInstance().addDisposable(
            Observable.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new SetupCompletionAction(this, task))
                .subscribeOn(Schedulers.io())
                .subscribe(new SetupIndexConsumer(this, t, task), SetupErrorConsumer.INSTANCE)
        );

        // Cleared right away, before the async steps have written the amount or detail rows.
        cellDataIsDummy = false;
    }

    // Completion step of setTransactionDTO's setup chain (SetupCompletionAction).
    static void finishTransactionSetup(CustomReportTransactionTableViewCell cell, SetupDataTask task) {
        // Line count follows amountSplit, so a split row gets two lines for the text built in
        // makeSplitTransactionAmountText.
        if (cell.amountSplit == null) {
            cell.amountLabel.setText(cell.finalTransactionAmount);
            cell.amountLabel.setLines(1);
        } else {
            cell.amountLabel.setText(cell.finalTransactionAmount);
            cell.amountLabel.setLines(2);
        }

        // A void cheque gets a strikethrough across the whole amount text as it stands at this
        // point.
        if (cell.transaction.isVoidCheque()) {
            SpannableString spanString = new SpannableString(cell.amountLabel.getText());
            spanString.setSpan(new StrikethroughSpan(), 0, cell.amountLabel.getText()
                .length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            cell.amountLabel.setText(spanString);
        }

        // The running balance shows only when the user setting is on and the report enabled it
        // through setValidReportToShowRunningBallance; otherwise the label is cleared and GONE, so
        // it takes no room in the row.
        if (cell.mOnTransactionsTableViewCell.getAppSettings().getShowRunningBalance() && cell.validReportToShowRunningBallance) {
            Number res = ((TransactionDTO) cell.transaction).getAccountBalanceAfter();
            // The balance after the transaction is converted from the account currency into the
            // default currency, and the sign of the converted value picks the color: -5 is red and
            // 0 is black. A null balance leaves an empty but visible label.
            if (res != null) {
                res = CurrencyConverter.convertCurrency(
                        ((TransactionDTO) cell.transaction).getAccountCurrencyName(),
                        cell.mOnTransactionsTableViewCell.getAppSettings().getDefaultCurrency(),
                        res.doubleValue());
                cell.runningBalanceLabel.setText(NumberFormatHelper.formatTransactionRuningBalance(res, ((TransactionDTO) cell.transaction).getAccountCurrencyName()));
                if (res.doubleValue() < 0) {
                    cell.runningBalanceLabel.setTextColor(cell.getResources().getColor(R.color.red_category_circle));
                } else {
                    cell.runningBalanceLabel.setTextColor(cell.getResources().getColor(R.color.black_text));
                }
            } else {
                cell.runningBalanceLabel.setText("");
            }

            cell.runningBalanceLabel.setVisibility(View.VISIBLE);
        } else {
            cell.runningBalanceLabel.setText("");
            cell.runningBalanceLabel.setVisibility(View.GONE);
        }

        // setData runs after the amount and running balance are written and may replace them.
        // Investment rows rewrite amountLabel, and the branch for type 128 rewrites
        // runningBalanceLabel and makes it visible.
        task.setData();

        // Runs for every row type after setData; the bank branch of setData has already made the
        // same call.
        cell.setupCategoryIconsAndExpenseType();
    }

    // Emission step of setTransactionDTO's setup chain (SetupIndexConsumer).
    static void loadTransactionAmount(CustomReportTransactionTableViewCell cell, TransactionDTO t, SetupDataTask task, Integer i) {
        // Same status guard as setTransactionDTO. When it returns early, task.getData is skipped
        // and setData in the completion step works on the task's default field values.
        if (cell.transaction.getStatus() == null) {
            return;
        }

        // A null result keeps the one-line amount built from getTransactionAmount, so
        // report-currency amounts appear only on non-split rows.
        cell.amountSplit = ((TransactionDTO) cell.transaction).isSplitTransactionReturnFullAmount();

        String finalTextInteration = null;
        if (cell.amountSplit == null) {
            finalTextInteration = NumberFormatHelper.formatTransactionCellAmount(cell.getTransactionAmount(), t.getAccountCurrencyName());
            cell.amountLabel.setLines(1);
        } else {
            finalTextInteration = cell.makeSplitTransactionAmountText(cell.amountSplit).toString();
            cell.amountLabel.setLines(2);
        }
        // Only the text is stored here, and amountLabel receives it in finishTransactionSetup.
        cell.finalTransactionAmount = finalTextInteration;

        // Gathers arranger rows, description, account and amount now, so the completion step's
        // setData can draw them.
        task.getData();
    }

    // Error step of setTransactionDTO's setup chain (SetupErrorConsumer).
    static void ignoreSetupError(Throwable error) {
        // errors are ignored
    }

    public void setValidReportToShowRunningBallance(boolean isSameCurrencyType) {
        // Only finishTransactionSetup reads this value, when deciding whether the running balance
        // row appears.
        this.validReportToShowRunningBallance = isSameCurrencyType;
    }

    // Investment (0x10) and transfer (4) types get a direction flag from the sign of the amount
    protected int transactionType() {
        // For types with the TransferBudget bits set, the sign of the report amount picks the
        // flag, and it is inverted: -30 or 0 adds Income, while 30 adds Expense.
        if ((transaction.transactionType() & Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) {
            if (getTransactionAmount() <= 0) {
                return (transaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeIncome);
            } else {
                return (transaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeExpense);
            }
        } else if (transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
            if (transaction.getAmount() > 0) {
                return (transaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeIncome);
            } else {
                return (transaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeExpense);
            }
        }

        return transaction.transactionType();
    }

    /**
     * Two-phase helper owned by one setup run: getData collects values during the emission step,
     * and setData draws them in the completion step, drawing on the outer cell's views and
     * arranger.
     */
    class SetupDataTask {

        /**
         * Index 0 holds description strings and index 1 holds matching category image names, both
         * produced by the cell arranger.
         */
        private List<List<String>> labelsAndIconsArray;
        private String strDesc = "";
        private String strDetail = "";
        private boolean hideMarkNewLabel = false;

        private Account account;
        private Double transactionAmount;

        private Transaction invTransaction;
        /**
         * Captured when the task is created inside setTransactionDTO, from the outer cell's
         * application context; setData uses it to resolve category icon names to resource ids.
         */
        private AppDelegate delegate = (AppDelegate) getContext().getApplicationContext();

         void getData() {
            // The arranger must receive the current DTO before its options and date field are
            // read, otherwise it would describe whatever transaction it held before.
            CustomReportTransactionTableViewCell.this.cellArranger.setTransaction(getTransactionDTO());
            this.labelsAndIconsArray = CustomReportTransactionTableViewCell.this.cellArranger.getLabelsAndImagesForAllOptions();

            this.strDesc = Transaction.tableViewCellDescriptionString(mOnTransactionsTableViewCell.getAppSettings(), getTransactionDTO());
            this.strDetail = CustomReportTransactionTableViewCell.this.cellArranger.getDateField();

            // The "new" badge is hidden for the two investment types and for any DTO that has no
            // markedAsNewSinceDate.
            if (CustomReportTransactionTableViewCell.this.transactionType() == 32
                    || CustomReportTransactionTableViewCell.this.transactionType() == 64
                    || (getTransactionDTO() != null && getTransactionDTO().getMarkedAsNewSinceDate() == null)) {
                this.hideMarkNewLabel = true;
            } else {
                this.hideMarkNewLabel = false;
            }

            this.account = getTransactionAccount();
            // The DTO itself is kept as invTransaction, and the investment branches of setData
            // read their symbols, shares, fees and account from it.
            this.invTransaction = CustomReportTransactionTableViewCell.this.transaction;

            this.transactionAmount = getTransactionAmount();
        }

        public void setData() {
            // Computed once here, so the three branches below all see the same direction-flagged
            // value from transactionType().
            int transactionType = CustomReportTransactionTableViewCell.this.transactionType();
            if (transactionType == 32 || transactionType == 64) {
                // Investment TT
                boolean isSellTT = transactionType == 64;

                CustomReportTransactionTableViewCell.this.iconImageView.setImageResource(isSellTT ? R.drawable.mw2_category_icon_284 : R.drawable.mw2_category_icon_283);
                CustomReportTransactionTableViewCell.this.detailLabel0.setText(this.invTransaction.getSymbol());
                CustomReportTransactionTableViewCell.this.detailLabel1.setText(CustomReportTransactionTableViewCell.this.cellArranger.getDateField());

                // amount
                CustomReportTransactionTableViewCell.this.amountLabel.setText(NumberFormatHelper.formatTransactionCellAmount(this.transactionAmount, this.account.getCurrencyName()));

                CustomReportTransactionTableViewCell.this.detailLabel2.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.detailLabel2.setText(String.format(Locale.getDefault(),
                        "%s: %s",
                        CustomReportTransactionTableViewCell.this.getResources().getString(R.string.BTN_DESCRIPTION),
                        this.invTransaction.getDesc().length() > 0 ? this.invTransaction.getDesc() : CustomReportTransactionTableViewCell.this.getResources().getString(R.string.BTN_NONE)));

                String priceString = NumberFormatHelper.formatTransactionCellAmount(this.invTransaction.getPricePerShare(), this.account.getCurrencyName());
                String feeString = NumberFormatHelper.formatTransactionCellAmount(this.invTransaction.getFee(), this.account.getCurrencyName());

                CustomReportTransactionTableViewCell.this.detailLabel2Icon.setImageDrawable(null);
                CustomReportTransactionTableViewCell.this.detailLabel3Icon.setImageDrawable(null);

                CustomReportTransactionTableViewCell.this.detailLabel3.setVisibility(View.VISIBLE);


                // Produces a line of the form "<shares> <LBL_SHARES> x <price> + <fee>
                // <LBL_COMMISSION>", with price and fee in the account currency.
                CustomReportTransactionTableViewCell.this.detailLabel3.setText(String.format(Locale.getDefault(), "%s %s x %s + %s %s",
                        this.invTransaction.getNumberOfShares(),
                        CustomReportTransactionTableViewCell.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SHARES),
                        priceString,
                        feeString,
                        CustomReportTransactionTableViewCell.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_COMMISSION)));

                // account name
                CustomReportTransactionTableViewCell.this.detailLabel4Icon.setImageResource(R.drawable.mw2_category_icon_014);
                CustomReportTransactionTableViewCell.this.detailLabel4Icon.setVisibility(View.VISIBLE);
                String description = String.format("%s: %s", CustomReportTransactionTableViewCell.this.getContext().getString(R.string.LBL_RECONCILE_LBL1), this.invTransaction.getAccount().getNameWithCurrency());
                CustomReportTransactionTableViewCell.this.detailLabel4.setText(description);
                CustomReportTransactionTableViewCell.this.detailLabel4.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.statusImage.setVisibility(View.INVISIBLE);
                CustomReportTransactionTableViewCell.this.imagesButtonText.setVisibility(View.INVISIBLE);
                // Investment rows never show the "new" badge, whatever getData decided.
                CustomReportTransactionTableViewCell.this.markNewLabel.setVisibility(View.GONE);
            } else if (transactionType == 128) {
                CustomReportTransactionTableViewCell.this.detailLabel0.setText(String.format("%s / %s", this.invTransaction.getFromSymbol(), this.invTransaction.getToSymbol()));
                CustomReportTransactionTableViewCell.this.detailLabel1.setText(CustomReportTransactionTableViewCell.this.cellArranger.getDateField());

                String detailLabel2 = String.format(Locale.getDefault(), "%s: %s",
                        CustomReportTransactionTableViewCell.this.getContext().getString(R.string.BTN_DESCRIPTION),
                        this.invTransaction.getDesc().length() > 0 ? this.invTransaction.getDesc() : CustomReportTransactionTableViewCell.this.getContext().getString(R.string.BTN_NONE));
                // The outgoing side is the absolute value of shares plus fee, printed with at most
                // 8 fraction digits: -2.5 shares with a -0.01 fee gives 2.51 followed by the from
                // symbol.
                String amount = NumberFormatHelper.formatNumberWithMaxFractionsLength(Math.abs(this.invTransaction.getFromNumberOfShares() + this.invTransaction.getFromOriginalFee()), 8, true);
                amount = NumberFormatHelper.formatAmountWithCurrency(amount, this.invTransaction.getFromSymbol());

                // The incoming side keeps its sign and is written into runningBalanceLabel,
                // replacing whatever finishTransactionSetup put there and showing it whatever the
                // running balance setting is.
                String runningBalance = NumberFormatHelper.formatNumberWithMaxFractionsLength(this.invTransaction.getToNumberOfShares() + this.invTransaction.getToOriginalFee(), 8, true);
                runningBalance = NumberFormatHelper.formatAmountWithCurrency(runningBalance, this.invTransaction.getToSymbol());

                CustomReportTransactionTableViewCell.this.amountLabel.setText(amount);
                CustomReportTransactionTableViewCell.this.runningBalanceLabel.setText(runningBalance);

                String feeString = NumberFormatHelper.formatTransactionCellAmount(this.invTransaction.getOriginalFee(), this.invTransaction.getOriginalFeeCurrency());
                feeString = NumberFormatHelper.formatAmountWithCurrency(feeString, this.invTransaction.getOriginalFeeCurrency());
                CustomReportTransactionTableViewCell.this.runningBalanceLabel.setVisibility(View.VISIBLE);

                // description is reused for two rows: it first holds the commission line for
                // detailLabel3, and it is reassigned below to the account line for detailLabel4.
                String description = String.format("%s: %s", CustomReportTransactionTableViewCell.this.getContext().getString(com.obdetra.libmoneywiz.R.string.LBL_COMMISSION), feeString);
                CustomReportTransactionTableViewCell.this.detailLabel2.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.detailLabel2.setText(detailLabel2);

                // icons
                CustomReportTransactionTableViewCell.this.detailLabel2Icon.setImageDrawable(null);
                CustomReportTransactionTableViewCell.this.detailLabel3Icon.setImageDrawable(null);

                CustomReportTransactionTableViewCell.this.detailLabel3.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.detailLabel3.setText(description);

                CustomReportTransactionTableViewCell.this.detailLabel4Icon.setImageResource(R.drawable.mw2_category_icon_014);
                CustomReportTransactionTableViewCell.this.detailLabel4Icon.setVisibility(View.VISIBLE);

                description = String.format("%s: %s", CustomReportTransactionTableViewCell.this.getContext().getString(R.string.LBL_RECONCILE_LBL1),this.invTransaction.getAccount().getNameWithCurrency());

                CustomReportTransactionTableViewCell.this.detailLabel4.setText(description);
                CustomReportTransactionTableViewCell.this.detailLabel4.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.statusImage.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.imagesButtonText.setVisibility(View.INVISIBLE);

                CustomReportTransactionTableViewCell.this.markNewLabel.setVisibility(View.GONE);

                // The category frame becomes a grey circle tinted light blue, with a white icon
                // drawn on top, and the two expense bars get the same blue.
                CustomReportTransactionTableViewCell.this.categoryFrame.setImageResource(R.drawable.shape_circle_grey);

                GraphicsHelper.filledIconBackgroundCircleWithArgbColor(CustomReportTransactionTableViewCell.this.categoryFrame, CustomReportTransactionTableViewCell.this.getContext().getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));
                CustomReportTransactionTableViewCell.this.iconImageView.setImageResource(R.drawable.mw2_category_icon_280);
                GraphicsHelper.filledImageFrom(CustomReportTransactionTableViewCell.this.iconImageView, ContextCompat.getColor(CustomReportTransactionTableViewCell.this.getContext(), R.color.white));

                CustomReportTransactionTableViewCell.this.expenseImageView.setBackgroundResource(R.color.APP_COLOR_MW3_LIGHT_BLUE);
                CustomReportTransactionTableViewCell.this.expenseImageView2.setBackgroundResource(R.color.APP_COLOR_MW3_LIGHT_BLUE);

                setupBottomPartData();
            } else {
                // Bank TT
                CustomReportTransactionTableViewCell.this.statusImage.setVisibility(View.VISIBLE);
                CustomReportTransactionTableViewCell.this.imagesButtonText.setVisibility(View.VISIBLE);

                CustomReportTransactionTableViewCell.this.detailLabel0.setText(this.strDesc);
                CustomReportTransactionTableViewCell.this.detailLabel1.setText(this.strDetail);

                // Only this branch resizes the amount text, after finishTransactionSetup has
                // already set it.
                CustomReportTransactionTableViewCell.this.amountLabel.resizeText();

                setupBottomPartData();

                // Labels and icons are paired by index: slot 0 is detailLabel0 with no icon view,
                // and slots 1 to 3 are detailLabel2 to detailLabel4 with their icons.
                List<TextView> labelsArray = new ArrayList<>();
                labelsArray.add(CustomReportTransactionTableViewCell.this.detailLabel0);
                labelsArray.add(CustomReportTransactionTableViewCell.this.detailLabel2);
                labelsArray.add(CustomReportTransactionTableViewCell.this.detailLabel3);
                labelsArray.add(CustomReportTransactionTableViewCell.this.detailLabel4);

                List<ImageView> imagesArray = new ArrayList<>();
                imagesArray.add(null);
                imagesArray.add(CustomReportTransactionTableViewCell.this.detailLabel2Icon);
                imagesArray.add(CustomReportTransactionTableViewCell.this.detailLabel3Icon);
                imagesArray.add(CustomReportTransactionTableViewCell.this.detailLabel4Icon);

                List<String> labelsAndMatchDescriptionSortedArray = this.labelsAndIconsArray.get(0);
                List<String> labelsAndMatchImagesSortedArray = this.labelsAndIconsArray.get(1);

                // The account line falls back to BTN_NONE when the DTO or its account is missing.
                String description = String.format("%s: %s", CustomReportTransactionTableViewCell.this.getContext().getString(R.string.LBL_RECONCILE_LBL1),
                        this.invTransaction != null && this.invTransaction.getAccount() != null ?
                                this.invTransaction.getAccount().getNameWithCurrency() :
                                (CustomReportTransactionTableViewCell.this.getContext().getResources().getString(R.string.BTN_NONE)));
                // The account line is appended after the arranger's rows, so its position depends
                // on their count. With 2 rows it becomes index 2 and lands in detailLabel3; with 4
                // or more it falls past the last slot and is not shown.
                labelsAndMatchDescriptionSortedArray.add(description);
                labelsAndMatchImagesSortedArray.add("mw2_category_icon_014");

                for (int i = 0; i < labelsArray.size(); i++) {

                    // Slots with a matching entry are filled and shown, and the rest are made
                    // INVISIBLE, so they keep their layout space. With 3 entries, detailLabel0,
                    // detailLabel2 and detailLabel3 are filled and detailLabel4 and its icon are
                    // hidden. Slot 0 also replaces the strDesc text set above.
                    if (i < labelsAndMatchDescriptionSortedArray.size()) {
                        // показать и заполнить
                        if (labelsArray.get(i) != null) {
                            labelsArray.get(i).setText(labelsAndMatchDescriptionSortedArray.get(i));
                            labelsArray.get(i).setVisibility(View.VISIBLE);
                        }

                        if (imagesArray.get(i) != null) {
                            imagesArray.get(i).setImageResource(delegate.getImgCategoryResourceID(labelsAndMatchImagesSortedArray.get(i)));
                            imagesArray.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // скрыть вью
                        if (labelsArray.get(i) != null) {
                            labelsArray.get(i).setVisibility(View.INVISIBLE);
                        }

                        if (imagesArray.get(i) != null) {
                            imagesArray.get(i).setVisibility(View.INVISIBLE);
                        }
                    }
                }

                CustomReportTransactionTableViewCell.this.setupCategoryIconsAndExpenseType();

                CustomReportTransactionTableViewCell.this.markNewLabel.setVisibility(this.hideMarkNewLabel ? View.GONE : View.VISIBLE);
            }
        }
    }

}
