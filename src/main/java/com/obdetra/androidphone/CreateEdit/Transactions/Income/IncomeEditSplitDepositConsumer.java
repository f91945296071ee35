package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Consumer that carries the values captured from the income form and hands them, together with the
 * emitted ObdeTraManager, to the tapDone step.
 */
public final /* synthetic */ class IncomeEditSplitDepositConsumer implements Consumer {
    private final IncomeTransactionVC viewController;
    private final Double fifthAmount;
    private final ArrayList items;
    private final String firstText;
    private final Double firstAmount;
    private final Double secondAmount;
    private final Double thirdAmount;
    private final Double fourthAmount;
    private final String secondText;
    private final String thirdText;

    /**
     * The constructor order differs from the call order: fifthAmount comes last here but is stored
     * first, so swapping arguments silently passes the wrong amount.
     */
    public IncomeEditSplitDepositConsumer(IncomeTransactionVC viewController, ArrayList items, String firstText, Double firstAmount, Double secondAmount, Double thirdAmount, Double fourthAmount, String secondText, String thirdText, Double fifthAmount) {
        this.viewController = viewController;
        this.items = items;
        this.firstText = firstText;
        this.firstAmount = firstAmount;
        this.secondAmount = secondAmount;
        this.thirdAmount = thirdAmount;
        this.fourthAmount = fourthAmount;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fifthAmount = fifthAmount;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The emitted item must be a ObdeTraManager, or this cast throws ClassCastException
        // inside the stream.
        IncomeTransactionVC.editSplitDepositTransaction(this.viewController, this.items, this.firstText, this.firstAmount, this.secondAmount, this.thirdAmount, this.fourthAmount, this.secondText, this.fifthAmount, (ObdeTraManager) obj);
    }
}
