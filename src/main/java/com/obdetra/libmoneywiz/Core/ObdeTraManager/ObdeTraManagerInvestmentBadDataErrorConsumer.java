package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the one-time investment data repair; a single shared instance is
 * enough because it holds no fields.
 */
public final class ObdeTraManagerInvestmentBadDataErrorConsumer implements Consumer {
    public static final ObdeTraManagerInvestmentBadDataErrorConsumer INSTANCE = new ObdeTraManagerInvestmentBadDataErrorConsumer();

    private ObdeTraManagerInvestmentBadDataErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // Only Throwables are expected, as RxJava delivers to error consumers; the cast fails
        // otherwise.
        // The repair's error is ignored, as in handleInvestmentBadUTSHistoricalDataAndManualPricesDatesOnce.
        Throwable error = (Throwable) obj;
    }
}
