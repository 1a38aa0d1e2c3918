/*
 * Drives AudioCacheService through its binder methods and its action intents, then checks the
 * broadcasts, files and cache maps that result. setUp starts the server, starts the service with
 * START, registers rec and binds, so c is the running service. rec appends every broadcast to got,
 * and of() reads one extra back in arrival order. Services that the code under test starts stay
 * queued: a test takes each one with next() and runs it with run(). So each step of a chain
 * happens only when the test asks, followed by an idle that delivers its broadcasts.
 */
package com.telvirix.imam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

// AudioCacheService started and bound as Android does it, the services it starts run from
// their intents, and files served over HTTP on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every extra name, and A prefixes every action and broadcast name, as act() and
     * of() build them.
     */
    static final String X = "com.telvirix.imam.extra.", A = "com.telvirix.imam.AudioCache.";
    /**
     * 14 ASCII bytes; downloads are compared with it byte for byte, and the notification's
     * progress must equal its length.
     */
    static final byte[] BODY = "ID3 some audio".getBytes();
    static final CacheItem.CacheStatus READY = CacheItem.CacheStatus.READY;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    ServiceController<AudioCacheService> ctl;
    AudioCacheService c;
    HttpServer server;
    String url, k;
    /**
     * The server thread writes accept and hits while the test thread reads them.
     */
    volatile String accept;
    volatile int hits;
    Notification shown;
    final BroadcastReceiver rec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            got.add(i);
            // The notification is read at each PROGRESS broadcast, so shown holds the one posted
            // with the last progress.
            if (i.getAction().endsWith("PROGRESS")) {
                shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits++;
            accept = x.getRequestHeaders().getFirst("Accept");
            // A path ending in .html is answered as "text/html; charset=utf-8" and every other
            // path as audio/mpeg, always with BODY.
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            x.sendResponseHeaders(200, BODY.length);
            x.getResponseBody().write(BODY);
            x.close();
        });
        server.start();
        // url ends in "/", so k is the address of a.mp3, and url + "b.mp3" gives a second key.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        k = url + "a.mp3";
        IntentFilter f = new IntentFilter("com.telvirix.imam.FileDownloader.broadcast.PROGRESS");
        for (String a : "STATUS_CHANGE SAVED LOADED ERROR DOWNLOADING DOWNLOADED DELETED ALREADY_IN_CACHE".split(" ")) {
            f.addAction(A + "broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        Intent start = act("START").setClass(app, AudioCacheService.class);
        ctl = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // LocalBroadcastManager picks receivers when a broadcast is sent, so broadcasts sent while
        // START ran are not in got.
        LocalBroadcastManager.getInstance(app).registerReceiver(rec, f);
        // onBind returns a ServiceBinder whose getService gives the instance the controller runs.
        c = ((ServiceBinder<AudioCacheService>) ctl.get().onBind(start)).getService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        ctl.destroy();
        server.stop(0);
        // An intent without EXTRA_NO_CONNECTIVITY, the kind that let offlineDownloadStartsNothing
        // download again.
        new ConnectivityChecker().onReceive(app, new Intent());
        // Each file named by a DOWNLOADED broadcast is deleted, so files one test wrote are gone
        // before the next test.
        for (String path : of("DOWNLOADED", "TO_PATH")) {
            new File(path).delete();
        }
    }

    Intent act(String action) {
        return new Intent(A + "action." + action);
    }

    void start(Intent i) {
        // startId 2 follows the 1 that START used; the idle puts the command's broadcasts in got
        // before start returns.
        ctl.withIntent(i).startCommand(0, 2);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    // Runs a started service as Android runs an IntentService, then delivers its broadcasts
    Intent run(Intent i) throws Exception {
        // The class comes from the intent's component, so i must be explicit, as next() and
        // startLoader give; handleIntent runs the work on the test thread.
        Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class), i)
                .create().handleIntent().destroy();
        idle();
        return i;
    }

    Intent run() throws Exception {
        // next() returns null when nothing was started, so run() needs a started service waiting.
        return run(next());
    }

    // Waits for work off the main thread
    void await(BooleanSupplier done) throws Exception {
        // Returns silently after about 5 s, so callers assert the condition again afterwards.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
    }

    List<String> of(String action, String extra) {
        List<String> r = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().equals(A + "broadcast." + action)) r.add(i.getStringExtra(X + extra));
        }
        return r;
    }

    // Saves the current map, holding key as cached, as a file that no map is registered for
    void saveAs(String file, String key) throws Exception {
        // A saved item with DOWNLOADED status is what later tests find with isCached after loading
        // the file.
        c.setSaved(key, true);
        c.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        start(act("SAVE_CACHE").putExtra(X + "FILENAME", file));
        run();
        AudioCacheService.registerCacheMap(file, null);
    }

    void setCurrent(String file) {
        c.setCurrent(file, false);
        // Dropped from the started queue so that the next run() takes the service the test starts
        // after this.
        next(); // its loader, for a file that does not exist yet
    }

    Intent startLoader(String file) {
        return new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", file);
    }

    @Test
    public void binderCallsSetAndReadItems() {
        c.setStatus("k", CacheItem.CacheStatus.QUEUED);
        c.setSaved("k", true);
        c.setProgress("k", 40);
        idle();
        assertEquals(CacheItem.CacheStatus.QUEUED, c.getItem("k").status);
        assertEquals(40, c.getItem("k").progress);
        assertTrue(c.hasItem("k") && c.isCached("k") && !c.hasItem("z") && !c.isCached("z"));
        // k has a status but no file, so its path is empty.
        assertEquals("", c.getFilePath("k"));
        // Only setStatus sent a STATUS_CHANGE; setSaved and setProgress added none.
        assertEquals(List.of("QUEUED"), of("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of("k"), of("STATUS_CHANGE", "FILE"));
    }

    @Test
    public void saveWritesCurrentFileUnlessUnchanged() throws Exception {
        setCurrent("save1");
        c.setStatus("k", READY);
        // setStatus changed the current map, so this save writes save1.
        start(act("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        run();
        assertTrue(app.getFileStreamPath("save1").length() > 0);
        assertEquals(List.of("save1"), of("SAVED", "FILENAME"));
        start(act("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        // Nothing changed since the last save, so no saver is started.
        assertNull(next());
    }

    @Test
    public void loadMergesFileIntoCurrentMap() throws Exception {
        saveAs("load1", "k1");
        c.setCurrent("load1", true);
        c.setStatus("k2", READY);
        start(act("LOAD_CACHE"));
        run();
        assertEquals(List.of("load1"), of("LOADED", "FILENAME"));
        // k1 comes from the saved file, and k2 stays from the map it was merged into.
        assertTrue(c.isCached("k1") && c.hasItem("k2"));
        // A missing file is an error; a load of a file that is not current is ignored
        c.setCurrent("none", true);
        run();
        assertEquals(1, of("ERROR", "FILE").size());
        // load1 is no longer current, so its load adds nothing to c and sends no second LOADED.
        run(startLoader("load1"));
        assertFalse(c.hasItem("k1"));
        assertEquals(1, of("LOADED", "FILENAME").size());
    }

    @Test
    public void mergeAndDeleteFoldsSecondFileIntoCurrent() throws Exception {
        saveAs("sec", "k1");
        setCurrent("cur");
        c.setStatus("k2", READY);
        run(startLoader("sec").putExtra(X + "MERGE_AND_DELETE", true));
        File sec = app.getFileStreamPath("sec");
        // The file is deleted off the main thread, after the loader returns, so the test waits for
        // it.
        await(() -> !sec.exists());
        assertFalse(sec.exists());
        AudioCacheMap map = AudioCacheService.getCacheMap("cur");
        assertTrue(map.isCached("k1") && map.hasItem("k2") && c.isCached("k1"));
        assertNull(AudioCacheService.getCacheMap("sec"));
        assertTrue(AudioCacheService.isNotFound(app, "sec"));
        assertEquals(List.of("sec"), of("LOADED", "FILENAME"));
    }

    @Test
    public void downloadFetchesIntoCacheThenSaves() throws Exception {
        setCurrent("dl");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(act("DOWNLOAD").putExtra(X + "FROM_URI", k).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        run();
        String path = c.getFilePath(k);
        // The file lands in the default map's directory, under a name the service picks.
        assertEquals(new File(AudioCacheMap.DEFAULT.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), of("STATUS_CHANGE", "STATUS"));
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
            assertEquals(List.of(k), of(a, "FROM_URI"));
            assertEquals(List.of(path), of(a, "TO_PATH"));
        }
        assertEquals(AudioCacheService.fileNameOf(path), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last progress notification shows the file name and 14, the full length of BODY.
        assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(c.isCached(k));
        assertTrue(shadowOf(ctl.get()).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The second started service is the save of "dl".
        run();
        assertEquals(List.of("dl"), of("SAVED", "FILENAME"));
    }

    @Test
    public void twoKeysAndRepeatCountOnceEach() throws Exception {
        // Three requests for two keys: the repeat of k is accepted but starts no second fetch.
        assertTrue(c.requestDownload(k) && c.requestDownload(url + "b.mp3") && c.requestDownload(k));
        run();
        // One download is still queued, so the service stays in the foreground until the second
        // has run.
        assertFalse(shadowOf(ctl.get()).isForegroundStopped());
        run();
        assertTrue(shadowOf(ctl.get()).isForegroundStopped());
        assertNull(next());
        assertEquals(2, hits);
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        c.requestDownload(k);
        run();
        // Accepted yet starts nothing: the item is READY, and ALREADY_IN_CACHE reports its path.
        assertTrue(c.requestDownload(k));
        idle();
        assertNull(next());
        assertEquals(1, hits);
        assertEquals(READY, c.getItem(k).status);
        assertTrue(shadowOf(ctl.get()).isForegroundStopped());
        String path = c.getFilePath(k);
        assertEquals(List.of(path), of("ALREADY_IN_CACHE", "TO_PATH"));
        // With OVERWRITE it is fetched to a new path, and the map deletes the file it replaces
        start(act("DOWNLOAD").putExtra(X + "FROM_URI", k).putExtra(X + "OVERWRITE", true));
        run();
        assertEquals(List.of(path), of("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(new File(c.getFilePath(k)).exists());
    }

    @Test
    public void offlineDownloadStartsNothing() {
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY, delivered on idle; after it,
        // requestDownload returns false and starts no service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertFalse(c.requestDownload(k));
        assertNull(next());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(c.requestDownload(k));
        assertNotNull(next());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String html = url + "p.html";
        c.requestDownload(html);
        run();
        assertEquals(CacheItem.CacheStatus.ERROR, c.getItem(html).status);
        // The server sent "text/html; charset=utf-8", but the message names "text/html", so the
        // parameters are dropped before the type is checked.
        assertEquals(List.of(app.getString(R.string.unacceptable_file_type, "text/html")), of("ERROR", "ERROR_MESSAGE"));
        assertEquals(List.of(html), of("ERROR", "FILE"));
        assertFalse(new File(c.getFilePath(html)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        c.requestDownload(k);
        run();
        String path = c.getFilePath(k);
        start(act("DELETE").putExtra(X + "FROM_URI", k));
        // DELETE runs off the main thread, so the test waits for its DELETED broadcast.
        await(() -> !of("DELETED", "TO_PATH").isEmpty());
        assertEquals(List.of(path), of("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists() || c.isCached(k));
        // The item stays in the map, READY but no longer cached.
        assertEquals(READY, c.getItem(k).status);
    }

    @Test
    public void updaterRecordsDownloadInFormerCacheFile() throws Exception {
        setCurrent("old");
        c.requestDownload(k);
        // The fetch is taken out of the queue before the current file changes, so it runs while
        // "new" is current.
        Intent fetch = next();
        setCurrent("new");
        run(fetch);
        // The updater records the finished download in "old", which is no longer current.
        run(); // the updater
        String path = fetch.getStringExtra(X + "TO_PATH");
        assertEquals(List.of(path), of("DOWNLOADED", "TO_PATH"));
        run(); // the save of the current file once no download is left
        // Unregistered so that the loader reads "old" back from its file, which must then hold k
        // at the fetched path.
        AudioCacheService.registerCacheMap("old", null);
        run(startLoader("old"));
        assertTrue(AudioCacheService.getCacheMap("old").isCached(k));
        assertEquals(path, AudioCacheService.getCacheMap("old").getPath(k));
    }
}
