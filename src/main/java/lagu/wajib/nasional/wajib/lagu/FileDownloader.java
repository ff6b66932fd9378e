/*
 * Downloads one URI per start on a background AsyncTask and reports through broadcasts built by
 * reply, each of which echoes FROM_URI, TO_PATH and AUTOPLAY from the request. The body streams to
 * TO_PATH plus TEMP_SUFFIX and is renamed onto TO_PATH only after the whole transfer, and every
 * failure deletes that temporary file. DOWNLOADING goes out from onProgressUpdate on the main
 * thread just before the body is read. The final broadcast goes out from onPostExecute, which then
 * stops only this start's id.
 */
package lagu.wajib.nasional.wajib.lagu;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Service that fetches FROM_URI into TO_PATH off the main thread. It broadcasts DOWNLOADING when
 * the transfer starts, then DOWNLOADED, CANCELLED (a file already stands at TO_PATH and OVERWRITE
 * is false) or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... none) {
                String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
                File file = new File(intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH"));
                // OVERWRITE defaults to false, so an existing file answers CANCELLED before any
                // request is made.
                if (file.exists() && !intent.getBooleanExtra("lagu.wajib.nasional.wajib.lagu.extra.OVERWRITE", false)) {
                    return reply(intent, "CANCELLED");
                }
                // The body goes to the temporary path and is moved to TO_PATH only when whole.
                File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    try {
                        connection.setRequestProperty("Accept", intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.ACCEPT_HEADER"));
                        // getResponseCode sends the request. Any 4xx or 5xx status becomes an
                        // IOException whose message names the code and the URI, so it takes the
                        // error path.
                        if (connection.getResponseCode() >= 400) {
                            throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
                        }
                        // A captive portal answers with its own page, of a type the caller refuses.
                        String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                        List<String> unacceptable = intent.getStringArrayListExtra("lagu.wajib.nasional.wajib.lagu.extra.UNACCEPTABLE_MIME_TYPES");
                        // The media type has its parameters cut, so "text/html; charset=utf-8" is
                        // compared as "text/html", and a missing header becomes the string "null".
                        // A null list accepts every type.
                        if (unacceptable != null && unacceptable.contains(mimeType)) {
                            throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                        }
                        // DOWNLOADING is broadcast only after the response has passed both checks.
                        publishProgress();
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                            in.transferTo(out);
                        }
                    } finally {
                        // disconnect runs whether or not the transfer throws, and always before
                        // the rename.
                        connection.disconnect();
                    }
                    // renameTo reports failure by returning false, so that is turned into an
                    // exception that reaches the same cleanup.
                    if (!temp.renameTo(file)) {
                        throw new IOException("Unable to move " + temp + " to " + file);
                    }
                    return reply(intent, "DOWNLOADED");
                } catch (IOException | RuntimeException e) {
                    // The result is ignored because the temporary file may never have been
                    // created, for example when the status check fails.
                    temp.delete();
                    Intent error = reply(intent, "ERROR");
                    // Some exceptions carry no message, and toString then gives at least the class
                    // name.
                    error.putExtra("lagu.wajib.nasional.wajib.lagu.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                    return error;
                }
            }

            @Override
            protected void onProgressUpdate(Void... none) {
                sendBroadcast(reply(intent, "DOWNLOADING"));
            }

            @Override
            protected void onPostExecute(Intent result) {
                sendBroadcast(result);
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    /**
     * A FileDownloader broadcast that hands back FROM_URI, TO_PATH and AUTOPLAY.
     */
    static Intent reply(Intent request, String name) {
        Intent intent = new Intent("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI", request.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI"));
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH", request.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH"));
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", request.getBooleanExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", false));
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
