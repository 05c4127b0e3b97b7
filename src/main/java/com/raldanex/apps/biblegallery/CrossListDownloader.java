/*
 * Downloads the remote config into AppConfig.databaseDir on a background thread, then starts the
 * update check. doInBackground streams the response into downloading.txt and deletes that file on
 * read or write errors. It renames the file to check.txt only when the file exists and is
 * non-empty, and records the time of that success. onPostExecute then always starts
 * UpdateCheckTask with the start time, whether or not the download worked.
 */
package com.raldanex.apps.biblegallery;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class CrossListDownloader extends AsyncTask<Void, Integer, Integer> {

    protected main activity;
    protected Context context = null;
    /**
     * Taken when the background work begins and passed on to UpdateCheckTask.
     */
    protected long startTime;

    CrossListDownloader(main activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Returns a connection with 3-second connect and read timeouts, or null if creating it throws.
     * The network connect itself happens later in getInputStream, so connect failures show up
     * there.
     */
    HttpURLConnection openConnection(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // A stalled read fails like a dropped connection instead of blocking the update check.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            return conn;
        } catch (SocketTimeoutException ste) {
        } catch (MalformedURLException mue) {
        } catch (IOException ioe) {
        }
        if (conn != null) {
            conn.disconnect();
        }
        return null;
    }

    @Override
    protected Integer doInBackground(Void... args) {
        startTime = System.currentTimeMillis();

        InputStream input = null;
        FileOutputStream output;

        File existDir = new File(AppConfig.databaseDir);
        if (!existDir.exists()) existDir.mkdirs();

        // Writing to a temporary name means check.txt is only replaced by a download that finished
        // with data.
        File downloadingFile = new File(AppConfig.databaseDir+"/downloading.txt");
        if (downloadingFile.exists()) downloadingFile.delete(); // делаю проверку на существование файла (в случае незавершённой сессии)

        URL url = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(AppConfig.configUrl);
            conn = openConnection(url);
        } catch (IOException ioe) {
            Log.e("100500", ioe.toString());
        }
        if (conn != null) {
            int bytesRead;
            output = null;
            try {
                // If getInputStream fails, input stays null and the else branch closes the empty
                // output file. Being zero length, that file is not renamed.
                output = new FileOutputStream(downloadingFile);
                input = conn.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (input != null) {
                byte[] buffer = new byte[4096];
                bytesRead = 0;
                while (true) {
                    try {
                        bytesRead = input.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        bytesRead = 0;
                        downloadingFile.delete();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        bytesRead = 0;
                    }
                    // A read error also ends the loop, and a read or write error deletes the
                    // partial file, so it is not renamed to check.txt.
                    if (bytesRead <= 0) break;
                    // A failed write deletes the file, but the loop keeps going until the stream
                    // ends. The existence check below then finds no file and nothing is renamed.
                    try {
                        output.write(buffer, 0, bytesRead);
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloadingFile.delete();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Flushed and synced to storage before closing, so the file that gets renamed
                    // holds the complete contents.
                    output.flush();
                    output.getFD().sync();
                    output.close();
                } catch (IOException e) {
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    input.close();
                } catch (IOException e) {
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            conn.disconnect();
        }

        File finalFile = new File(AppConfig.databaseDir+"/downloading.txt");
        File checkFile = new File(AppConfig.databaseDir+"/check.txt");

        // если файл downloading.txt скачался успешно, то переименовываем его в check.txt
        if (finalFile.exists() && finalFile.length() > 0) {
            if (checkFile.exists()) checkFile.delete(); // если файл check.txt существует на девайсе, то удаляем
            finalFile.renameTo(checkFile);
            // The success timestamp is set only on this path, not when the download failed or came
            // back empty.
            main.appPrefs.lastSuccessfulDownloadDate = System.currentTimeMillis();
        }

        // The returned value is not used by onPostExecute.
        return 10000;
    }

    // this is UI thread
    @Override
    protected void onPreExecute() {
        return;
    }

    // this is UI thread
    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread after every attempt, successful or not, and passes the time the
        // download started.
        new UpdateCheckTask(activity, main.appContext, startTime).execute();
    }

    // this is UI thread
    @Override
    protected void onProgressUpdate(Integer... values) {
    }
}
