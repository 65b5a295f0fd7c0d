package did.chicapps.beckyg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A local HTTP server stands in for the web server: /audio serves eight bytes of audio/mpeg,
 * /slow the same but holds the second half until release, /page an HTML page, anything else 404.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio", exchange -> serveAudio(exchange, new CountDownLatch(0)));
        server.createContext("/slow", exchange -> serveAudio(exchange, release));
        server.createContext("/page", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        service = host.service;
    }

    @After
    public void tearDown() {
        release.countDown();
        host.close();
        server.stop(0);
    }

    private static void serveAudio(HttpExchange exchange, CountDownLatch latch) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, AUDIO.length);
        OutputStream out = exchange.getResponseBody();
        out.write(AUDIO, 0, 4);
        out.flush();
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(AUDIO, 4, 4);
        exchange.close();
    }

    private List<String> statuses(String uri) {
        List<String> result = new ArrayList<>();
        for (Intent intent : host.received("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(Host.EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(Host.EXTRA + "STATUS"));
            }
        }
        return result;
    }

    private int downloaderStarts() {
        int count = 0;
        for (Intent intent : host.started) {
            count += intent.getComponent().getClassName().equals(FileDownloader.class.getName()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadFetchesTheFileThenSavesAndLeavesTheForeground() throws Exception {
        service.selectCacheMap("downloads.json", false);
        String uri = base + "/slow";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        host.send("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> {
            Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) == 4;
        });
        assertEquals(8, shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(host.wasStarted(AudioCacheSaver.class));
        release.countDown();

        host.await(() -> !host.received("DOWNLOADED").isEmpty() && host.wasStarted(AudioCacheSaver.class));
        String path = service.getItemPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        Intent downloaded = host.received("DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cachedUriIsNotFetchedAgain() throws Exception {
        String uri = base + "/audio";
        assertTrue(service.download(uri));
        host.await(() -> !host.received("DOWNLOADED").isEmpty());

        host.send("DOWNLOAD", "FROM_URI", uri);
        host.await(() -> !host.received("ALREADY_IN_CACHE").isEmpty());
        assertEquals(service.getItemPath(uri), host.received("ALREADY_IN_CACHE").get(0).getStringExtra(Host.EXTRA + "TO_PATH"));
        assertEquals(1, downloaderStarts());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadReportsItsError() throws Exception {
        for (String uri : new String[] {base + "/missing.mp3", base + "/page"}) {
            assertTrue(service.download(uri));
            host.await(() -> !statuses(uri).isEmpty() && statuses(uri).get(statuses(uri).size() - 1).equals("ERROR"));
            Intent error = host.received("ERROR").get(host.received("ERROR").size() - 1);
            assertEquals(uri, error.getStringExtra(Host.EXTRA + "FILE"));
            String message = error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(uri.endsWith("page") ? "text/html" : "404"));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void emptyUriStartsNothing() throws Exception {
        assertFalse(service.download(""));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.selectCacheMap("first.json", false);
        String uri = base + "/audio";
        String missing = base + "/missing.mp3";
        service.download(uri);
        service.download(missing);
        service.selectCacheMap("second.json", false);

        host.await(() -> !host.received("DOWNLOADED").isEmpty() && !service.isPending(missing));
        assertTrue(host.wasStarted(AudioCacheUpdater.class));
        assertFalse(service.isLoaded(uri));
        AudioCacheMap saved = AudioCacheMap.load(host.app.getFileStreamPath("first.json"), 10);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
        assertEquals(saved.getFilePath(uri), host.received("DOWNLOADED").get(0).getStringExtra(Host.EXTRA + "TO_PATH"));
        // The failed one ends too, so the foreground is left and it can be asked for again.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.download(missing));
        host.await(() -> downloaderStarts() == 3);
    }
}
