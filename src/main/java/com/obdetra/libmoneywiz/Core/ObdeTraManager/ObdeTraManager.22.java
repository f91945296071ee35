package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import android.os.Looper;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankUserInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.SyncReceiptsServicesFactory;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.List;

public class ObdeTraManager  implements NotificationObserver {
    private boolean syncCommitQueueOptimizationDisabled;
    private boolean isSyncCommandsTrackingEnabled;

    private ArrayList<SyncCommandDTO> syncCommandsArray;

    public DataAccessor dataAccessor;

    // Command ids: 0 = create, 1 = change, 2 = delete
    private void syncAddCommandsToCommitCommand(ArrayList<SyncCommand> cmdzList)
    {
        boolean optimizationPerformed;

        if (cmdzList == null) {
            return;
        }
        if (cmdzList.size() <= 0) {
            return;
        }

        User user = getUser();
        SyncCommand lastSyncCommand = user.lastSyncCommand();

        // commandsCount is the next free order slot; each queued command takes it and bumps it, so
        // new commands keep a dense 0..n-1 order after the existing queue.
        int commandsCount = user.getSyncCommands().size();
        for (SyncCommand command : cmdzList)
        {
            // If the incoming command repeats the last queued one exactly (same object type,
            // command id, GID and XML data), it is dropped and the method returns, so any commands
            // after it in the list are not queued either.
            if (lastSyncCommand != null &&
                    lastSyncCommand.getObjectType().intValue() == command.getObjectType().intValue() &&
                    lastSyncCommand.getCommandId().intValue() == command.getCommandId().intValue() &&
                    lastSyncCommand.getObjectGID().equals(command.getObjectGID()) &&
                    lastSyncCommand.getObjectXMLData().equals(command.getObjectXMLData())
                    )
            {
                dataAccessor.deleteManagedObject(command);
                this.saveData();
                return;
            }
            else {
                optimizationPerformed = false;

                // Queue optimization is skipped when turned off or when the sync service reports
                // version 1; commands are then only appended.
                if (this.isSyncCommitQueueOptimizationDisabled() || SyncService.sharedSyncService().syncServiceVersion == 1) {
                    //optimization disabled - do nothing
                } else {

                    // The queue is walked in ascending "order", so earlier commands are seen
                    // first; step 2 below relies on this to walk backwards from the newest.
                    List<SyncCommand> commitCommands = ArrayHelper.sortSyncCommands(user.getSyncCommands(), "order", true);


                    //Optimiztation step 1. Cleanup Create/Change/Delete for object that will be deleted in next step

                    if (command.getCommandId() == 2) {
                        for (SyncCommand it : commitCommands) {
                            if (it.getObjectGID() == null) {
                                continue;
                            }

                            if (it.getObjectGID().equals(command.getObjectGID())) {
                                if (it.getCommandId() == 0) {
                                    optimizationPerformed = true;
                                }
                                // The user link is cleared before deletion so the command no
                                // longer counts in user.getSyncCommands() when the queue is
                                // renumbered below.
                                it.setUserId(null);//Just Chnage UserID
                                dataAccessor.deleteManagedObject(it);
                            }
                        }
                    }

                    //Optimization step2. Join Create & Any number of changes to Create with final state
                    if (command.getCommandId() == 1) {

                        SyncCommand lastCreateCommand = null;

                        for (int i = commitCommands.size() - 1; i >= 0; --i) {
                            SyncCommand it = commitCommands.get(i);

                            if (it.getObjectGID() != null && it.getObjectGID().equals(command.getObjectGID())) {
                                if (it.getCommandId() == 0) {
                                    lastCreateCommand = it;
                                    break;
                                } else if (it.getCommandId() == 1) {
                                    it.setUserId(null);//Just Chnage UserID
                                    dataAccessor.deleteManagedObject(it);
                                }
                            } else {
                                // A command for another object ends the scan unless it is a
                                // delete, so folding never moves a change across unrelated creates
                                // or changes. A delete for another object is passed over because
                                // it cannot depend on this object's state.
                                if( it.getCommandId() != 2 ) {//skip delete commands
                                    break;
                                }
                            }
                        }

                        // Only the data type is copied onto the create here. The incoming change
                        // is then not queued, because optimizationPerformed is true.
                        if (command.getCommandId() == 1 && lastCreateCommand != null) {
                            lastCreateCommand.setObjectXMLDataType(command.getObjectXMLDataType());
                            updateEntity(lastCreateCommand);

                            optimizationPerformed = true;
                        }
                    }

                    if ( command.getCommandId() == 0) {
                        for (SyncCommand it : commitCommands) {
                            if (it.getObjectGID() == null)
                                continue;

                            if (it.getObjectGID().equals(command.getObjectGID())) {
                                if (it.getObjectType() == 3) {
                                } else if (it.getObjectType() == 4) {
                                }
                            }
                        }
                    }


                    //renumber the commands left in the queue
                    List<SyncCommand> _commandzArray = ArrayHelper.sortSyncCommands(user.getSyncCommands(), "order", true);

                    int order = 0;
                    for (SyncCommand cmd : _commandzArray) {
                        cmd.setOrder(order);
                        this.updateEntity(cmd);


                        order++;
                    }
                }

                // When a command was folded or cancelled it is never stamped with a user id, so it
                // stays out of the queue.
                if (!optimizationPerformed) {


                    command.setRevision(user.getSyncRevision());
                    // commandsCount was read before any removals, so this order can be above the
                    // renumbered range. The next renumbering pass closes the gap.
                    command.setOrder(commandsCount);
                    command.setUserId(user.getId());

                    this.updateEntity(command);

                    commandsCount++;

                    // Making this command the new last command lets a later identical command in
                    // the same list be detected as a repeat.
                    lastSyncCommand = command;
                }

            }
        }
    }

