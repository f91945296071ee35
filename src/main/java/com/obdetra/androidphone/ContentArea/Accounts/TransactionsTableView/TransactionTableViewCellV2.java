/*
 * Shows one transaction row: its date, a new marker, a pending icon, a description, a coloured
 * amount and merged category icons. commonInit sets up the layout and a TransactionCellArranger
 * once, and setAccountTransaction then fills every view for the given Transaction, with a
 * DataProvider supplying the AppSettings used for the description. Investment exchanges take their
 * own path that shows both symbols and both amounts, while all other rows go through
 * setAmountLabelText and setColors. transactionType adds the sign of a transfer's amount to its
 * type, so the colour rules can tell incoming transfers from outgoing ones.
 */
package com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.UI.TransactionCellArranger;
import com.obdetra.libmoneywiz.UI.TransactionCellArrangerFactory;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class TransactionTableViewCellV2 extends RelativeLayout {
    private ImageView categoryFrame;
    /**
     * Created for the Transaction class in commonInit and reused; setAccountTransaction gives it
     * each new transaction before reading the date text.
     */
    private TransactionCellArranger cellArranger;
    private ImageView iconImageView;
    private ImageView iconPending;
    private TextView lblAmount;
    private TextView lblCategory;
    private TextView lblDate;
    private TextView lblNew;
    /**
     * Must be set through setDataProvider before setAccountTransaction is called for any
     * transaction that is not an exchange, because that path reads its AppSettings.
     */
    private DataProvider mDataProvider;
    /**
     * The transaction currently shown; setAmountLabelText, setColors and transactionType all read
     * it, so they only work after setAccountTransaction has stored one.
     */
    private Transaction mTransaction;

    public interface DataProvider {
        AppSettings getAppSettings();
    }

    public TransactionTableViewCellV2(Context context) {
        super(context);
        commonInit();
    }

    public TransactionTableViewCellV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionTableViewCellV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    @TargetApi(21)
    public TransactionTableViewCellV2(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        // The layout is inflated unattached and then added, which lets initView's findViewById
        // calls find the row's views inside this layout.
        addView(((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.cell_transaction_v2, this, false));
        initView();
        this.cellArranger = TransactionCellArrangerFactory.transactionCellArrangerForTransaction(Transaction.class);
    }

    private void initView() {
        this.categoryFrame = (ImageView) findViewById(R.id.categoryFrame);
        this.iconImageView = (ImageView) findViewById(R.id.iconImageView);
        this.iconPending = (ImageView) findViewById(R.id.iconPending);
        this.lblNew = (TextView) findViewById(R.id.lblNew);
        this.lblCategory = (TextView) findViewById(R.id.lblCategory);
        this.lblDate = (TextView) findViewById(R.id.lblDate);
        this.lblAmount = (TextView) findViewById(R.id.lblAmount);
    }

    private void setAmountLabelText() {
        SpannableString amountString;
        // Forex accounts show the amount in the transaction's original currency; all other
        // accounts show the amount in the account's currency.
        if (this.mTransaction.getAccount().getAccountType().equals("ForexAccount")) {
            amountString = new SpannableString(NumberFormatHelper.formatTransactionCellAmount(this.mTransaction.getOriginalAmount(), this.mTransaction.getOriginalCurrency(), true));
        } else {
            amountString = new SpannableString(NumberFormatHelper.formatTransactionCellAmount(this.mTransaction.getAmount(), this.mTransaction.getAccount().getCurrencyName(), true));
        }
        if (this.mTransaction.isVoidCheque()) {
            // A void cheque has a strikethrough over the whole amount; 33 is the value of
            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
            amountString.setSpan(new StrikethroughSpan(), 0, amountString.length(), 33);
        }
        this.lblAmount.setText(amountString);
    }

    private void setColors() {
        // Uses the local transactionType, so transfers reach these checks with an income or
        // expense flag already added.
        int transactionType = transactionType();
        int categoryBackground = R.drawable.bgd_transaction_category_red;
        int isNegative = 0;
        // Plain income and expense are coloured by the amount's sign rather than by type: a
        // negative amount is red and zero or above is green, so an income of -5 shows red.
        if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeExpense || transactionType == Transaction.TransactionTypeEnum.TransactionTypeIncome) {
            if (this.mTransaction.getAmount() < 0.0d) {
                isNegative = 1;
            }
            ImageView imageView = this.categoryFrame;
            if (isNegative == 0) {
                categoryBackground = R.drawable.bgd_transaction_category_green;
            }
            imageView.setImageResource(categoryBackground);
            this.lblAmount.setTextColor(isNegative != 0 ? getContext().getResources().getColor(R.color.red_negative_value) : ContextCompat.getColor(getContext(), R.color.green_positive_value));
            return;
        } else if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeRefund) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_green);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.green_positive_value));
            return;
        } else if ((transactionType & Transaction.TransactionTypeEnum.TransactionTypeTransfer) == Transaction.TransactionTypeEnum.TransactionTypeTransfer && (transactionType & Transaction.TransactionTypeEnum.TransactionTypeIncome) == Transaction.TransactionTypeEnum.TransactionTypeIncome) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_green);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.green_positive_value));
            return;
        } else if ((transactionType & Transaction.TransactionTypeEnum.TransactionTypeTransfer) == Transaction.TransactionTypeEnum.TransactionTypeTransfer && (transactionType & Transaction.TransactionTypeEnum.TransactionTypeExpense) == Transaction.TransactionTypeEnum.TransactionTypeExpense) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_red);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.red_negative_value));
            return;
        } else if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget && this.mTransaction.getAmount() > 0.0d) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_green);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.green_positive_value));
            return;
        } else if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget && this.mTransaction.getAmount() < 0.0d) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_red);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.red_negative_value));
            return;
        } else if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeInvestmentBuy) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_red);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.red_negative_value));
            return;
        } else if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeInvestmentSell) {
            this.categoryFrame.setImageResource(R.drawable.bgd_transaction_category_green);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.green_positive_value));
            return;
        } else if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange) {
            this.categoryFrame.setImageResource(R.drawable.vertical_line_blue);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.black_text));
            return;
        } else {
            // Any other type clears the category frame image and uses green text.
            this.categoryFrame.setImageResource(0);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.green_positive_value));
            return;
        }
    }

    public void setAccountTransaction(Transaction transaction) {
        this.mTransaction = transaction;
        this.cellArranger.setTransaction(transaction);
        this.lblDate.setText(this.cellArranger.getDateField());
        // The New label is shown only when the transaction has a marked-as-new date.
        this.lblNew.setVisibility(transaction.getMarkedAsNewSinceDate() == null ? View.GONE : View.VISIBLE);
        if (this.mTransaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
            this.iconPending.setVisibility(View.VISIBLE);
        } else {
            this.iconPending.setVisibility(View.GONE);
        }
        // Exchanges show symbols and amounts for both sides in place of category icons, and this
        // branch uses neither the data provider nor setAmountLabelText nor setColors.
        if (transactionType() == Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange) {
            CurrenciesHelper.sharedCurrenciesHelper();
            Currency fromCurrencyObj = CurrenciesHelper.getCurrencyForCurrencyCode(transaction.getFromSymbol());
            CurrenciesHelper.sharedCurrenciesHelper();
            Currency toCurrencyObj = CurrenciesHelper.getCurrencyForCurrencyCode(transaction.getToSymbol());
            // Each side shows the code of the matching Currency when one is found with a non-empty
            // code, and the raw symbol otherwise.
            this.lblCategory.setText(String.format("%s / %s", new Object[]{(fromCurrencyObj == null || fromCurrencyObj.code == null || fromCurrencyObj.code.length() <= 0) ? transaction.getFromSymbol() : fromCurrencyObj.code, (toCurrencyObj == null || toCurrencyObj.code == null || toCurrencyObj.code.length() <= 0) ? transaction.getToSymbol() : toCurrencyObj.code}));
            // Each side's amount is shares plus original fee, formatted with at most 8 fraction
            // digits and followed by its symbol; for example, 1.5 shares and a 0.01 fee give 1.51.
            String fromText = NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatNumberWithMaxFractionsLength(transaction.getFromNumberOfShares() + transaction.getFromOriginalFee(), 8, true), transaction.getFromSymbol());
            String toText = NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatNumberWithMaxFractionsLength(transaction.getToNumberOfShares() + transaction.getToOriginalFee(), 8, true), transaction.getToSymbol());
            // The two sides appear on separate lines of the single amount label.
            this.lblAmount.setText(fromText + "\n" + toText);
            this.lblAmount.setTextColor(getContext().getResources().getColor(R.color.black_text));
            this.categoryFrame.setImageResource(R.drawable.iphone_budget_icon_border);
            this.iconImageView.setImageResource(R.drawable.mw2_category_icon_280);
            GraphicsHelper.filledImageFrom(this.iconImageView, getContext().getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));
        } else {
            // Needs mDataProvider to be set, since the description text depends on its
            // AppSettings.
            this.lblCategory.setText(Transaction.tableViewCellDescriptionString(this.mDataProvider.getAppSettings(), transaction));
            setAmountLabelText();
            ArrayList<Integer> list = new ArrayList<>();
            // Each category image name is mapped to a drawable resource ID in the order
            // categoriesImageNames returns them, and the list then goes to mergeCategoryIcons to
            // build one bitmap at the sizeIconCategory dimension.
            for (String eachCategoryName : this.mTransaction.categoriesImageNames()) {
                list.add(Integer.valueOf(AppDelegate.getContext().getImgCategoryResourceID(eachCategoryName)));
            }
            // Sets the frame image and the amount colour for this type; the merged icon below is
            // filled white for every non-exchange row.
            setColors();
            this.iconImageView.setImageBitmap(GraphicsHelper.mergeCategoryIcons(getContext(), list, (int) getResources().getDimension(R.dimen.sizeIconCategory)));
            GraphicsHelper.filledImageFrom(this.iconImageView, getContext().getResources().getColor(R.color.white));
        }
    }

    public void setDataProvider(DataProvider dataProvider) {
        this.mDataProvider = dataProvider;
    }

    /**
     * Returns the stored type, except that a transfer gets the income flag added with | when its
     * amount is above 0 and the expense flag otherwise, so a zero-amount transfer counts as
     * outgoing; because it is protected and not final, a subclass that overrides it changes both
     * the colour choice and the exchange check.
     */
    protected int transactionType() {
        if (this.mTransaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
            if (this.mTransaction.getAmount() > 0.0d) {
                return this.mTransaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeIncome;
            }
            return this.mTransaction.transactionType() | Transaction.TransactionTypeEnum.TransactionTypeExpense;
        }
        return this.mTransaction.transactionType();
    }
}
