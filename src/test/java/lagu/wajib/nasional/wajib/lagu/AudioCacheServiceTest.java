/*
 * Drives the cache service end to end under Robolectric through ServiceHost. Commands go in
 * through send, settle runs the helper services that were asked for and the background tasks, and
 * the assertions read the broadcasts and the bound service's items. A local HttpServer on a free
 * port serves the downloads and counts every request, so a test can prove that no fetch happened.
 */
package lagu.wajib.nasional.wajib.lagu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheServiceTest extends ServiceHost {
    /**
     * The body every path not ending in .html returns; downloads are compared byte for byte
     * against it.
     */
    private static final byte[] SONG = "ID3 a song".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String url;
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML page typed text/html, which the failure test
            // expects to be refused. All other paths get SONG as audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html>portal</html>".getBytes(StandardCharsets.UTF_8) : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing answer 404 with the same body, which must end as ERROR.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the latest broadcast with this action, or null when none was sent, so a later send's
     * answer wins over an earlier one.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            if (intent.getAction().equals(PACKAGE + "." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> statusChanges(String fromUri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts()) {
            // Status broadcasts name the URI under FILE, not FROM_URI.
            if (intent.getAction().endsWith("STATUS_CHANGE") && fromUri.equals(intent.getStringExtra(PACKAGE + ".extra.FILE"))) {
                statuses.add(intent.getStringExtra(PACKAGE + ".extra.STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Leaves a file as a finished download would: a generated path with real content, and the item
     * marked with that path and as downloaded, all without any request.
     */
    private String cachedFile(String fromUri, String content) throws IOException {
        File file = new File(service.generatePath(fromUri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        service.setFilePath(fromUri, file.getPath());
        service.setDownloaded(fromUri, true);
        return file.getPath();
    }

    @Test
    public void boundClientKeepsItemsAndHearsStatusChanges() {
        List<String> heard = new ArrayList<>();
        service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
        service.setFilePath("song", "/songs/a.mp3");
        service.setPositionWithStatus("song", 1500, CacheItem.Status.READY);
        service.setDownloaded("song", true);
        settle();
        CacheItem item = service.getItem("song");
        assertEquals("/songs/a.mp3", item.getFilePath());
        assertEquals(1500, item.getPosition());
        assertEquals(CacheItem.Status.READY, service.getStatus("song"));
        assertTrue(service.isCached("song"));
        // The status changed once, so exactly one broadcast and one listener call are expected.
        assertEquals(List.of("READY"), statusChanges("song"));
        assertEquals(List.of("song READY"), heard);

        // Reads of an unknown URI fall back to an empty item and must not create one, so hasItem
        // stays false.
        assertEquals(CacheItem.Status.NONE, service.getStatus("unknown"));
        assertEquals("", service.getFilePath("unknown"));
        assertFalse(service.isCached("unknown"));
        assertFalse(service.hasItem("unknown"));
    }

    @Test
    public void downloadFetchesEachFileThenReusesIt() throws IOException {
        // Each of two URIs goes through QUEUED, DOWNLOADING and DOWNLOADED and gets its own
        // generated path, which keeps the URL's .mp3 extension.
        for (String fromUri : List.of(url + "a.mp3", url + "b.mp3")) {
            send("DOWNLOAD FROM_URI=" + fromUri);
            settle();
            Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
            assertEquals(fromUri, downloaded.getStringExtra(PACKAGE + ".extra.FROM_URI"));
            String toPath = downloaded.getStringExtra(PACKAGE + ".extra.TO_PATH");
            assertTrue(toPath.endsWith(".mp3"));
            assertArrayEquals(SONG, Files.readAllBytes(new File(toPath).toPath()));
            assertTrue(service.isCached(fromUri));
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(fromUri));
        }
        assertNotEquals(service.getFilePath(url + "a.mp3"), service.getFilePath(url + "b.mp3"));

        // A second download of a cached URI answers ALREADY_IN_CACHE, and the request count
        // staying at 2 shows that no fetch was made.
        send("DOWNLOAD FROM_URI=" + url + "a.mp3");
        settle();
        assertEquals(url + "a.mp3", last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PACKAGE + ".extra.FROM_URI"));
        assertEquals(2, requests.get());
    }

    @Test
    public void failedDownloadsBroadcastErrorAndLeaveNoFile() {
        // One URI fails on its 404 status and the other on its text/html type. Neither may leave
        // the file or the .part file behind.
        for (String fromUri : List.of(url + "missing.mp3", url + "portal.html")) {
            send("DOWNLOAD FROM_URI=" + fromUri);
            settle();
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(fromUri, error.getStringExtra(PACKAGE + ".extra.FILE"));
            // The downloader's error messages all contain the URI, which is what this checks.
            assertTrue(error.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE").contains(fromUri));
            assertEquals(CacheItem.Status.ERROR, service.getStatus(fromUri));
            assertFalse(new File(service.getFilePath(fromUri)).exists());
            assertFalse(new File(service.getTempPath(fromUri)).exists());
        }
    }

    @Test
    public void downloaderCancelsWhenTheFileStandsAndOverwriteIsOff() throws IOException {
        // The downloader is started directly against a file already on disk with OVERWRITE unset.
        // It must cancel before any request, leaving "kept" intact and the counter at 0.
        String toPath = cachedFile(url + "a.mp3", "kept");
        start(new Intent(app, FileDownloader.class)
                .putExtra(PACKAGE + ".extra.FROM_URI", url + "a.mp3")
                .putExtra(PACKAGE + ".extra.TO_PATH", toPath));
        settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(url + "a.mp3"));
        assertEquals("kept", Files.readString(new File(toPath).toPath()));
        assertEquals(0, requests.get());
    }

    @Test
    public void downloadWithoutNetworkStartsNothing() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must return false without starting any service or
        // changing the status.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "a.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.NONE, service.getStatus(url + "a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws IOException {
        String toPath = cachedFile(url + "a.mp3", "song");
        // Delete removes the file and clears downloaded, but the item remains and its status goes
        // to READY.
        send("DELETE FROM_URI=" + url + "a.mp3");
        settle();
        Intent deleted = last("AudioCache.broadcast.DELETED");
        assertEquals(url + "a.mp3", deleted.getStringExtra(PACKAGE + ".extra.FROM_URI"));
        assertEquals(toPath, deleted.getStringExtra(PACKAGE + ".extra.TO_PATH"));
        assertFalse(new File(toPath).exists());
        assertFalse(service.isCached(url + "a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getStatus(url + "a.mp3"));
    }

    @Test
    public void deleteThatFailsOrHasNothingCached() throws IOException {
        // The cached file is swapped for a directory that has an entry in it, so File.delete fails
        // and ERROR must name that path.
        String folder = cachedFile("folder", "x");
        new File(folder).delete();
        assertTrue(new File(folder, "inside").mkdirs());
        send("DELETE FROM_URI=folder");
        settle();
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals("Unable to delete file " + folder, error.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE"));
        assertEquals("folder", error.getStringExtra(PACKAGE + ".extra.FILE"));

        // A path that is set but not marked downloaded is left alone: deleteCache returns false
        // and the directory stays.
        service.setFilePath("notCached", folder);
        assertFalse(service.deleteCache("notCached"));
        assertTrue(new File(folder).exists());
    }

    @Test
    public void savedMapLoadsIntoANewServiceAndIsSavedBackOnDestroy() throws IOException {
        // Two items are saved: a downloaded one with a position, and a status-only one that was
        // never downloaded.
        String toPath = cachedFile(url + "a.mp3", "song");
        service.setPositionWithStatus(url + "a.mp3", 42, CacheItem.Status.DOWNLOADED);
        service.setStatus(url + "b.mp3", CacheItem.Status.ERROR);
        send("SAVE_CACHE FILENAME=map.dat");
        settle();
        assertEquals("map.dat", last("AudioCache.broadcast.SAVED").getStringExtra(PACKAGE + ".extra.FILENAME"));
        File file = app.getFileStreamPath("map.dat");
        byte[] saved = Files.readAllBytes(file.toPath());

        // The recreated service starts empty, so whatever LOAD_CACHE restores can only come from
        // map.dat.
        controller.destroy();
        createService();
        send("LOAD_CACHE FILENAME=map.dat");
        settle();
        assertEquals("map.dat", last("AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + ".extra.FILENAME"));
        CacheItem item = service.getItem(url + "a.mp3");
        assertEquals(toPath, item.getFilePath());
        assertEquals(42, item.getPosition());
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertTrue(item.isDownloaded());
        assertEquals(CacheItem.Status.ERROR, service.getStatus(url + "b.mp3"));
        assertFalse(service.isCached(url + "b.mp3"));

        // A change made after loading is expected to be saved on destroy, so the file's bytes must
        // differ from the first save.
        service.setStatus(url + "b.mp3", CacheItem.Status.QUEUED);
        assertEquals("QUEUED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PACKAGE + ".extra.STATUS"));
        controller.destroy();
        settle();
        assertFalse(Arrays.equals(saved, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterSaved() {
        // send only records the requested start; nothing runs until start or settle, which lets
        // the test see whether LOAD_CACHE waited.
        service.setStatus("song", CacheItem.Status.READY);
        send("SAVE_CACHE");
        send("LOAD_CACHE");
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // No loader start is recorded while the save is still in flight.
        assertNull(shadowOf(app).getNextStartedService());
        start(saver);
        settle();
        List<Intent> sent = broadcasts();
        // SAVED must precede LOADED, and the READY status must survive the round trip through the
        // file.
        assertTrue(sent.indexOf(last("AudioCache.broadcast.SAVED")) < sent.indexOf(last("AudioCache.broadcast.LOADED")));
        assertEquals(CacheItem.Status.READY, service.getStatus("song"));
    }

    @Test
    public void loadOfAMissingOrUnreadableFile() {
        // A missing file answers CANCELLED with its name, not ERROR.
        send("LOAD_CACHE FILENAME=none.dat");
        settle();
        assertEquals("none.dat", last("AudioCache.broadcast.CANCELLED").getStringExtra(PACKAGE + ".extra.FILENAME"));
        // A directory under the name makes both the load and the save fail, which gives the two
        // ERROR broadcasts counted at the end.
        assertTrue(app.getFileStreamPath("folder.dat").mkdirs());
        send("LOAD_CACHE FILENAME=folder.dat");
        settle();
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        send("SAVE_CACHE FILENAME=folder.dat");
        settle();
        assertEquals(2, broadcasts().stream().filter(intent -> intent.getAction().endsWith("AudioCache.broadcast.ERROR")).count());
    }
}
