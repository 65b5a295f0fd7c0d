package did.chicapps.beckyg;

import java.io.File;

/**
 * Reads the app file FILENAME into a new map, registers it under that name and broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file.
 */
public class AudioCacheLoader extends TaskService {
    public AudioCacheLoader() {
        super("did.chicapps.beckyg.AudioCacheLoader.broadcast.", 0);
    }

    @Override
    String run(Task task) throws Exception {
        String filename = task.intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return "FILE_NOT_FOUND";
        }
        AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
        return "LOADED";
    }
}
