/*
 * Applies a looked-up share price to an investment holding on the Android main thread while the
 * calling thread holds the manager's sync lock. run() takes the lock and posts the update to the
 * main looper. It then polls a volatile flag every 10 ms until the posted block clears it, and
 * only after that releases the lock.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.os.Handler;
import android.os.Looper;

import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;

class HoldingPriceUpdater implements Runnable {

	final ObdeTraManager  manager;
	final InvestmentHolding finalInvHolding;
	final InvestmentObjectInfo result;
	volatile boolean isWorking;

	HoldingPriceUpdater(ObdeTraManager manager, InvestmentObjectInfo result, InvestmentHolding finalInvHolding) {
		this.manager = manager;
		this.result = result;
		this.finalInvHolding = finalInvHolding;

		isWorking = false;
	}

	@Override
	public void run() {

		manager.lockSyncThread();

		isWorking = true;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A null result, or a price of zero or below, leaves the holding untouched, but
                // the flag is still cleared so the waiting loop ends.
                if (result != null && result.pricePerShare() > 0) {
                    finalInvHolding.saveObjectDataXML();
                    finalInvHolding.setPricePerShare(result.pricePerShare());
                    manager.updateEntity(finalInvHolding);

                    manager.postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", finalInvHolding);
                }

                isWorking = false;
            }
        });

        // wait until the main thread has applied the update
        while (isWorking) {

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		manager.unlockSyncThread();
    }
}
