/*
 * Registry and factory for the concrete online-banking services. Two immutable maps, built when
 * the class loads, pair each service's static serviceId with its class and with its GID prefix.
 * serviceById creates a service by reflection through a public constructor taking a User.
 * serviceByBankUser picks the service from the bank user's OnlineBank and loads the connection
 * info into it.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import com.google.common.collect.ImmutableMap;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;

public class OnlineBankServicesFactory
{
    private static final String TAG = "OnlineBankServicesFactory";

    /**
     * Guava's builder keeps insertion order and build() throws on a duplicate key, so two services
     * reporting the same id would make this class fail to initialize.
     */
    private static final Map<String, Class> sAvailableServicesClasses = new ImmutableMap.Builder<String, Class>()
            .put(YodleeBankService.serviceId(), YodleeBankService.class)
            .put(GalleTiaBankService.serviceId(), GalleTiaBankService.class)
            .put(GalleTiaPartnerBankService.serviceId(), GalleTiaPartnerBankService.class)
            .build();

    private static final Map<String, String> sAvailableServicesGidPrefixes = new ImmutableMap.Builder<String, String>()
            .put(YodleeBankService.serviceId(), YodleeBankService.getServiceGIDPrefix())
            .put(GalleTiaBankService.serviceId(), GalleTiaBankService.getServiceGIDPrefix())
            .put(GalleTiaPartnerBankService.serviceId(), GalleTiaPartnerBankService.getServiceGIDPrefix())
            .build();

    private static ArrayList<String> availableServicesIds = null;
    private static ArrayList<String> availableServicesGidPrefixes = null;

    /**
     * Copied once on first call, in the map's insertion order (Yodlee, GalleTia, GalleTiaPartner).
     * The same list instance is returned afterwards, so a caller that modifies it changes what
     * every later caller sees.
     */
    public static ArrayList<String> availableServicesGidPrefixes()
    {
        if (availableServicesGidPrefixes == null) {
            availableServicesGidPrefixes = new ArrayList<>(sAvailableServicesGidPrefixes.values());
        }

        return availableServicesGidPrefixes;
    }

    /**
     * Same lazy copy as above, holding the keys of the class map in insertion order.
     */
    public static ArrayList<String> availableServicesIds()
    {
        if (availableServicesIds == null) {
            availableServicesIds = new ArrayList<>(sAvailableServicesClasses.keySet());
        }

        return availableServicesIds;
    }

    /**
     * Returns null when bankUser is null, when it has no OnlineBank, or when serviceById fails.
     * Otherwise the connection info derived from the bank user is stored both in the base field
     * and through the subclass's setBankProviderConnectionInfo hook.
     */
    public static OnlineBankService serviceByBankUser(User user, OnlineBankUser bankUser)
    {
        if (bankUser == null) {
            return null;
        }

        OnlineBankService service = null;
        OnlineBank onlineBank = bankUser.getOnlineBank();

        if (onlineBank != null) {
            service = serviceById(user, onlineBank.getServiceId());
            if (service != null) {
                OnlineBankConnectionInfo bankConnectionInfo = service.connectionInfoFromBankUser(bankUser);

                service.setConnectionInfo(bankConnectionInfo);
                service.setBankProviderConnectionInfo(bankConnectionInfo);
            }
        }

        return service;
    }

    /**
     * Returns null for an unknown id. It requires the class to have a public constructor taking
     * exactly a User. The four reflection exceptions are printed and yield null, and an exception
     * thrown inside the constructor arrives wrapped as InvocationTargetException.
     */
    public static OnlineBankService serviceById(User user, String serviceId)
    {
        OnlineBankService service = null;
        Class serviceClass = sAvailableServicesClasses.get(serviceId);

        if (serviceClass == null) {
            return null;
        }

        try {
            Constructor<?> serviceConstructor = serviceClass.getConstructor(User.class);

            service = (OnlineBankService) serviceConstructor.newInstance(user);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return service;
    }
}
