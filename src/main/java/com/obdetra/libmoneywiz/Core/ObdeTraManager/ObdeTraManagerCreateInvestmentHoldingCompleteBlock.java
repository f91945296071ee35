/*
 * Completion block that, when its result arrives, calls
 * ObdeTraManager.startInvestmentHoldingThread with the captured manager and holding plus that
 * result.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;

public final class ObdeTraManagerCreateInvestmentHoldingCompleteBlock implements CompleteBlock {
    private final ObdeTraManager manager;
    private final InvestmentHolding holding;

    public ObdeTraManagerCreateInvestmentHoldingCompleteBlock(ObdeTraManager obdeTraManager, InvestmentHolding investmentHolding) {
        this.manager = obdeTraManager;
        this.holding = investmentHolding;
    }

    @Override
    public final void complete(Object obj) {
        // The result arrives as Object and is cast to InvestmentObjectInfo, so complete must get
        // that type or null; any other value throws ClassCastException.
        ObdeTraManager.startInvestmentHoldingThread(this.manager, this.holding, (InvestmentObjectInfo) obj);
    }
}
