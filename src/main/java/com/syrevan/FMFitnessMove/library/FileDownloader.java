/*
 * Downloads a URL's body to a file in one blocking call, copying the stream in chunks of up to one
 * megabyte. It must run off the UI thread, since Android forbids network access on the main
 * thread.
 */
package com.syrevan.FMFitnessMove.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {

    private static final int MEGABYTE = 1024*1024;

    /**
     * Overwrites outputFile; returns false, with the error printed, when the download failed, so
     * callers can tell it from a good one.
     */
    public static boolean downloadFile(String url, File outputFile) {

        try {

            // The cast requires an http or https URL; other schemes throw ClassCastException,
            // which no catch handles.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.connect();
            // An error status makes getInputStream throw before the output file is opened, so any
            // existing file is left untouched.
            InputStream inputStream = c.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            int totalSize = c.getContentLength();

            // One MEGABYTE is 1,048,576 bytes, the most that each read copies.
            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0 ;
            // Stops when read returns -1 at the end of the stream.
            while((bufferLength = inputStream.read(buffer))>0 ){
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            fileOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;




    }
}
