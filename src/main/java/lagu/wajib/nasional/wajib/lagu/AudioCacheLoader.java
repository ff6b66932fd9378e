/*
 * Turns a saved file back into an AudioCacheMap. The background task reads the whole file,
 * unmarshals the bytes into a Parcel and rebuilds the map through AudioCacheMap.CREATOR, which
 * reverses what AudioCacheSaver marshals. Each answer is a broadcast built by reply, and it always
 * carries FILENAME so the receiver can tell which load it belongs to. onPostExecute sends that
 * broadcast on the main thread and then stops only this start's id.
 */
package lagu.wajib.nasional.wajib.lagu;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Service that reads the map from the app's private file FILENAME off the main thread. It answers
 * LOADED with the map under AUDIO_CACHE, CANCELLED when no such file exists yet, or ERROR when the
 * file can't be read.
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... none) {
                // A missing file answers CANCELLED rather than ERROR, and no Parcel is obtained
                // for it.
                if (!getFileStreamPath(filename).exists()) {
                    return reply("CANCELLED");
                }
                Parcel parcel = Parcel.obtain();
                try (FileInputStream in = openFileInput(filename)) {
                    byte[] data = in.readAllBytes();
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end, so rewinding to 0 lets
                    // createFromParcel read the count first.
                    parcel.setDataPosition(0);
                    AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                    return reply("LOADED").putExtra("lagu.wajib.nasional.wajib.lagu.extra.AUDIO_CACHE", map);
                } catch (IOException | RuntimeException e) {
                    return reply("ERROR");
                } finally {
                    parcel.recycle();
                }
            }

            private Intent reply(String name) {
                Intent reply = new Intent("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast." + name);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                return reply.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", filename);
            }

            @Override
            protected void onPostExecute(Intent result) {
                sendBroadcast(result);
                // stopSelf with this id ends the service only when no later start has arrived, so
                // overlapping loads each finish.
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
