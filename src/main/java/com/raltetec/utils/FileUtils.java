/*
 * Reads whole files into byte arrays or Base64 text, and writes string data into the app's private
 * files directory. readBase64 builds on readBytes.
 */
package com.raltetec.utils;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    public static String readBase64(File file) throws IOException {
        byte[] buffer = readBytes(file);
        // Base64.DEFAULT output is padded and wrapped with line breaks.
        return new String(Base64.encode(buffer, Base64.DEFAULT));
    }

    public static void writeFile(Context context, String fileName, String data) {
        File file = new File(context.getFilesDir(), fileName);
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(file);
            // getBytes uses the platform default charset; an existing file is overwritten, and
            // failures are only printed, never thrown.
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // The buffer is sized from the length reported before reading, so bytes added to the file
        // afterwards are not read.
        byte[] buffer = new byte[(int)file.length()];
        int position = 0;
        while (position < buffer.length) {
            int bytesRead = in.read(buffer, position, buffer.length - position);
            // If the stream ends before the buffer is full, the check below closes the stream and
            // throws.
            if (bytesRead < 0) break;
            position += bytesRead;
        }
        if (position < buffer.length) {
            in.close();
            throw new IOException("Could not completely read file " + file.getName());
        }
        in.close();
        return buffer;
    }
}
