/*
 * Wraps the process-wide Mobile core in an Android service. onCreate sets the core up in the app's
 * files and cache directories, onStartCommand starts it with the intent's config and event JSON,
 * and onDestroy stops it only if a start succeeded. Status changes and failures all pass through
 * writeLog and then broadcast, so a client always gets the log line before the matching status or
 * alert callback. The log list, broadcasts and callback registration share the service instance's
 * monitor.
 */
package app.calrenix.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.calrenix.core.libbox.PlatformInterface;
import app.calrenix.core.mobile.Mobile;
import app.calrenix.core.mobile.SetupOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android service that runs the native core: set up on create, started by a start command
 * and stopped on destroy. Bound clients read the status and get the log, status changes and
 * alerts through their callbacks.
 */
public class CoreService extends Service implements PlatformInterface {
    /**
     * A missing extra reaches Mobile.start as null; MobileTest expects a null config to fail with
     * "start: the config is empty".
     */
    public static final String EXTRA_CONFIG_CONTENT = "app.calrenix.vpn.CONFIG_CONTENT";
    public static final String EXTRA_EVENT_JSON = "app.calrenix.vpn.EVENT_JSON";

    /**
     * Stopped is 0, as IService.Default gives.
     */
    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_STARTED = 1;

    /**
     * The type is passed to onServiceAlert and is also written into the log as "alert <type>:
     * <message>".
     */
    public static final int ALERT_SETUP_FAILED = 0;
    public static final int ALERT_START_FAILED = 1;
    public static final int ALERT_STOP_FAILED = 2;

    private final RemoteCallbackList<IServiceCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Kept for the service's whole lifetime so that each newly registered client can be sent every
     * line so far. It is only touched under the instance monitor.
     */
    private final List<String> logs = new ArrayList<>();
    /**
     * volatile so that getStatus, which takes no lock, sees the latest value written by setStatus.
     */
    private volatile int status = STATUS_STOPPED;

    private final IService.Stub binder = new IService.Stub() {
        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public void registerCallback(IServiceCallback callback) throws RemoteException {
            // Under the lock that writeLog holds, so no line is missed or sent twice.
            synchronized (CoreService.this) {
                callbacks.register(callback);
                // A copy, so that lines added later do not change the list an in-process client
                // already holds.
                callback.onServiceResetLogs(new ArrayList<>(logs));
            }
        }

        @Override
        public void unregisterCallback(IServiceCallback callback) {
            callbacks.unregister(callback);
        }
    };

    @Override
    public void onCreate() {
        String filesDir = getFilesDir().getPath();
        SetupOptions options = new SetupOptions();
        options.setBasePath(filesDir);
        options.setWorkingDir(filesDir);
        options.setTempDir(getCacheDir().getPath());
        options.setDebug(BuildConfig.DEBUG);
        try {
            Mobile.setup(options, this);
        } catch (Exception e) {
            alert(ALERT_SETUP_FAILED, e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A second start while the core is running fails, which gives alert 1 and leaves the
            // status at started.
            Mobile.start(intent.getStringExtra(EXTRA_CONFIG_CONTENT),
                    intent.getStringExtra(EXTRA_EVENT_JSON));
            setStatus(STATUS_STARTED);
        } catch (Exception e) {
            alert(ALERT_START_FAILED, e.getMessage());
        }
        // If the process is killed, the system does not recreate the service until another
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Only a started core is stopped, so a failed start leads to no stop alert. The status is
        // set to stopped even when stop throws.
        if (status == STATUS_STARTED) {
            try {
                Mobile.stop();
            } catch (Exception e) {
                alert(ALERT_STOP_FAILED, e.getMessage());
            }
            setStatus(STATUS_STOPPED);
        }
        // After kill no callback is called again, so nothing written after this reaches clients.
        callbacks.kill();
    }

    private void setStatus(int status) {
        this.status = status;
        writeLog("status: " + (status == STATUS_STARTED ? "started" : "stopped"));
        // Uses the parameter, which shadows the field, so the value sent is the one just set.
        broadcast(callback -> callback.onServiceStatusChanged(status));
    }

    private void alert(int type, String message) {
        writeLog("alert " + type + ": " + message);
        broadcast(callback -> callback.onServiceAlert(type, message));
    }

    /**
     * Appending and broadcasting happen under one lock with registerCallback. A client registered
     * before the append gets the line through onServiceWriteLog; one registered after gets it in
     * its reset list.
     */
    private synchronized void writeLog(String message) {
        logs.add(message);
        broadcast(callback -> callback.onServiceWriteLog(message));
    }

    /**
     * Needed because broadcast's lambdas throw the checked RemoteException, which
     * java.util.function types do not allow.
     */
    private interface Call {
        void to(IServiceCallback callback) throws RemoteException;
    }

    /**
     * The lock keeps broadcasts from different threads apart, since RemoteCallbackList allows only
     * one broadcast at a time.
     */
    private synchronized void broadcast(Call call) {
        int count = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                try {
                    call.to(callbacks.getBroadcastItem(i));
                } catch (RemoteException e) {
                    // The client has died; the list drops it by itself.
                }
            }
        } finally {
            // Done in finally so that a runtime exception from a callback cannot leave the list
            // mid-broadcast, which would make the next beginBroadcast throw.
            callbacks.finishBroadcast();
        }
    }
}
