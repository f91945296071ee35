package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

import io.reactivex.functions.Consumer;

/**
 * Success handler for the one-time investment data repair; it keeps the preferences so the handler
 * can record the run.
 */
public final class ObdeTraManagerInvestmentBadDataConsumer implements Consumer {
    private final ObdeTraManager manager;
    private final SharedPreferences preferences;

    public ObdeTraManagerInvestmentBadDataConsumer(ObdeTraManager obdeTraManager, SharedPreferences sharedPreferences) {
        this.manager = obdeTraManager;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // Passes the captured manager and preferences along with the emitted manager; the emitted
        // value is cast and must be a ObdeTraManager.
        ObdeTraManager.fixBadHistoricalDates(this.manager, this.preferences, (ObdeTraManager) obj);
    }
}
