/*
 * Fetches HTTP resources with GET, either as one string or as a stream that downFile copies to a
 * local file while reporting progress. getInputStreamFromURL records the content length in
 * fileLength, and downFile reads that field right after the call to pass the size to the watcher,
 * so the two must run in that order on the same instance.
 */
package com.lorredor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * Use Http GET to download file
 * 
 */
public class HttpDownloader {
    /**
     * Content length from the most recent getInputStreamFromURL call; HttpURLConnection reports -1
     * when the server sends no length, and each later call overwrites it.
     */
    public int fileLength = 0;

    /**
     * download file and save into a String, or null when the download fails
     */
    public String download(String urlStr) {
        StringBuffer sb = new StringBuffer();
        BufferedReader buffer = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            buffer = new BufferedReader(new InputStreamReader(
                    urlConn.getInputStream()));
            String line = null;
            // readLine strips line terminators, so lines are joined with no separator: a body
            // "a\nb" comes back as "ab".
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an HTTP error status raised by getInputStream, yields null
            // rather than partial text.
            return null;
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * download file and get InputStream to operate on specific file
     */
    public InputStream getInputStreamFromURL(String urlStr) {
        InputStream in = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            this.fileLength = urlConn.getContentLength();
            in = urlConn.getInputStream();

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null signals failure; on success the caller owns the open stream.
        return in;
    }

    /**
     * download file with specific file name which will save into SD card and
     * watch for download progress
     */
    public int downFile(String urlStr, String filename,
            DownloadWatcher watcher) {
        InputStream in = null;
        // Stays -1 on every failure path and becomes 0 only after the file has been written.
        int flag = -1;

        File downFile = new File(filename);
        if (downFile.exists()) {
            downFile.delete();
        }
        try {
            in = getInputStreamFromURL(urlStr);
            if (in == null) {
                watcher.onFailed();
                return flag;
            }
            watcher.onGetLength(fileLength);
            // FileManager copies the stream and reports progress to the watcher; a null result is
            // treated as a failed write.
            File file = FileManager.write2SDFromInput(filename, in, watcher);
            if (file == null) {
                return flag;
            }
            flag = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }
}
