/*
 * Locates and creates the app's folders on external storage, and offers Java serialization helpers
 * and a MIME type lookup. Each directory method goes through applicationDocumentsDirectory, which
 * checks that external storage is mounted and creates the app root folder, then appends its own
 * subfolder name and creates that folder if it is absent. Failures surface as a plain Exception
 * with a message, so callers must catch Exception. serialize and deserialize throw their IO and
 * class errors to the caller instead of logging them.
 */
package com.obdetra.libmoneywiz.Utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FSHelper
{
	
    /**
     * Root folder name under external storage; the subfolder names below are appended to it with a
     * "/" separator.
     */
    final private static String APP_FOLDER_NAME="BriviVik";
    final private static String APP_DATABASE_FOLDER_NAME="Database";
    final private static String APP_IMAGES_FOLDER_NAME="Images";
    final private static String APP_DATA_FOLDER_NAME="AppData";

    
    final private static String APP_IMAGES_FOLDER_NAME_TEMP="Images_TEMP";
    
    /**
     * Reverses serialize; input that is not a serialized stream throws IOException, and
     * ClassNotFoundException is thrown when the stored object's class cannot be loaded.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }
    
    public static String getMimeType(String url)
    {
        String type = null;
        // For a url ending in "photo.jpg" the extension is "jpg", which the shared MimeTypeMap
        // maps to a type; an unrecognised extension leaves type null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    
    public static byte[] serialize(Object obj) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeObject throws NotSerializableException when obj or anything it references does not
        // implement Serializable.
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    public static String applicationDocumentsDirectory() throws Exception
    {
        // Any state other than MEDIA_MOUNTED, including a read-only mount, fails at once.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            throw new Exception("cannot find any mounted device");
        }
        
        File documentsDirectory=null;
        
        try
        {
            documentsDirectory = new File(Environment.getExternalStorageDirectory()+"/"+APP_FOLDER_NAME);
            // The mkdirs result is ignored, so the path is returned whether or not the folder
            // could be created; only an exception here reaches the throw below.
            documentsDirectory.mkdirs();
            return documentsDirectory.getAbsolutePath();
        } catch (Exception e)
        {
        }
        
        throw new Exception("cannot find any mounted device");
    }
    
    public static String applicationDatabaseDirectory() throws Exception
    {
        String folderPath = applicationDocumentsDirectory()+"/"+APP_DATABASE_FOLDER_NAME;
        File dir = new File(folderPath);
        // exists() comes first because mkdirs returns false for a folder that already exists; the
        // exception is thrown only when the folder is missing and cannot be created.
        if (dir.exists() || dir.mkdirs())
        {
            return folderPath;
        }
        throw new Exception("cannot retrieve the database folder");
    }
    
    public static String applicationImagesDirectory() throws Exception
    {
        String folderPath = applicationDocumentsDirectory()+"/"+APP_IMAGES_FOLDER_NAME;
        File dir = new File(folderPath);
        if (dir.exists() || dir.mkdirs())
        {
            return folderPath;
        }
        throw new Exception("cannot retrieve the images folder");
    }
    
    public static String applicationDataDirectory() throws Exception
    {
        String folderPath = applicationDocumentsDirectory()+"/"+APP_DATA_FOLDER_NAME;
        File dir = new File(folderPath);
        if (dir.exists() || dir.mkdirs())
        {
            return folderPath;
        }
        throw new Exception("cannot retrieve the application data folder");
    }
    
    public static String applicationImagesTempDirectory() throws Exception
    {
        // The temporary image folder sits beside Images under the same root, not inside it.
        String folderPath = applicationDocumentsDirectory()+"/"+APP_IMAGES_FOLDER_NAME_TEMP;
        File dir = new File(folderPath);
        if (dir.exists() || dir.mkdirs())
        {
            return folderPath;
        }
        throw new Exception("cannot retrieve the images temp folder");
    }
}
