/*
 * Background task that streams a URL to a file and reports 0 on success or -1 on any failure.
 */
package com.prirorio.mp3downloader.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, Integer> {


    /**
     * All input comes from these fields, and the varargs given to execute are ignored. path must
     * name an existing directory, since no folder is created.
     */
    public String url, path, fileName;

    public DownloadFile(String url, String path, String fileName) {
        this.url = url;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    protected Integer doInBackground(String... aurl) {
        int count = 0;

        try {
            URL url = new URL(this.url);
            URLConnection connection = url.openConnection();
            connection.connect();

            // The streams are closed when the block ends, also when a read or write fails.
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(path + "/" + fileName)) {

                // Copies in 1024-byte chunks until read returns -1 at end of stream. count holds
                // the bytes actually read, which may be fewer than 1024.
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
            }

        } catch (Exception e) {
            return -1;
        }
        return 0;
    }
}
