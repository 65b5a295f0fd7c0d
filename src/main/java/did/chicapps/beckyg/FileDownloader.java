package did.chicapps.beckyg;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH. Broadcasts DOWNLOADING, PROGRESS with PROGRESS_BYTES
 * and TOTAL_BYTES (0 when unknown), then DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED. The
 * body is written to a ".part" file first, so a failed download leaves nothing at TO_PATH.
 */
public class FileDownloader extends TaskService {
    public FileDownloader() {
        super("did.chicapps.beckyg.FileDownloader.broadcast.", 0);
    }

    @Override
    String run(Task task) throws IOException {
        Intent intent = task.intent;
        task.publish(new Intent("DOWNLOADING"));
        File file = new File(intent.getStringExtra("did.chicapps.beckyg.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra("did.chicapps.beckyg.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptableTypes = intent.getStringArrayListExtra("did.chicapps.beckyg.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; !task.isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = new Intent("PROGRESS");
                    progress.putExtra("did.chicapps.beckyg.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("did.chicapps.beckyg.extra.TOTAL_BYTES", totalBytes);
                    task.publish(progress);
                }
            }
            if (task.isCancelled()) {
                return "CANCELLED";
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            return "DOWNLOADED";
        }
        finally {
            connection.disconnect();
            part.delete();
        }
    }
}
