package did.chicapps.beckyg;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * A started service that does the work of each start off the main thread and reports it by local
 * broadcast, each with CATEGORY_DEFAULT and the extras the service was started with. It stops once
 * no work is left; work still running when it is destroyed is reported as CANCELLED.
 */
abstract class TaskService extends Service {
    private final String broadcastPrefix;
    private final int notificationId;
    private final Set<Task> tasks = new HashSet<>();
    private int lastStartId;

    /**
     * With a notificationId other than 0 the service runs in the foreground, as a service started
     * with startForegroundService must.
     */
    TaskService(String broadcastPrefix, int notificationId) {
        this.broadcastPrefix = broadcastPrefix;
        this.notificationId = notificationId;
    }

    /**
     * Does the work of one start, off the main thread, and returns the last part of the action that
     * reports it, such as "SAVED". A thrown exception is reported as ERROR with its message.
     */
    abstract String run(Task task) throws Exception;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        lastStartId = startId;
        Task task = new Task(intent);
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Task task : tasks) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    class Task extends AsyncTask<Void, Intent, Intent> {
        final Intent intent;

        Task(Intent intent) {
            this.intent = intent;
        }

        /**
         * Broadcasts progress while the work runs; the action of progress is the last part of the
         * broadcast's action.
         */
        void publish(Intent progress) {
            publishProgress(progress);
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Intent result = new Intent();
            try {
                result.setAction(run(this));
            }
            catch (Exception e) {
                result.setAction("ERROR");
                result.putExtra("did.chicapps.beckyg.extra.ERROR_MESSAGE",
                        e.getMessage() != null ? e.getMessage() : e.toString());
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Intent... progress) {
            broadcast(progress[0]);
        }

        @Override
        protected void onPostExecute(Intent result) {
            broadcast(result);
            tasks.remove(this);
            if (tasks.isEmpty()) {
                stopSelf(lastStartId);
            }
        }

        @Override
        protected void onCancelled() {
            tasks.remove(this);
            broadcast(new Intent("CANCELLED"));
        }

        private void broadcast(Intent extras) {
            Intent intent = new Intent(broadcastPrefix + extras.getAction());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(this.intent);
            intent.putExtras(extras);
            LocalBroadcastManager.getInstance(TaskService.this).sendBroadcast(intent);
        }
    }
}
