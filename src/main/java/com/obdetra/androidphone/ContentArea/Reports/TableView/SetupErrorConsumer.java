/*
 * A single shared RxJava Consumer for setup errors. It casts each value it receives to Throwable
 * and passes it to the cell class's static ignoreSetupError.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import io.reactivex.functions.Consumer;

// Error handler of the transaction cell's setup task
public final class SetupErrorConsumer implements Consumer {
    /**
     * The constructor is private, so this field is the only instance.
     */
    public static final SetupErrorConsumer INSTANCE = new SetupErrorConsumer();

    private SetupErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        CustomReportTransactionTableViewCell.ignoreSetupError((Throwable) obj);
    }
}
