package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.obdetra.libmoneywiz.APN.APNLocal;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.SyncReceiptsService;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.SyncReceiptsServicesFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Listens for data notifications and turns creations, changes and deletions into sync commands,
 * and also drives receipt file upload, download and deletion.
 */
public class ObdeTraManager implements NotificationObserver
{
  // instance variables
  public DataAccessor dataAccessor;

  private boolean isSyncCommandsTrackingEnabled;
  private boolean isInitialSyncReceiptsInProgress;

  private final ScheduledExecutorService workerScheduled;

  private boolean isPrepearingSignUpSyncCommands;

  private void syncOnPayeeCreated(final NSNotification notification)
  {
    syncOnSyncObjectCreated((SyncObject)notification.object);
  }

  private void syncOnPayeeDeleted(final NSNotification notification)
  {
    // A missing object means there is nothing to serialize, so the method returns early.
    if(notification.object == null)
      return;

    final Payee payee = (Payee)notification.object;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled() && payee != null)
    {
      // The command is created on the main looper, and the payee is serialized there too, when the
      // runnable runs.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = payee.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(2,
              8, payee.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnPaymentPlanChanged(final NSNotification notification)
  {
    final SyncObject scheduled = (SyncObject)notification.object;
    if(scheduled == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = scheduled.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(1,
              17, scheduled.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnPaymentPlanCreated(final NSNotification notification)
  {
    syncOnSyncObjectCreated((SyncObject)notification.object);
  }

  private void syncOnPaymentPlanDeleted(final NSNotification notification)
  {
    final SyncObject object = (SyncObject)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = object.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(2,
              17, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnReportDeleted(final NSNotification notification)
  {
    final CustomReport object = (CustomReport)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = object.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(2,
              10, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnReportSaved(final NSNotification notification)
  {
    final CustomReport object = (CustomReport)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = object.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(0,
              10, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnScheduledTransactionChanged(NSNotification notification)
  {
    // This handler checks neither for null nor for the sync setting before its work.
    // onSyncObjectChanged receives the object as is.
    final ScheduledTransactionHandler object = (ScheduledTransactionHandler)notification.object;
    onSyncObjectChanged(object);

    // The scheduled-transactions handler runs one second later on the worker executor, not inside
    // the notification call.
    workerScheduled.schedule(new Runnable() {
      @Override
      public void run() {
        onScheduledTransactionsHandlerTimer();
      }
    }, 1, TimeUnit.SECONDS);

    {
      // The scheduled transaction is also registered for local notifications, whether sync is on
      // or off.
      APNLocal.getSharedAPN().addTransactionToAPN(object);
    }
  }

  private void syncOnScheduledTransactionCreated(NSNotification notification)
  {
    final ScheduledTransactionHandler object = (ScheduledTransactionHandler)notification.object;
    if(object == null)
      return;

    syncOnSyncObjectCreated(object);

    workerScheduled.schedule(new Runnable() {
      @Override
      public void run() {
        onScheduledTransactionsHandlerTimer();
      }
    }, 1, TimeUnit.SECONDS);

    {
      APNLocal.getSharedAPN().addTransactionToAPN(object);
    }
  }

  private void syncOnScheduledTransactionDeleted(NSNotification notification)
  {
    final ScheduledTransactionHandler object = (ScheduledTransactionHandler)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = object.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(2,
              3, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }

    {
      // It is removed from local notifications even when sync is disabled.
      APNLocal.getSharedAPN().removeTransactionFromAPN(object);
    }
  }

  /**
   * Shared by every creation notice. It returns early when the object is null, sync is disabled or
   * command tracking is off.
   */
  private void syncOnSyncObjectCreated(final SyncObject scheduled)
  {
    if(scheduled == null)
      return;

    // With sync off or tracking off, no creation command is recorded at all.
    if(!getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled())
      return;

    Runnable worker = new Runnable()
    {
      @Override
      public void run()
      {
        String xml = scheduled.objectDataXML();

        SyncCommand command = dataAccessor.createSyncCommand(0,
            scheduled.syncObjectType(), scheduled.getGID(), xml);

        syncAddCommandToCommitCommand(command);
      }
    };

    // On the main thread, or while sign-up commands are being prepared, the command is created
    // right away so it exists before this call returns. Other threads hand the work to the main
    // looper instead.
    if(Looper.getMainLooper().equals(Looper.myLooper()) || isPrepearingSignUpSyncCommands)
      worker.run();
    else
      new Handler(Looper.getMainLooper()).post(worker);
  }

  private void syncOnTagChanged(NSNotification notification)
  {
    final SyncObject object = (SyncObject)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = object.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(1,
              18, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnTagCreated(NSNotification notification)
  {
    syncOnSyncObjectCreated((SyncObject)notification.object);
  }

  private void syncOnTagDeleted(NSNotification notification)
  {
    final SyncObject object = (SyncObject)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          String xml = object.objectDataXML();

          SyncCommand command = dataAccessor.createSyncCommand(2,
              18, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  private void syncOnTransactionChanged(NSNotification notification)
  {
    if(notification.object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      Transaction transaction = (Transaction)notification.object;
      onSyncObjectChanged(transaction);

      // A changed withdrawal also marks every linked refund as changed, so the refunds are synced
      // with it.
      if(transaction.getTransactionType().equals("WithdrawTransaction"))
      {
        for(WithdrawRefundTransactionLink link : transaction.refundTransactionsLinks())
        {
          onSyncObjectChanged(link.refundTransaction());
        }
      }
    }
  }

  private void syncOnTransactionCreated(NSNotification notification)
  {
    syncOnSyncObjectCreated((SyncObject)notification.object);
  }

  private void syncOnTransactionDeleted(NSNotification notification)
  {
    final Transaction object = (Transaction)notification.object;
    if(object == null)
      return;

    if(getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
    {
      // The XML is taken before posting, so the command holds the transaction as it was when the
      // deletion notice arrived, not as it is when the runnable later runs.
      final String xml = object.objectDataXML();
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Receipt files are removed only when a receipts service is logged in. The sync command
          // is queued either way.
          SyncReceiptsService receiptsService = SyncReceiptsServicesFactory.getLoggedInService();
          if(receiptsService != null)
          {
            receiptsService.deleteFiles(object.imageURLsArray());
          }

          SyncCommand command = dataAccessor.createSyncCommand(2,
              1, object.getGID(), xml);

          syncAddCommandToCommitCommand(command);
        }
      });
    }
  }

  /**
   * This overload first sets the manual-sync flag and saves it, then starts the fetch.
   */
  private void syncOnlineBankAccount(Account account)
  {
    final OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
    if (onlineBankAccount == null)
      return;

    onlineBankAccount.setWantManualSync(true);

    updateEntity(onlineBankAccount);

    syncOnlineBankAccount(account, false);
  }

  private void syncOnlineBankAccount(Account account, boolean isManualSync)
  {
    // Only online accounts with a linked bank account are fetched.
    if (!account.isOnlineAccount())
      return;

    OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();

    if (onlineBankAccount == null)
      return;

    // Nothing is fetched while this account is already syncing, so fetches never overlap.
    if (onlineBankAccount.isSyncing())
      return;

    fetchOnlineBankAccountTransactions(account, false);
  }

  private void syncReceipts(List<String> createdImages, List<String> deletedImages)
  {
    final SyncReceiptsService receiptsService = SyncReceiptsServicesFactory.getLoggedInService();
    if(receiptsService == null)
      return;

    if(shouldNotContinueBasedOnWifiSettings())
      return;

    // The "MW_PREFFS" file keeps the pending created and deleted image URLs between runs.
    SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
    // copies, since the sets returned by SharedPreferences must not be modified
    Set<String> createdSet = new HashSet<String>(preferences.getStringSet("PREFS_NAME_IMAGES_CREATED", new HashSet<String>()));
    Set<String> deletedSet = new HashSet<String>(preferences.getStringSet("PREFS_NAME_IMAGES_DELETED", new HashSet<String>()));

    SharedPreferences.Editor editor = preferences.edit();

    // Listeners get the initial-sync flag, which is 1 until a full pass has finished and written 0
    // at the end.
    this.postNotificationName("MWM_SYNC_RECEIPTS_SYNC_UPDATE_STARTED", preferences.getInt("PREFS_NAME_SYNC_INITIAL_SYNC_DONE", 1));

    int filesProcessed = 0;
    // The stored flag defaults to 1 when it has never been written. The count is replaced right
    // below by the list sizes.
    int filesToProcess = Integer.valueOf(preferences.getInt("PREFS_NAME_SYNC_INITIAL_SYNC_DONE", 1));

    filesToProcess = 0;
    if(createdImages != null)
    {
      filesToProcess += createdImages.size();
    }
    if(deletedImages != null)
      filesToProcess += deletedImages.size();

    if(createdImages != null)
    {
      for (String imgUrl : createdImages)
      {
        boolean createImage = true;
        final File receiptFile = new File(imgUrl);

        if(receiptFile.exists())
        {
          if (createImage && !receiptsService.isFileUploaded(imgUrl))
          {
            // Up to three upload attempts. createImage ends true only if one of them succeeds.
            for (int i = 0; i < 3; i++)
            {
              if (receiptsService.uploadFile(imgUrl))
              {
                createImage = true;
                break;
              }

              createImage = false;
            }
          }
        }
        else
        {
          // The local file is missing, so it is fetched from the service, also with up to three
          // attempts.
          for (int i = 0; i < 3; i++)
          {
            if (receiptsService.downloadFile(imgUrl))
            {
              createImage = true;
              break;
            }

            createImage = false;
          }
        }

        // Only handled URLs leave the pending set, so failed ones stay stored and are tried again
        // on a later run. The set is saved after each file, so progress survives an interruption.
        if (createImage)
        {
          createdSet.remove(imgUrl);
          editor.putStringSet("PREFS_NAME_IMAGES_CREATED", createdSet);
          editor.apply();
        }

        filesProcessed++;

        // This loop runs only when createdImages has entries, so filesToProcess is at least 1
        // here. For example, 3 files done out of 4 gives 75.
        this.postNotificationName("MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS", Integer.valueOf((filesProcessed) * 100 / (filesToProcess)));
      }
    }

    if(deletedImages != null && !deletedImages.isEmpty())
    {
      filesProcessed++;

      for (String imgUrl : deletedImages)
      {
        receiptsService.deleteFiles(imgUrl);

        deletedSet.remove(imgUrl);
        editor.putStringSet("PREFS_NAME_IMAGES_DELETED", deletedSet);
        editor.apply();
      }

      // All deletions together add one step to filesProcessed. deletedImages is non-empty here, so
      // the divisor is at least 1.
      this.postNotificationName("MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS", Integer.valueOf(filesProcessed * 100 / filesToProcess));
    }

    // Once the initial pass ends, the receipts handler is restarted with false.
    if(this.isInitialSyncReceiptsInProgress)
      startSyncReceiptsHandler(false);

    this.postNotificationName("MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED", null);

    // Written after every pass, so each later call reports that the initial sync is done.
    editor.putInt("PREFS_NAME_SYNC_INITIAL_SYNC_DONE", 0);
    editor.apply();
  }

  private void syncReceiptsAllTransactions()
  {
    SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
    Set<String> createdSet = new HashSet<String>(preferences.getStringSet("PREFS_NAME_IMAGES_CREATED", new HashSet<String>()));
    Set<String> deletedSet = new HashSet<String>(preferences.getStringSet("PREFS_NAME_IMAGES_DELETED", new HashSet<String>()));

    // iterate over a copy because entries are removed from the set inside the loop
    for(String s : new ArrayList<String>(createdSet))
    {
      // Pending uploads are dropped when their image or transaction no longer exists, or when the
      // transaction belongs to another user's account.
      Image img = Image.imageForURL(s);
      if(img == null)
      {
        createdSet.remove(s);
        continue;
      }

      Transaction tr = DatabaseLayer.getSharedLayer().getTransactionById(img.getTransactionId());
      if(tr == null)
      {
        createdSet.remove(s);
        continue;
      }

      if(!getUser().equals(tr.getAccount().getUser()))
        createdSet.remove(s);
    }

    for(String s : deletedSet)
    {
      Image img = Image.imageForURL(s);
      if(img == null)
      {
        createdSet.remove(s);
        continue;
      }

      Transaction tr = DatabaseLayer.getSharedLayer().getTransactionById(img.getTransactionId());
      if(tr == null)
      {
        createdSet.remove(s);
        continue;
      }

      if(!getUser().equals(tr.getAccount().getUser()))
        createdSet.remove(s);
    }

    // Copies are passed so the sets here are not shared with the lists syncReceipts walks.
    syncReceipts(new ArrayList<String>(createdSet), new ArrayList<String>(deletedSet));
  }

  private void syncReceiptsImageDeleted(Image image)
  {
    // Deletions are not queued while the initial receipt sync runs, and not when no receipts
    // service is logged in.
    if(this.isInitialSyncReceiptsInProgress)
      return;

    if(SyncReceiptsServicesFactory.getLoggedInService() == null)
      return;

    if(image.getImageUrlStr() != null)
    {
      SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
      // A copy is changed, since the set returned by SharedPreferences must not be modified.
      Set<String> deletedSet = new HashSet<String>(preferences.getStringSet("PREFS_NAME_IMAGES_DELETED", new HashSet<String>()));
      deletedSet.add(image.getImageUrlStr());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putStringSet("PREFS_NAME_IMAGES_DELETED", deletedSet);
      editor.apply();
    }
  }

  /**
   * Each known sync step name is mapped to its localized title. Unknown names get no title, but
   * their progress value is still forwarded.
   */
  private void syncServiceNotificationRetranslate(NSNotification notification)
  {
    String notificationTitle = "";

    if(notification.name.equals("Sync notification update progress"))
    {
      notificationTitle = AppDelegate.getContext().getResources().getString(R.string.SYNC_STEP_1_DESC);
    }
    else if(notification.name.equals("Sync notification updated data parse progress"))
    {
      notificationTitle = AppDelegate.getContext().getResources().getString(R.string.SYNC_STEP_2_DESC);
    }
    else if(notification.name.equals("Sync notification commit prepear progress"))
    {
      notificationTitle = AppDelegate.getContext().getResources().getString(R.string.SYNC_STEP_4_DESC);
    }
    else if(notification.name.equals("Sync notification commit progress"))
    {
      notificationTitle = AppDelegate.getContext().getResources().getString(R.string.SYNC_STEP_5_DESC);
    }

    // A message is posted only when the name matched one of the steps above.
    if (notificationTitle.length() > 0)
      postNotificationName("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE", notificationTitle);

    postNotificationName("MWM_EVENT_SYNC_UPDATE_PROGRESS", notification.object);
  }
}
