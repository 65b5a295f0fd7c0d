package did.chicapps.beckyg;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; the result is true when none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onResult(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File f = new File(path);
            if (!f.delete() && f.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
