/*
 * Streams each given file into a new zip archive as one entry, copying through a single reused
 * buffer. An input stream is opened per file and closed before the next one, and the archive
 * stream is closed even when a read or write throws.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive.
 */
public class ZipHelper {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes every file into the archive at zipFilePath, each under its own file name, replacing
     * an existing archive.
     */
    public static void zipFiles(File[] files, String zipFilePath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (File file : files) {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                try {
                    // Entries take only the bare file name, so two files with the same name in
                    // different folders give a duplicate entry, and putNextEntry throws a
                    // ZipException.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }
}
