/*
 * Describes one bank offered by an online banking service, with its display data, countries, fetch
 * window and free-form extra data. Identity is the pair of code and service id, which both equals
 * and hashCode use, so entries behave consistently in hash sets and maps. The comparator sorts
 * banks by service priority, then name, then code, falling back to toString. Extra data is kept as
 * JSON text and parsed again on each read.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class OnlineBankInfo implements Serializable {
    private static final long serialVersionUID = 2256521726380827842L;

    /**
     * The toString tie-break separates entries that the earlier steps treat as equal: two banks
     * named "Bank" with code "1" from services "a" and "b" tie on service, name and code, then
     * "Name: Bank(1), from a" sorts before "... from b". Names that differ only in case are also
     * ordered by this last step.
     */
    public static Comparator<OnlineBankInfo> comparator = new Comparator<OnlineBankInfo>() {
        @Override
        public int compare(OnlineBankInfo o1, OnlineBankInfo o2) {
            int r = compareBankServiceId(o1.serviceId, o2.serviceId);
            if (r == 0) {
                r = o1.getName().compareToIgnoreCase(o2.getName());
                if (r == 0) {
                    r = o1.getCode().compareToIgnoreCase(o2.getCode());
                }
            }
            if(r == 0){
               r = o1.toString().compareTo(o2.toString());
            }
            return r;
        }
    };

    /**
     * Puts Yodlee first and GalleTia partner banks second. Any two other services compare equal,
     * so their order falls to the name. id_1 must not be null.
     */
    public static int compareBankServiceId(String id_1, String id_2)
    {
        // Same reference, including both null, returns 0 before any equals call. Yodlee is tested
        // before GalleTia, so with id_1 GalleTia and id_2 Yodlee the second check fires and
        // returns 1.
        if (id_1== id_2 || id_1.equals(id_2) )
            return 0;
        
        if (id_1.equals(YodleeBankService.serviceId()))
            return -1;
        
        if (id_2.equals(YodleeBankService.serviceId()))
            return 1;
        
        if (id_1.equals(GalleTiaPartnerBankService.serviceId()))
            return -1;
        
        if (id_2.equals(GalleTiaPartnerBankService.serviceId()))
            return 1;

        return 0;
    }

    private String code;
    private String name;
    private String serviceId;
    private String siteId;
    private String countryCode;
    private String extraData;
    private String homeUrl;
    private boolean isBeta;
    private Integer maxFetchDays;
    /**
     * Starts as an empty set, so getCountriesCodes falls back to countryCode only after
     * setCountriesCodes(null).
     */
    private Set<String> countriesCodes = new HashSet<String>();
    private Integer containerType = 0;


    @Override
    public boolean equals(Object o) {
        // The cast throws for an argument of another type, and the getters throw for a null
        // argument or a null code or serviceId; each case is caught, logged and answered with
        // false.
        try {
            OnlineBankInfo o2 = (OnlineBankInfo) o;
            return (getCode().equals(o2.getCode()) && getServiceId().equals(o2.getServiceId()));
        } catch (Exception e)
        {
            Log.e("OnlineBankInfo", e.getMessage());
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, with null counting as 0: code hash h and
        // serviceId hash s give 31 * h + s, so equal pairs always hash alike.
        int h = code != null ? code.hashCode() : 0;
        return 31 * h + (serviceId != null ? serviceId.hashCode() : 0);
    }

    public String getCode() {
        return code;
    }

    public int getContainerType() {
        return containerType;
    }

    /**
     * The fallback is a one-element immutable set built from countryCode and stored in the field;
     * with both null the method returns null.
     */
    public Set<String> getCountriesCodes() {
        if (countriesCodes == null && countryCode != null)
            countriesCodes= Collections.singleton(countryCode);

        return countriesCodes;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Parses the stored text anew on each call, so edits to the returned object do not change this
     * instance; malformed text is logged and, like a null value, yields an empty JSONObject, never
     * null.
     */
    public JSONObject getExtraData() {
        if (extraData!= null ) {
            try {
                return new JSONObject(extraData);
            } catch (Exception e)
            {
                Log.e("OnlineBankInfo", "Exception: " + e.getMessage(), e);
            }
        }
        return new JSONObject();
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * Counts maxFetchDays back from now in milliseconds; the long literals make the product a
     * long, so large day counts do not overflow int. For 30 days: 30 * 86,400,000 = 2,592,000,000
     * ms before now. Null, zero or negative days give null.
     */
    public Date getMaxFetchDate() {
        if (maxFetchDays!=null && maxFetchDays>0)
        {
            Date currentDate = new Date();
            long time = currentDate.getTime();
            return new Date(time - maxFetchDays * 24l * 60l * 60l * 1000l);
        }
        return null;
    }

    public Integer getMaxFetchDays() {
        return maxFetchDays;
    }

    public String getName() {
        return name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSiteId() {
        return siteId;
    }

    public boolean isBeta() {
        return isBeta;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setContainerType(int containerType) {
        this.containerType = containerType;
    }

    public void setCountriesCodes(Set<String> countriesCodes) {
        this.countriesCodes = countriesCodes;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * Stores the object's text form so getExtraData can parse it back; null clears the data.
     */
    public void setExtraData(JSONObject extraData) {
        if (extraData!= null)
            this.extraData = extraData.toString();
        else
            this.extraData = null;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public void setIsBeta(boolean isBeta) {
        this.isBeta = isBeta;
    }

    public void setMaxFetchDays(Integer maxFetchDays) {
        this.maxFetchDays = maxFetchDays;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    @Override
    public String toString() {
        return String.format("Name: %s(%s), from %s", name, code, serviceId);
    }
}
