package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Consumer like the one with three texts but without thirdText; it captures the form values for
 * the tapDone step.
 */
public final /* synthetic */ class IncomeCreateSplitDepositsConsumer implements Consumer {
    private final IncomeTransactionVC viewController;
    private final ArrayList items;
    private final String firstText;
    private final Double firstAmount;
    private final Double secondAmount;
    private final Double thirdAmount;
    private final Double fourthAmount;
    private final String secondText;
    private final Double fifthAmount;

    /**
     * fifthAmount is the last argument, after secondText, so a caller that mixes up the two Double
     * positions passes wrong values without any compile error.
     */
    public IncomeCreateSplitDepositsConsumer(IncomeTransactionVC viewController, ArrayList items, String firstText, Double firstAmount, Double secondAmount, Double thirdAmount, Double fourthAmount, String secondText, Double fifthAmount) {
        this.viewController = viewController;
        this.items = items;
        this.firstText = firstText;
        this.firstAmount = firstAmount;
        this.secondAmount = secondAmount;
        this.thirdAmount = thirdAmount;
        this.fourthAmount = fourthAmount;
        this.secondText = secondText;
        this.fifthAmount = fifthAmount;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The argument order here must match the static method exactly; the cast requires a
        // ObdeTraManager item.
        IncomeTransactionVC.createSplitDepositTransactions(this.viewController, this.items, this.firstText, this.firstAmount, this.secondAmount, this.thirdAmount, this.fourthAmount, this.secondText, this.fifthAmount, (ObdeTraManager) obj);
    }
}
