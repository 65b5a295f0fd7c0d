package did.chicapps.beckyg;

import java.io.FileNotFoundException;

/**
 * Writes the map registered under FILENAME to the app file of that name, then broadcasts SAVED.
 */
public class AudioCacheSaver extends TaskService {
    public AudioCacheSaver() {
        super("did.chicapps.beckyg.AudioCacheSaver.broadcast.", R.id.audio_save_notification);
    }

    @Override
    String run(Task task) throws Exception {
        String filename = task.intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            throw new FileNotFoundException("No cache registered for " + filename);
        }
        cacheMap.save(getFileStreamPath(filename));
        return "SAVED";
    }
}
