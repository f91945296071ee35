// Stand-in for the ad network's obfuscated loader hook com.PinkiePie (not served by any registry):
// the app calls it where an ad would be requested; no ad is ever requested or shown here.
package com;

public final class PinkiePie {
    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
