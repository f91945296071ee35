package com.obdetra.libmoneywiz.Utils.PlistParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XML property list (as written by PListArray/PListDict.toString()) into PListObjects.
 * The XML itself is read by xmlwise.
 */
public class PListParser {

    /**
     * Reads the whole stream and closes it. The root element decides the result type: an array
     * gives a PListArray, a dictionary a PListDict.
     */
    public static PListObject parse(InputStream inputStream) throws PListException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read gives -1 at end of stream, which ends the loop.
            while ((count = inputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8 whatever encoding the XML declares. A root that is
            // neither array nor dictionary gives a string or integer object.
            return PListObject.fromJavaObject(xmlwise.Plist.objectFromXml(bytes.toString("UTF-8")));
        } catch (IOException | xmlwise.XmlParseException e) {
            throw new PListException("property list could not be read", e);
        } finally {
            try {
                // Closed on success and on failure. A close error is dropped so it cannot replace
                // the result or the parse error.
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
