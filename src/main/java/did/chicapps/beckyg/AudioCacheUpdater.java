package did.chicapps.beckyg;

import java.io.File;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that the item KEY is downloaded at PATH, and
 * saves that file. The map registered for the file is used, else the file, else a new map.
 */
public class AudioCacheUpdater extends TaskService {
    public AudioCacheUpdater() {
        super("did.chicapps.beckyg.AudioCacheUpdater.broadcast.", R.id.audio_update_notification);
    }

    @Override
    String run(Task task) throws Exception {
        String filename = task.intent.getStringExtra("did.chicapps.beckyg.extra.AUDIO_CACHE_FILENAME");
        String uri = task.intent.getStringExtra("did.chicapps.beckyg.extra.KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = file.exists()
                    ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        cacheMap.setPath(uri, task.intent.getStringExtra("did.chicapps.beckyg.extra.PATH"));
        cacheMap.setFlag(uri, true);
        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
        cacheMap.save(file);
        return "SAVED";
    }
}
