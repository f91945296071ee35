/*
 * Converts between Java values and byte arrays in two separate formats: lists of doubles or
 * strings are written field by field with DataOutputStream and read back with DataInputStream,
 * while whole objects go through Java serialization with ObjectOutputStream and ObjectInputStream.
 * Each pack method pairs only with its matching unpack method, since the formats cannot read each
 * other's bytes. Failures are caught and printed or logged under TAG rather than thrown, so
 * callers get null or a partly filled list instead of an exception.
 */
package com.obdetra.libmoneywiz.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BytesUtil {

    /**
     * Prefix passed to Log.e so messages from the catch blocks below can be traced back to this
     * class.
     */
    private static final String TAG = "BytesUtil";


    // Packs a list of doubles into a byte array
    public static byte[] convertArrayListToByteArrayOfDouble(ArrayList<Double> list){

        // Each double becomes 8 big-endian bytes with no count or separator, so a list of 3 values
        // yields a 24-byte array, and the reader depends on the length being a multiple of 8.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] byteArray = null;

        // A null list returns null, while an empty list returns an empty array, so callers must
        // handle both results.
        if (list != null) {
            for (Double entry : list) {
                try {
                    // A null element is unboxed here and raises NullPointerException out of the
                    // method, because only IOException is caught.
                    dos.writeDouble(entry);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            byteArray = baos.toByteArray();
        }



        return byteArray;
    }

    // Packs a list of strings into a byte array
    public static byte[] convertArrayListToByteArrayOfString(ArrayList<String> list){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] byteArray = null;

        if (list != null) {
            for (String entry : list) {
                try {
                    // writeUTF puts a 2-byte length before the modified UTF-8 bytes, so "ab" takes
                    // 4 bytes; since any Exception is caught, an entry that fails (null, or over
                    // 65535 encoded bytes) is skipped and later entries are still written.
                    dos.writeUTF(entry);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            byteArray = baos.toByteArray();
        }



        return byteArray;
    }

    // Unpacks a byte array into a list of doubles
    public static ArrayList<Double> convertByteArrayToArrayListOfDouble(byte[] byteArray) {

        // The result is never null: null input or a read failure gives an empty or partial list.
        ArrayList<Double> data = new ArrayList<>();

        if (byteArray != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // available() on a ByteArrayInputStream counts the bytes left, so doubles are read
                // until the array is used up; a trailing fragment shorter than 8 bytes makes
                // readDouble throw EOFException, which is logged, and the values read so far are
                // kept.
                while (dis.available()>0) {
                    data.add(dis.readDouble());
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "convertByteArrayToArrayListOfDouble: " + ex.getMessage());
            }
        }

        return data;
    }


    // Unpacks a byte array into a list of strings
    public static ArrayList<String> convertByteArrayToArrayListOfString(byte[] byteArray) {

        ArrayList<String> data = new ArrayList<>();

        if (byteArray != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // If a length prefix claims more bytes than remain, readUTF throws, and the
                // strings decoded before that point are still returned.
                while (dis.available()>0) {
                    data.add(dis.readUTF());
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "convertByteArrayToArrayListOfString: " + ex.getMessage());
            }
        }

        return data;
    }

    //
    // To use for encoding an object (object -> byte[])
    //
    public static byte[] toByteArray(Object obj) {
        // Stays null, and null is returned, if serialization fails, for example when obj or an
        // object it references does not implement Serializable.
        byte[] bytes = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;

        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // Pushes the header and object data buffered inside ObjectOutputStream into bos before
            // its bytes are copied.
            oos.flush();
            bytes = bos.toByteArray();
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        } finally {
            try {
                // Closing sits in finally so both streams are released whether writeObject
                // succeeded or not.
                if (oos != null)
                    oos.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        return bytes;
    }


    //
    // To use decoding a byte array (encoded with toByteArray above)
    //
    public static Object toObject(byte[] bytes) {
        // Returns null when bytes are not a valid serialized stream or the stored class cannot be
        // loaded; a null array makes the ByteArrayInputStream constructor throw, which is caught
        // too, and a serialized null also comes back as null.
        Object result = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;

        try {
            bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            result = ois.readObject();
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (ois != null)
                    ois.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
        return result;
    }
}
