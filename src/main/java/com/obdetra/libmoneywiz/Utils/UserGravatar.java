/*
 * Downloads the current user's Gravatar picture, caches it as avatar.png in a per-user folder, and
 * serves it back with placeholder fallbacks. loadGravatarIcon fetches on a background thread, then
 * on the main thread writes the bitmap through setAvatarImage before handing it to the callback.
 * avatarImage reads that same file and isAvatarImageOutdated judges its age. All of them find the
 * file through userDataFolderPath, which names the folder after the sync user id of
 * ObdeTraManager's current user.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public class UserGravatar
{

    private static final String TAG = "UserGravatar";


    private String userDataFolderPath()
    {
        User currentUser = ObdeTraManager.sharedManager().getUser();

        // Users without a sync id all share the folder "0".
        String userID = "0";
        if (currentUser.getSyncUserId() != null)
            userID = Integer.toString(currentUser.getSyncUserId());

        String dataFolderPath = "";
        try
        {
            // Missing folders are created here so callers can write into the path directly; if
            // anything throws, the error is logged and the path built so far is returned.
            dataFolderPath = FSHelper.applicationDataDirectory() + "/" + userID;

            File file = new File(dataFolderPath);
            if (!file.exists())
            {
                file.mkdirs();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "userDataFolderPath: " + e.getMessage());
        }

        return dataFolderPath;
    }


    public void loadGravatarIcon(final CompleteBlock<Bitmap> completeBlock)
    {
        // The bytes read in doInBackground are kept in the data field for onPostExecute, which
        // AsyncTask runs on the main thread, where the callback is invoked.
        new AsyncTask<Void, Void, Void>()
        {
            private byte[] data;


            @Override
            protected Void doInBackground(Void... voids)
            {
                User currentUser = ObdeTraManager.sharedManager().getUser();

                // With no sync login nothing is requested, data stays null, and the callback
                // receives null.
                if (currentUser.getSyncLogin() != null && currentUser.getSyncLogin().length() > 0)
                {
                    // The avatar is addressed by the MD5 of the login. s=112 asks for a 112-pixel
                    // image, and d=404 makes the service answer 404 when none exists, which throws
                    // from getInputStream and leaves data null.
                    String gravatarURL = String.format(Locale.getDefault(), "http://www.gravatar.com/avatar/%s?s=112&d=404", NSString_MD5Addition.stringFromMD5(currentUser.getSyncLogin()));

                    try
                    {
                        URL websiteURL = new URL(gravatarURL);
                        URLConnection connection = websiteURL.openConnection();
                        InputStream in = connection.getInputStream();
                        BufferedInputStream buf = new BufferedInputStream(in);

                        ByteArrayBuffer baf = new ByteArrayBuffer(500);
                        int current;
                        while ((current = buf.read()) != -1)
                        {
                            baf.append((byte) current);
                        }

                        data = baf.toByteArray();
                    }
                    catch (Exception e)
                    {
                    }
                }

                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid)
            {
                if (data != null && data.length > 0)
                {
                    // decodeByteArray may return null for bytes that are not an image;
                    // setAvatarImage then writes nothing and the callback gets null.
                    Bitmap icon = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // The file is written before the callback so a later avatarImage call can find
                    // it.
                    setAvatarImage(icon);

                    completeBlock.complete(icon);
                }
                else
                {
                    completeBlock.complete(null);
                }
            }
        }.execute();
    }


    private void setAvatarImage(Bitmap avatarIcon)
    {
        String dataFolderPath = userDataFolderPath();
        String cacheFilePath = dataFolderPath + "/avatar.png";

        if(avatarIcon != null)
        {
            try
            {
                FileOutputStream out = new FileOutputStream(cacheFilePath);
                // PNG is lossless, so the quality value of 90 does not affect the output.
                avatarIcon.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, "setAvatarImage: " + e.getMessage());
            }
        }
    }


    public Bitmap avatarImage(Context context, int placeholderMWWebImageResourceID, int placeholderImageResourceID)
    {
        String dataFolderPath = userDataFolderPath();
        String cacheFilePath = dataFolderPath + "/avatar.png";
        File cacheFile = new File(cacheFilePath);

        // When the cached file gives no bitmap, a placeholder resource is decoded instead: the
        // first id for users with a positive sync id, the second otherwise.
        Bitmap image = Image.getImageFromPath(cacheFile.getAbsolutePath());
        if(image == null)
        {
            User currentUser = ObdeTraManager.sharedManager().getUser();

            if(currentUser.getSyncUserId() != null && currentUser.getSyncUserId() > 0)
            {
                // logged in to online synchronization
                image = BitmapFactory.decodeResource(context.getResources(), placeholderMWWebImageResourceID);
            }
            else
            {
                // not logged in online synchronisation
                image = BitmapFactory.decodeResource(context.getResources(), placeholderImageResourceID);
            }
        }

        return image;
    }


    public boolean isAvatarImageOutdated()
    {
        String dataFolderPath = userDataFolderPath();
        String cacheFilePath = dataFolderPath + "/avatar.png";

        boolean missingOrOutdated = true;

        File cacheFile = new File(cacheFilePath);

        long cachedModDateMillis = cacheFile.lastModified();
        // File.lastModified returns 0 when the file does not exist, so a missing cache is reported
        // as outdated.
        if(cachedModDateMillis == 0)
            return true;

        Date cacheModDate = new Date(cacheFile.lastModified());
        Date currentDate = new Date();

        // A file modified 25 hours ago gives 90,000,000 ms, above the 86,400,000 ms limit, so it
        // is outdated. A timestamp in the future gives a negative age and counts as fresh.
        long timeSinceModified = (currentDate.getTime() - cacheModDate.getTime());

        // the cached avatar is considered fresh for one day
        if(timeSinceModified <= 1000L * 60 * 60 * 24)
            missingOrOutdated = false;

        return missingOrOutdated;
    }
}
