/*
 * Represents an image attached to a transaction or report transaction, identified by an id and
 * backed by a JPEG file whose path is imageUrlStr. Static helpers generate unique file names,
 * decode bitmaps from disk, write them as JPEG, and crop country flags out of one shared sheet
 * bitmap, caching each crop by code. setImageData ties these together: it picks a file name if
 * none is set, writes the bitmap and then persists the record through the shared DatabaseLayer.
 * Equality and hashing both rest on the id alone.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.GIDGenerator;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Image
{
    private Long id;
    private Long transactionId;
    private Long reportTransactionId;
    /**
     * An empty string means no file yet; in that state imageData returns null and setImageData
     * generates a path.
     */
    private String imageUrlStr = "";

    public boolean objectWasUpdated = false;
    public Image()
    {
    }
    public Image(Long newId)
    {
        id = newId;
    }

    public Image(Long newId, String newImageUrlStr, Long newTransactionId, Long newReportTransactionId)
    {
        id = newId;
        imageUrlStr = newImageUrlStr;
        transactionId = newTransactionId;
        reportTransactionId = newReportTransactionId;
    }

    /**
     * Orders images by ascending id.
     */
    public static final Comparator<Image> comparator = new Comparator<Image>() {
        @Override
        public int compare(Image lhs, Image rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    /**
     * Decodes the file in two passes, each on its own stream: the first uses inJustDecodeBounds to
     * read only the dimensions into ops, the second decodes the full bitmap at inSampleSize 1,
     * i.e. without downsampling. An IOException, such as a missing file, is logged and yields
     * null; a decode failure inside either pass is logged, and one in the second pass leaves
     * bitmap null.
     */
    public static Bitmap decodeLargeBitmap(String imageUrlStr)
    {
        Bitmap bitmap = null;
        try {
            // decode image size in Options
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            File file = new File(imageUrlStr);
            // get file input stream
            FileInputStream streamDecodeBounds = new FileInputStream(file);
            try
            {
                BitmapFactory.decodeStream(streamDecodeBounds, null, ops);
            }
            catch (Exception ex)
            {
                Log.e("CoreData.Image", "failed to execute BitmapFactory.decodeStream().", ex);
            }
            finally
            {
                streamDecodeBounds.close();
            }

            BitmapFactory.Options reOps = new BitmapFactory.Options();
            reOps.inSampleSize = 1;

            FileInputStream streamSampleSize = new FileInputStream(file);
            try
            {
                bitmap = BitmapFactory.decodeStream(streamSampleSize, null, reOps);
            }
            catch (Exception ex)
            {
                Log.e("CoreData.Image", "failed to execute BitmapFactory.decodeStream() with inSampleSize.", ex);
            }
            finally
            {
                streamSampleSize.close();
            }

        } catch (IOException e) {
            Log.e("CoreData.Image", "exception in decodeLargeBitmap().", e);

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Retries random GID-based names under the images directory, e.g. <images
     * dir>/image-<gid>.jpg, until one names no existing file; any exception yields an empty
     * string, which setImageData treats as having no name.
     */
    public static String generateUniqueImageFileName()
    {
        String imageFileName = "";
        File file;

        try {
            do
            {
                imageFileName = FSHelper.applicationImagesDirectory() + "/image-" + GIDGenerator.generateGID() + ".jpg";

                file = new File(imageFileName);
            }
            while (file.exists());
        } catch (Exception e) {
            return "";
        }
        return imageFileName;
    }

    /**
     * Same retry loop as generateUniqueImageFileName, but in the temporary images directory.
     */
    public static String generateUniqueImageTempFileName()
    {
        String imageFileName = "";
        File file;

        try {
            do
            {
                imageFileName = FSHelper.applicationImagesTempDirectory() + "/image-" + GIDGenerator.generateGID() + ".jpg";

                file = new File(imageFileName);
            }
            while (file.exists());
        } catch (Exception e) {
            return "";
        }
        return imageFileName;
    }

    /**
     * Returns just the file name with a leading slash; File.getName holds no separator, so the
     * slash is always added. Example: "/data/images/image-7.jpg" gives "/image-7.jpg".
     */
    public static String getBasename(String path)
    {
        File file = new File(path);

        String result = file.getName();
        if (!result.startsWith("/"))
        {
            result = "/" + result;
        }
        return result;
    }

    /**
     * Tries decodeFile first and, if that returns null, decodes from a stream on the same path; an
     * empty path or any exception gives null.
     */
    public static Bitmap getImageFromPath(String path)
    {
        if (path.equals(""))
            return null;
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(path);
            if (bmp == null)
            {
                bmp = BitmapFactory.decodeStream(new FileInputStream(path));
            }
        } catch (Exception e) {
        }

        return bmp;
    }

    public static Image imageForURL(String imageUrl)
    {
        return DatabaseLayer.getSharedLayer().imageForURL(imageUrl);
    }
    /**
     * Cache shared by all callers and keyed by the lower-cased code; failed crops are stored as
     * null too, so each code is attempted only once.
     */
    private static Map<String, Bitmap> sFlagsDictionary = new TreeMap<String, Bitmap>();
    private final static int FLAG_SIZE = 50;
    /**
     * Full flags sheet, decoded from resources the first time it is needed and reused afterwards.
     */
    private static Bitmap allFlags = null;
    /**
     * Crops a square cell from the flags sheet: the first letter picks the row and the second the
     * column, with cell size FLAG_SIZE * density / 2. Example: code "us" at density 2 gives size
     * 50, x = 20 and y = 18, so the 50x50 crop starts at (900, 1000). A null code gives null, and
     * the code needs at least two characters.
     */
    public static Bitmap imageWithCountryCode(Context context, String currencyCode)
    {
        if (currencyCode == null)
        {
            return null;
        }
        String code = currencyCode.toLowerCase(Locale.getDefault());
        Bitmap countryFlag = null;
        if (sFlagsDictionary.containsKey(code))
        {
            countryFlag = sFlagsDictionary.get(code);
        }
        else
        {
            // the flags sheet is a grid indexed by the two letters of the code
            int x = code.charAt(0) - 97;
            int y = code.charAt(1) - 97;

            try
            {
                float densityMultiplier = context.getResources().getDisplayMetrics().density;
                float size = FLAG_SIZE * densityMultiplier / 2;
                if(allFlags == null)
                {
                    allFlags = BitmapFactory.decodeResource( context.getResources(), R.drawable.countries_flags);
                }
                countryFlag = Bitmap.createBitmap(allFlags, (int)(y * size), (int)(x * size), (int)size, (int)size);

            }
            catch (Exception ex)
            {
                //failed
            }
            sFlagsDictionary.put(code, countryFlag);
        }
        return countryFlag;
    }

    public static ArrayList<Image> imagesForURLs(ArrayList<String> imageUrls)
    {
        return DatabaseLayer.getSharedLayer().getImagesForURLs(imageUrls);
    }

    /**
     * Writes the bitmap as JPEG at quality 90; true means the write completed, and any exception
     * yields false.
     */
    public static boolean saveImage(Bitmap image, String filePath)
    {
        try {
            FileOutputStream streamOut = new FileOutputStream(filePath);
            image.compress(Bitmap.CompressFormat.JPEG, 90, streamOut);
            streamOut.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes only the file on disk and does not touch the database record.
     */
    public void deleteImage()
    {
        File file = new File(getImageUrlStr());
        if (file.exists())
        {
            file.delete();
        }
    }

    public String entityName()
    {
        return "Image";
    }

    /**
     * Two images are equal only when both ids are non-null and hold the same long value; an image
     * with a null id equals only itself.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (this == other)
            return true;
        if (!(other instanceof Image))
            return false;
        Image otherMyClass = (Image)other;
        Long objId = ((Image)other).getId();
        return otherMyClass.getId() != null && getId() != null && (objId == getId() || objId.longValue() == getId().longValue());
    }

    public Long getId()
    {
        return id;
    }

    public String getImageUrlStr() {
        return imageUrlStr;
    }

    public Long getReportTransactionId() {
        return reportTransactionId;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    /**
     * Derived from the id alone, matching equals: 59 * 1 + id.hashCode(), or 59 for a null id.
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = 59 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    public Bitmap imageData()
    {
        if (imageUrlStr.equals(""))
            return null;

        return getImageFromPath(imageUrlStr);
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Generates a file name when none is set and writes the bitmap only if a name is available;
     * the record is then persisted through updateEntity whatever saveImage returned.
     */
    public void setImageData(Bitmap value)
    {
        if (imageUrlStr.equals(""))
        {
            imageUrlStr = generateUniqueImageFileName();
        }

        if (!imageUrlStr.equals(""))
        {
            saveImage(value, imageUrlStr);
        }
        DatabaseLayer.getSharedLayer().updateEntity(this);
    }

    public void setImageUrlStr(String imageUrlStr) {
        this.imageUrlStr = imageUrlStr;
    }

    public void setReportTransactionId(Long reportTransactionId) {
        this.reportTransactionId = reportTransactionId;
    }

    /**
     * Clears the link first, so a null transaction leaves transactionId null.
     */
    public void setTransaction(Transaction transaction)
    {
        transactionId = null;

        if (transaction != null)
        {
            transactionId = transaction.getId();
        }
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "transaction: %s; image url: %s", getTransactionId(), imageUrlStr);
    }
}