    private void syncAllOnlineBankUsersInfo() {
        // User info is only refreshed while the app is in the foreground.
        if( AppDelegate.appIsInBackground() ) {
            return;
        }

        final User user = this.getUser();

        // When sync is configured, refreshing waits until the first sync after startup has
        // finished.
        if( user.getSyncLogin()!= null && user.getSyncLogin().length() > 0 && !user.isDataSyncedAfterStartup) {
            //ignore if data not yet done first sync on application startup
            return;
        }

        //ignore is "basic" user
        if(!BillingManager.sharedInstance().isPremiumActive()) {
            return;
        }


        for ( OnlineBank bank : user.getOnlineBanks() ) {
            // A bank id of "-1" is skipped.
            if( bank.getBankId().equals( "-1" )) {
                continue;
            }

            for ( final OnlineBankUser onlineUser : bank.getOnlineUsers() ) {
                // A user that is already refreshing or already fetching is skipped, so no two
                // fetches run at once for the same online user.
                if( onlineUser.isRefreshing() || onlineUser.isFetchingUserInfo()) {
                    continue;
                }

                final OnlineBankService bankService = OnlineBankServicesFactory.serviceByBankUser(user, onlineUser);

                // The fetching flag is set and saved before the service is checked. A null service
                // then leaves the flag set, and that user is skipped on later passes.
                onlineUser.setIsFetchingUserInfo(true);
                updateEntity(onlineUser);

                if( bankService == null ) {
                    continue;
                }

                bankService.fetchBankUserComplete( -1, new OnlineBankService.OnlineBankServiceDelegate() {
                    @Override
                    public boolean completeBlock(int account_category, Object result) {
                        OnlineBankUserInfo userInfo = (OnlineBankUserInfo)result;

                        onlineUser.saveObjectDataXML();

                        int oldStatus = onlineUser.getStatus();

                        onlineUser.setStatus( userInfo.getStatus() );
                        onlineUser.setFetchRequareUserInteraction( userInfo.isInteractiveFetching() );

                        if(DateHelper.isDateLaterThanDate(userInfo.getLastSuccessRefreshDate(), onlineUser.getLastRefreshDate())) {
                            onlineUser.setLastRefreshDate( userInfo.getLastSuccessRefreshDate() );
                        }

                        onlineUser.setLastRefreshError( userInfo.getLastRefreshAttemptError() );

                        // A fetch with partial data and no reported error is still recorded as
                        // error 2002, so it is not shown as a clean success.
                        if(onlineUser.getLastRefreshError() == null && userInfo.isPartialDataFetched()) {
                            NSError error = new NSError("OnlineBankErrorDomain", 2002);
                            error.localizedDescription = LSTR("LBL_LOGIN_ERROR_UNEXPECTED");
                            onlineUser.setLastRefreshError(error);
                        }

                        // Because || binds looser than &&, the date is taken whenever the user
                        // already has a next refresh date; the later-date check applies only when
                        // none is stored.
                        if( onlineUser.getNextPossibleRefreshDate() != null ||
                                userInfo.getNextPossibleRefreshDate() != null &&
                                        DateHelper.isDateLaterThanDate( userInfo.getNextPossibleRefreshDate(), onlineUser.getNextPossibleRefreshDate())) {
                            onlineUser.setNextPossibleRefreshDate( userInfo.getNextPossibleRefreshDate() );
                        }

                        if( oldStatus != onlineUser.getStatus() ) {
                            postNotificationName("MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED", onlineUser);
                        }

                        postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineUser);

                        onlineUser.setIsFetchingUserInfo(false);
                        onlineUser.setIsFetchingUserInfoDone(true);
                        updateEntity(onlineUser);

                        // The callback clears the fetching flag and marks the fetch done only at
                        // the end, after the status and error fields have been saved.
                        return false;
                    }

                    @Override
                    public void completeBlockError(int account_category, NSError error) {


                        if( error.domain != null && error.code != null) {
                            // OnlineBankErrorDomain code 6 disconnects the user for every service
                            // except GalleTia partner banks. For GalleTia the user is kept, with
                            // status 1 and the error stored, through the third branch below.
                            if( !bankService.getServiceId().equals( GalleTiaPartnerBankService.serviceId() )
                                && error.domain.equals( "OnlineBankErrorDomain") && error.code.intValue() == 6 ) {
                                disconnectOnlineBankUser(onlineUser, false, true);
                            }
                            else if( error.domain.equals("YIServerErrorDomain") && error.code.intValue() == 2001 &&
                                    bankService instanceof YodleeBankService) {
                                deleteYIConsumerAndDisconnectOBAccounts(user, false);
                            }
                            else if( error.domain.equals( "OnlineBankErrorDomain") && error.code.intValue() == 6 ) {
                                onlineUser.saveObjectDataXML();

                                onlineUser.setStatus( 1 );
                                onlineUser.setLastRefreshError(error);

                                updateEntity(onlineUser);

                                postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineUser);
                            }
                        }

                        // The fetching flag is cleared on every error, so the user is tried again
                        // on the next pass; the done flag is not set.
                        onlineUser.setIsFetchingUserInfo(false);
                        updateEntity(onlineUser);
                    }
                });
            }
        }
    }

    private void syncAllReceipts() {
        if( SyncReceiptsServicesFactory.getLoggedInService() == null ) {
            return;
        }

        List<String> urls = getAllUserReceiptUrls(getUser());

        // Passing null sends every receipt URL with no new receipts.
        syncReceipts(urls, null);//send all receipts for sync (no new recs)
    }

    private void syncClearCommitCommandsArray(User user){
        // count is the size of the batch that was just committed; queued commands with an order
        // below count belong to that batch.
        int count = syncCommandsArray.size();
        // A queue longer than the committed batch means commands were added while the commit was
        // running; these are kept and shifted down.
        if(count < user.getSyncCommands().size()){
            Log.e("Syncbits", "New commands were added during last commit.");
        }

        boolean needDumpCommands = MWDefaultsStorage.loadNeedCommitsDumpForUser(AppDelegate.getContext(), user.getSyncLogin());
        ArrayList<SyncCommandDTO> needCommitsDump = new ArrayList<>();


        List<SyncCommand> userCommandsArray = user.getSyncCommands();
        List<SyncCommand> commandzForDelete = new ArrayList<>();
        for ( SyncCommand command : userCommandsArray ){
            if ( command.getOrder() < count ) {
                if( needDumpCommands ) {
                    SyncCommandDTO dto = new SyncCommandDTO(command.getRevision(),
                            command.getOrder(),
                            command.getCommandId(),
                            command.getObjectType(),
                            command.getObjectGID(),
                            command.getObjectXMLDataType(),
                            command.getObjectXMLData(),
                            null
                    );
                    needCommitsDump.add(dto);
                }

                commandzForDelete.add(command);

                // Deletions are flushed in batches of 1000 to bound the size of each delete call.
                if( commandzForDelete.size() >= 1000 ) {
                    dataAccessor.deleteManagedObjects(commandzForDelete);
                    commandzForDelete.clear();
                }

            }
            else {
                // Kept commands move down by count so the queue again starts at order 0. For
                // example, with count 5, order 7 becomes 2.
                command.setOrder(command.getOrder()-count);
            }
        }

        if( commandzForDelete.size() > 0 ) {
            dataAccessor.deleteManagedObjects(commandzForDelete);
            commandzForDelete.clear();
        }

        // When the dump flag is set for this login, the committed commands are dumped before the
        // in-memory batch is cleared and saved.
        if( needDumpCommands ) {
            dumpCommitQueueCommands(needCommitsDump, user.getSyncLogin());
        }

        syncCommandsArray.clear();
        this.saveData();
    }

    private void syncOnAccountChanged(NSNotification notification) {
        // Balance-only change notifications are not synced.
        if(notification.name.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED")) {
            return;
        }

        final Account account = (Account)notification.object;
        onSyncObjectChanged(account);
    }

    private void syncOnAccountCreated(NSNotification notification) {
        SyncObject newObject = (SyncObject)notification.object;
        syncOnSyncObjectCreated(newObject);
    }

    private void syncOnAccountDeleted( NSNotification notification ) {
        final Account object = (Account)notification.object;
        if( object == null )
            return;



        // Delete commands are built only while sync is enabled and tracking is on. They are built
        // later on the main looper, from the object's XML captured at that time.
        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled())
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                // Delete commands use id 2; here the object type is 0.
                SyncCommand command = dataAccessor.createSyncCommand(2, 0,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnAccountGroupChanged( NSNotification notification ) {
        final AccountGroup object = (AccountGroup)notification.object;
        if( object == null )
            return;

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(1, 11,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnAccountGroupCreated(NSNotification notification) {
        SyncObject newObject = (SyncObject)notification.object;
        syncOnSyncObjectCreated(newObject);
    }

    private void syncOnAccountGroupDeleted( NSNotification notification ) {
        final AccountGroup object = (AccountGroup)notification.object;
        if( object == null )
            return;

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(2, 11,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnAppSettingsChanged(NSNotification notification) {
        onSyncObjectChanged(getUser().getAppSettings());
    }

    private void syncOnAppSettingsCreated(NSNotification notification) {
        final User user = getUser();
        final AppSettings object = getUser().getAppSettings();

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(0, 6,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);

                // A password-settings create (type 9) is queued with the settings, except while
                // the migration state is 0 or 2.
                if(user.getSyncMigrationState() != 0 &&
                        user.getSyncMigrationState() != 2 ) {

                    String data = user.protectinoPasswordSettingsDataXML();

                    SyncCommand command2 = dataAccessor.createSyncCommand(0, 9, user.protectinoPasswordSettingsGID(), data);
                    // The data type is set to 0 and saved before the command is queued.
                    command2.setObjectXMLDataType(0);

                    updateEntity(command2);
                    syncAddCommandToCommitCommand(command2);
                }
            }
        });

    }

    private void syncOnBudgetChanged( NSNotification notification ) {
        final Budget object = (Budget)notification.object;

        onSyncObjectChanged(object);

    }
    private void syncOnBudgetCreated( NSNotification notification ) {
        final SyncObject newObject = (SyncObject)notification.object;

        syncOnSyncObjectCreated(newObject);
    }
    private void syncOnBudgetDeleted( NSNotification notification ) {
        final Budget object = (Budget)notification.object;
        if( object == null )
            return;

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(2, 2,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnCategoryChanged(NSNotification notification) {
        final Category category = (Category)notification.object;
        if( category == null ) {
            return;
        }

        getUser();
        // Categories owned by the local user are not synced. The preceding getUser() call is kept
        // only for its side effects.
        if(category.getUserId().equals(getLocalUser().getId())) {
            return;
        }

        onSyncObjectChanged(category);

    }

    private void syncOnCategoryCreated(NSNotification notification) {
        final Category category = (Category)notification.object;
        if( category == null ) {
            return;
        }

        getUser();
        // This uses the same local-user filter as category changes.
        if(category.getUserId().equals(getLocalUser().getId())) {
            return;
        }

        syncOnSyncObjectCreated(category);
    }

    private void syncOnCategoryDeleted( NSNotification notification ) {
        final Category object = (Category)notification.object;
        if( object == null )
            return;

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(2, 7,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnCreditCardChanged(NSNotification notification) {
        onSyncObjectChanged((SyncObject)notification.object);

    }
    private void syncOnCreditCardCreated(NSNotification notification) {
        syncOnSyncObjectCreated((SyncObject)notification.object);
    }

    private void syncOnInvestmentHoldingChanged(NSNotification notification) {

        onSyncObjectChanged((SyncObject)notification.object);

    }
    private void syncOnInvestmentHoldingCreated(NSNotification notification) {

        syncOnSyncObjectCreated((SyncObject)notification.object);
    }
    private void syncOnInvestmentHoldingDeleted(NSNotification notification) {
        final SyncObject object = (SyncObject)notification.object;
        if( object == null )
            return;


        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(2, 19,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnOnlineBankAccountChanged(NSNotification notification) {
        onSyncObjectChanged((SyncObject)notification.object );
    }
    private void syncOnOnlineBankAccountCreated(NSNotification notification) {
        syncOnSyncObjectCreated((SyncObject)notification.object );

    }
    private void syncOnOnlineBankAccountDeleted(NSNotification notification) {
        final SyncObject object = (SyncObject)notification.object;
        if( object == null )
            return;

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(2, 16,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnOnlineBankChanged(NSNotification notification) {
        onSyncObjectChanged((SyncObject)notification.object);

    }
    private void syncOnOnlineBankCreated(NSNotification notification) {
        syncOnSyncObjectCreated((SyncObject)notification.object);

    }
    private void syncOnOnlineBankDeleted(NSNotification notification) {
        final SyncObject object = (SyncObject)notification.object;
        if( object == null )
            return;

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();
                SyncCommand command = dataAccessor.createSyncCommand(2, 14,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnOnlineBankUserChanged(NSNotification notification) {
        onSyncObjectChanged((SyncObject)notification.object);

    }
    private void syncOnOnlineBankUserCreated(NSNotification notification) {
        syncOnSyncObjectCreated((SyncObject)notification.object);

    }
    private void syncOnOnlineBankUserDeleted(NSNotification notification) {
        final SyncObject object = (SyncObject)notification.object;
        if( object == null )
            return;


        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String objectData = object.objectDataXML();

                SyncCommand command = dataAccessor.createSyncCommand(2, 15,
                        object.getGID(), objectData);

                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnPasswordProtectionChanged(NSNotification notification) {

        final User user = getUser();

        if( !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled() )
            return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String data = user.protectinoPasswordSettingsDataXML();

                // A password change is sent as a change (id 1) of type 9 on the password settings
                // GID, with data type 0 saved before queuing.
                SyncCommand command = dataAccessor.createSyncCommand(1, 9,
                        user.protectinoPasswordSettingsGID(), data);

                command.setObjectXMLDataType(0);

                updateEntity(command);
                syncAddCommandToCommitCommand(command);
            }
        });

    }

    private void syncOnPayeeChanged(NSNotification notification) {
            onSyncObjectChanged((Payee)notification.object);
    }

}
