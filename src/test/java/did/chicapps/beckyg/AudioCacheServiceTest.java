package did.chicapps.beckyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "http://audio.test/music/song.mp3";
    private static final String OTHER = "http://audio.test/other.mp3";
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private File file(String name) throws IOException {
        File file = new File(host.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void startMakesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertNotNull(channel);
        assertEquals("Audio downloads", channel.getName().toString());
        assertEquals(Service.START_NOT_STICKY, host.startResult);
    }

    @Test
    public void boundClientReachesTheService() {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        AudioCacheService bound = binder.getService();
        assertSame(service, bound);
        bound.setItemFlag(URI, true);
        assertTrue(bound.isCached(URI));
        assertEquals(CacheItem.Status.READY, bound.getItem(URI).status);
        assertTrue(bound.getCacheDirectory().endsWith("AudioCache"));
    }

    @Test
    public void itemsAreSetAndReadBack() throws Exception {
        service.setItemSize(URI, 10);
        assertTrue(service.isLoaded(URI));
        assertFalse(service.isCached(URI));
        service.setItemStatus(URI, CacheItem.Status.QUEUED);
        service.setItemSizeAndStatus(URI, 20, CacheItem.Status.DOWNLOADING);
        service.setItemFlag(URI, true);
        String path = service.getCacheDirectory() + "/song.mp3";
        service.currentCacheMap.setPath(URI, path);

        CacheItem item = service.getItem(URI);
        assertEquals(20, item.size);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(service.isCached(URI));
        assertEquals(path, service.getItemPath(URI));
        assertEquals("song.mp3", service.getItemFileName(URI));
        assertFalse(service.isLoaded(OTHER));
        assertEquals("", service.getItemPath(OTHER));

        host.await(() -> host.received("STATUS_CHANGE").size() == 2);
        List<Intent> changes = host.received("STATUS_CHANGE");
        assertEquals("QUEUED", changes.get(0).getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals(URI, changes.get(1).getStringExtra(Host.EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesOnlyACachedFile() throws Exception {
        File song = file("song.mp3");
        service.setItemFlag(URI, true);
        service.currentCacheMap.setPath(URI, song.getPath());
        service.setItemStatus(URI, CacheItem.Status.DOWNLOADED);

        host.send("DELETE", "FROM_URI", URI);
        host.await(() -> !host.received("DELETED").isEmpty());
        assertFalse(song.exists());
        assertFalse(service.isCached(URI));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
        Intent deleted = host.received("DELETED").get(0);
        assertEquals(URI, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(song.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));

        File kept = file("other.mp3");
        service.currentCacheMap.setPath(OTHER, kept.getPath());
        assertFalse(service.deleteItem(OTHER));
        assertTrue(kept.exists());
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItem() throws Exception {
        AudioCacheService.registerCacheMap("lru.json", new AudioCacheMap(2, null));
        service.selectCacheMap("lru.json", false);
        File first = file("first.mp3");
        File second = file("second.mp3");
        service.currentCacheMap.setPath("first", first.getPath());
        service.currentCacheMap.setPath("second", second.getPath());
        service.getItem("first");
        service.setItemSize("third", 1);

        assertTrue(service.isLoaded("first"));
        assertFalse(service.isLoaded("second"));
        assertTrue(first.exists());
        assertFalse(second.exists());
        host.await(() -> !host.received("DELETED").isEmpty());
        Intent deleted = host.received("DELETED").get(0);
        assertEquals("second", deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(second.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
    }

    /** Makes filename current; there is no such file yet, so the loader answers with an error. */
    private void selectNewFile(String filename) throws Exception {
        int errors = host.received("ERROR").size();
        service.selectCacheMap(filename, false);
        host.await(() -> host.received("ERROR").size() > errors);
    }

    @Test
    public void saveWritesTheItemsOnlyWhenAskedOrChanged() throws Exception {
        selectNewFile("save.json");
        service.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        host.send("SAVE_CACHE");
        host.await(() -> host.received("SAVED").size() == 1);
        File file = host.app.getFileStreamPath("save.json");
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheMap.load(file, 10).getItem(URI).status);
        assertEquals("save.json", host.received("SAVED").get(0).getStringExtra(Host.EXTRA + "FILENAME"));

        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(host.app).peekNextStartedService());
        Thread.sleep(5);
        service.setItemStatus(OTHER, CacheItem.Status.QUEUED);
        host.send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        host.await(() -> host.received("SAVED").size() == 2);
        assertTrue(AudioCacheMap.load(file, 10).isLoaded(OTHER));
    }

    @Test
    public void openingAFileBringsBackItsItemsAndKeepsNewOnes() throws Exception {
        selectNewFile("open.json");
        AudioCacheMap fresh = AudioCacheService.getCacheMap("open.json");
        assertSame(fresh, service.currentCacheMap);
        service.setItemFlag(URI, true);
        host.send("SAVE_CACHE");
        host.await(() -> !host.received("SAVED").isEmpty());

        AudioCacheService.registerCacheMap("open.json", null);
        selectNewFile("elsewhere.json");
        service.selectCacheMap("open.json", false);
        service.setItemSize(OTHER, 3);
        host.await(() -> !host.received("LOADED").isEmpty());
        assertEquals("open.json", host.received("LOADED").get(0).getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI));
        assertEquals(3, service.getItem(OTHER).size);

        host.send("LOAD_CACHE");
        host.await(() -> host.received("LOADED").size() == 2);
        assertTrue(service.isCached(URI));
        assertSame(AudioCacheService.getCacheMap("open.json"), service.currentCacheMap);
    }

    @Test
    public void mergedOldFileJoinsTheCurrentMapAndIsDeleted() throws Exception {
        File old = host.app.getFileStreamPath("old.json");
        AudioCacheMap oldMap = new AudioCacheMap(10, null);
        oldMap.setFlag(URI, true);
        oldMap.save(old);
        selectNewFile("merged.json");
        service.setItemSize(OTHER, 3);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "old.json")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        host.await(() -> !host.received("LOADED").isEmpty() && !old.exists());
        assertEquals("old.json", host.received("LOADED").get(0).getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI));
        assertTrue(service.isLoaded(OTHER));
        assertSame(AudioCacheService.getCacheMap("merged.json"), service.currentCacheMap);
    }
}
