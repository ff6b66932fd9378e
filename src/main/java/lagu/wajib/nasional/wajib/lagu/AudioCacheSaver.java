package lagu.wajib.nasional.wajib.lagu;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service that writes the AUDIO_CACHE map to the app's private file FILENAME off the main thread,
 * and answers SAVED, or ERROR when it can't write.
 */
public class AudioCacheSaver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("lagu.wajib.nasional.wajib.lagu.extra.AUDIO_CACHE");
        // The map is flattened here, on the main thread that changes it; only the bytes are
        // written in the background.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        final byte[] data = parcel.marshall();
        parcel.recycle();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(data);
                    return "SAVED";
                } catch (IOException e) {
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                Intent reply = new Intent("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast." + result);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", filename);
                sendBroadcast(reply);
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
