/*
 * Holds one currency's fields and derives from them a lookup key and a display sign. The
 * six-argument constructor leaves both coinMarketCapId fields null.
 */
package com.obdetra.libmoneywiz.Utils.Currencies;

public class Currency {

    public String code;
    public String desc;
    public String country;
    public String sign;
    public String localesID;
    public int fractionDigitsCount;
    public String coinMarketCapId;
    public String coinMarketCapIdV1;

    public Currency() {

    }

    public Currency(String country, String desc, String code, String localesID, String sign, int fractionDigitsCount) {
        this.code = code;
        this.desc = desc;
        this.country = country;
        this.localesID = localesID;
        this.sign = sign;
        this.fractionDigitsCount = fractionDigitsCount;
    }

    /**
     * Builds "code+id" when both parts are non-empty, for example "ABC" and "10" give "ABC+10".
     * This is the composite key CurrenciesHelper puts in its crypto map. Otherwise returns the
     * code, then the id, then null.
     */
    public String fullCode() {
        if (this.coinMarketCapId != null &&
            this.coinMarketCapId.length() > 0 &&
            this.code != null &&
            this.code.length() > 0)
        {
            return String.format("%s+%s", this.code, this.coinMarketCapId);
        }

        if (this.code != null && this.code.length() > 0)
        {
            return this.code;
        }

        if (this.coinMarketCapId != null && this.coinMarketCapId.length() > 0)
        {
            return this.coinMarketCapId;
        }

        return null;
    }

    /**
     * Falls back to the code when the sign is null or empty, so a currency without a symbol
     * displays as, for example, "ABC".
     */
    public String getSign() {
        if (this.sign != null && this.sign.length() > 0) {
            return this.sign;
        } else {
            return this.code;
        }
    }

    public String toString() {
        return "Currency: " + this.code + "; desc: " + this.desc;
    }
}
