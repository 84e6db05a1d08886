package com.cyrodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrodex.broadcast.NetworkChangeReceiver;
import com.cyrodex.data.SqlDatabaseHelper;
import com.cyrodex.service.PlaybackService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.CourseSite;

/**
 * The device's part that Robolectric does not play, for the tests and the start example: storage
 * and network, started and bound services, the DownloadManager, media files and waiting for
 * background work. No app logic: it only does what Android would. Its two shadows are named in
 * robolectric.properties.
 */
public class Host {

    /** Every audio file plays for this long. */
    public static final int DURATION_MS = 60_000;

    /** The course site's own data. */
    public static final File SITE_DATA = new File("stubs/data");
    /**
     * The folder being served, or null when the site is stopped. start() compares it with
     * SITE_DATA to decide whether the site must be started again.
     */
    private static HttpServer _site;
    private static File _siteData;
    /**
     * One live controller per service class, as a device runs at most one instance of each
     * service. An entry is removed when its service is destroyed.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> _services = new HashMap<>();
    /**
     * Clients currently bound to PlaybackService. While this set is not empty, a stopSelf does not
     * destroy that service.
     */
    private static final Set<ServiceConnection> _playbackConnections = new HashSet<>();
    /**
     * One counter shared by all services. Start ids only need to grow, so they are never reset.
     */
    private static int _startId;
    /**
     * The latest start id each service class was given. stopSelf(startId) is compared against it.
     */
    private static final Map<Class<?>, Integer> _lastStartIds = new HashMap<>();

    /**
     * A new process on a device with mounted storage and wifi, the course site running: the app's
     * own singletons start empty, as they would after a restart.
     */
    public static Application start() {
        // Close the previous test's database before dropping the singleton, so the next use opens
        // a fresh one.
        SqlDatabaseHelper database = ReflectionHelpers.getStaticField(SqlDatabaseHelper.class, "_instance");
        if (database != null) database.close();
        ReflectionHelpers.setStaticField(SqlDatabaseHelper.class, "_instance", null);
        // Otherwise receivers registered by the previous test's app would still hear local
        // broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        _services.clear();
        _lastStartIds.clear();
        _playbackConnections.clear();
        DownloadManagerShadow.reset();
        // With no bound instance remembered, the first bind in this process calls onBind rather
        // than onRebind.
        ContextShadow._bound = null;
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not call onServiceDisconnected on the client.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Every data source reports DURATION_MS and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // a call that the player's state doesn't allow ends in an error, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // An unchanged site stays up across tests. It is restarted only after a test served
        // another folder or stopped it.
        if (!SITE_DATA.equals(_siteData)) serveSite(SITE_DATA);
        return app;
    }

    /** Serves the course site from this folder (a changed copy of stubs/data, say); null stops it. */
    public static void serveSite(File data) {
        // Stops at once, without waiting for open exchanges.
        if (_site != null) _site.stop(0);
        _site = null;
        _siteData = data;
        try {
            if (data != null) _site = CourseSite.start(data, CourseSite.PORT);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A copy of the course site's data, to change and serve. */
    public static Path copyOfSiteData() throws IOException {
        Path copy = Files.createTempDirectory("site");
        // Files.walk visits each directory before its contents, so every folder exists before its
        // files are copied in. The root maps onto copy itself, which already exists, hence
        // REPLACE_EXISTING.
        for (Path from : (Iterable<Path>) Files.walk(SITE_DATA.toPath())::iterator)
            Files.copy(from, copy.resolve(SITE_DATA.toPath().relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /** The active network: a ConnectivityManager type, or -1 for none. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network, which the app sees as being offline.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The network changes to this type: a device sends the connectivity broadcast to the app's
     * manifest receiver only while the app has it enabled.
     */
    public static void networkChanged(int type) {
        setNetwork(type);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, NetworkChangeReceiver.class);
        // A component still in its default state is not ENABLED here, so the receiver runs only
        // after the app has explicitly enabled it.
        if (app.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs whatever the receiver started before the test looks at the result.
        settle();
    }

    /** Runs everything due until the app is idle: looper messages, services, downloads, background tasks. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Only three quiet rounds in a row end the loop. Any busy round sets the count back to
        // zero.
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            // Services run after the main looper, so the starts that its messages posted are
            // picked up in the same round.
            boolean busy = runStartedServices();
            busy |= DownloadManagerShadow.runDownloads();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // a looper that a test paused is left alone until it unpauses it
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isPaused() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            busy |= waitFor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The support library's loaders run their background work on this second pool, which
            // is separate from AsyncTask's.
            busy |= waitFor(ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR"));
            // Destroying a service can post more work, so it counts as a busy round.
            busy |= destroyStoppedServices();
            quiet = busy || !main.isIdle() ? 0 : quiet + 1;
            if (quiet > 0) sleep(10); // a task just handed to a pool thread shows neither queued nor active
        }
    }

    /** Lets this much time pass, settling as it goes. */
    public static void pass(int milliseconds) {
        // Time advances in steps of at most one second, settling after each step. For example,
        // 2500 ms runs as 1000, 1000 and then 500.
        for (int done = 0; done < milliseconds; done += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(1000, milliseconds - done)));
            settle();
        }
    }

    /**
     * Polls until the pool has no active and no queued task. Returns true if it had to wait at
     * all. The cast fails for an executor that is not a ThreadPoolExecutor.
     */
    private static boolean waitFor(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        boolean waited = false;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            waited = true;
            sleep(5);
        }
        return waited;
    }

    private static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The live instance of a started or bound service, if one is running. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Null if the service was never started or bound, or has since been destroyed.
        ServiceController<? extends Service> controller = _services.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Reuses the running instance, and calls onCreate only for the first start or bind, as a
     * device does. The intent must name its component explicitly.
     */
    private static ServiceController<? extends Service> live(Intent intent) {
        Class<? extends Service> serviceClass = ReflectionHelpers.loadClass(Host.class.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = _services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            _services.put(serviceClass, controller);
        }
        return controller;
    }

    private static boolean runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean ran = false;
        // Drains every pending start, including starts queued by the services run inside this
        // loop.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ran = true) {
            ServiceController<? extends Service> controller = live(intent);
            // An IntentService handles the intent here, on the test thread, and is then destroyed.
            // Each intent therefore gets its own create, handle and destroy.
            if (controller.get() instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                controller.destroy();
                // controller.get() still returns the destroyed instance, so its class is the key
                // to remove.
                _services.remove(controller.get().getClass());
            } else {
                // Gives each start a new id, so the service can tell it apart from earlier starts.
                controller.withIntent(intent).startCommand(0, ++_startId);
                _lastStartIds.put(controller.get().getClass(), _startId);
            }
        }
        return ran;
    }

    private static boolean destroyStoppedServices() {
        for (ServiceController<? extends Service> controller : new ArrayList<>(_services.values())) {
            // A bound PlaybackService outlives its stopSelf, as it does on a device.
            boolean bound = controller.get() instanceof PlaybackService && !_playbackConnections.isEmpty();
            ShadowService shadow = shadowOf(controller.get());
            // An id of 0 is never reset here, so that stop always stands.
            if (shadow.getStopSelfId() != 0 && shadow.getStopSelfId() != _lastStartIds.getOrDefault(controller.get().getClass(), 0)) {
                // stopSelf(startId) stops nothing once a later start has come in
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            }
            if (shadow.isStoppedBySelf() && !bound) {
                _services.remove(controller.get().getClass());
                controller.destroy();
                // Destroys one service per call. Returning true makes settle go round again before
                // the next.
                return true;
            }
        }
        return false;
    }

    /**
     * Binding PlaybackService hands the connection the binder that its live instance gave on its
     * first bind; a bind after all clients left is a rebind, as on a device.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {
        /**
         * The PlaybackService instance whose binder is cached. A new instance, created after the
         * old one was destroyed, gets a fresh onBind.
         */
        private static Service _bound;
        private static IBinder _binder;

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName component = intent.getComponent();
            // Only PlaybackService is handled here. Binds to other services get Robolectric's
            // default handling.
            if (component != null && component.getClassName().equals(PlaybackService.class.getName())) {
                Service service = live(intent).get();
                if (service != _bound) {
                    _bound = service;
                    _binder = service.onBind(intent);
                } else if (_playbackConnections.isEmpty()) {
                    // The same instance bound again after its last client left receives onRebind,
                    // not onBind.
                    service.onRebind(intent);
                }
                _playbackConnections.add(connection);
                // The binder is registered before super.bindService so that the connection is
                // handed this binder.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, _binder);
            }
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            // onUnbind is called only when the last client leaves, and only while the bound
            // instance is still the live one.
            if (_playbackConnections.remove(connection) && _playbackConnections.isEmpty() && _bound == service(PlaybackService.class)) {
                _bound.onUnbind(new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class));
            }
        }
    }

    /**
     * The DownloadManager: an enqueued request GETs its uri when the host settles, writes the bytes
     * to its destination and ends successful, or failed with the HTTP status as its reason; then
     * ACTION_DOWNLOAD_COMPLETE is sent with its id.
     */
    @Implements(DownloadManager.class)
    public static class DownloadManagerShadow {
        /**
         * Insertion order is enqueue order. runDownloads therefore takes the oldest pending
         * download first, and query lists rows in that order.
         */
        private static final Map<Long, Download> _downloads = new LinkedHashMap<>();
        /**
         * Not cleared by reset, so ids keep growing across tests and are never reused.
         */
        private static long _lastId;
        private static boolean _held;
        /**
         * 0 means no failure is pending.
         */
        private static long _failNextWithReason;
        private static boolean _disabled;
        private static final List<Uri> _fetched = new ArrayList<>();

        private static class Download {
            final long id;
            final Uri uri;
            final Uri destination;
            int status = DownloadManager.STATUS_PENDING;
            long reason;

            Download(long id, Uri uri, Uri destination) {
                this.id = id;
                this.uri = uri;
                this.destination = destination;
            }
        }

        static synchronized void reset() {
            _downloads.clear();
            _fetched.clear();
            _held = false;
            _failNextWithReason = 0;
            _disabled = false;
        }

        /** While disabled, as when the user turns the Download Manager off, enqueue throws as a device's does. */
        public static synchronized void disable(boolean disabled) {
            _disabled = disabled;
        }

        /** While held, requests wait in the queue as they would for a slow network. */
        public static synchronized void hold(boolean held) {
            _held = held;
        }

        /** The next download fails with this reason, as a device's DownloadManager reports one. */
        public static synchronized void failNextWithReason(long reason) {
            _failNextWithReason = reason;
        }

        /** The uris fetched so far, in order. */
        public static synchronized List<Uri> fetched() {
            return new ArrayList<>(_fetched);
        }

        /** The ids the DownloadManager still holds. */
        public static synchronized Set<Long> ids() {
            return new HashSet<>(_downloads.keySet());
        }

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            synchronized (DownloadManagerShadow.class) {
                // Throws the same exception a device's DownloadManager throws when the Download
                // Manager is turned off.
                if (_disabled) throw new IllegalArgumentException("Unknown URL content://downloads/my_downloads");
                // ++_lastId is evaluated before the second argument reads _lastId, so the key and
                // the Download's id match.
                _downloads.put(++_lastId, new Download(_lastId, shadow.getUri(), shadow.getDestination()));
                return _lastId;
            }
        }

        @Implementation
        protected int remove(long... ids) {
            int removed = 0;
            synchronized (DownloadManagerShadow.class) {
                // Unknown ids count nothing, so the result is the number of downloads actually
                // removed.
                for (long id : ids) removed += _downloads.remove(id) == null ? 0 : 1;
            }
            return removed;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_LOCAL_URI});
            synchronized (DownloadManagerShadow.class) {
                for (Download d : _downloads.values()) {
                    // A query without ids matches every download. The byte columns are always 0.
                    boolean wanted = ids == null;
                    for (long id : ids == null ? new long[0] : ids) wanted |= d.id == id;
                    if (wanted) cursor.addRow(new Object[] {d.id, d.status, d.reason, 0, 0, d.destination.toString()});
                }
            }
            return cursor;
        }

        /** Runs the next waiting download, if there is one. */
        static boolean runDownloads() {
            Download next = null;
            long reason;
            synchronized (DownloadManagerShadow.class) {
                for (Download d : _downloads.values()) {
                    // While held, nothing runs and every download stays pending.
                    if (next == null && !_held && d.status == DownloadManager.STATUS_PENDING) next = d;
                }
                if (next == null) return false;
                // RUNNING is set under the lock and the HTTP work runs outside it, so query and
                // remove never wait on the network.
                next.status = DownloadManager.STATUS_RUNNING;
                // A forced failure is used up by this one download.
                reason = _failNextWithReason;
                _failNextWithReason = 0;
                _fetched.add(next.uri);
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(next.uri.toString()).openConnection();
                // A forced reason skips the request's status. Any status other than 200, such as
                // 404, becomes the failure reason.
                if (reason == 0 && connection.getResponseCode() != 200) reason = connection.getResponseCode();
                if (reason == 0) {
                    // The destination is written only on success.
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(next.destination.getPath())) {
                        in.transferTo(out);
                    }
                }
            } catch (Exception ex) {
                // A connection that fails, for example to a stopped site, ends as ERROR_UNKNOWN.
                reason = DownloadManager.ERROR_UNKNOWN;
            }
            synchronized (DownloadManagerShadow.class) {
                // A download removed while it ran is no longer in the map, but its completion
                // broadcast is still sent.
                next.status = reason == 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
                next.reason = reason;
            }
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, next.id));
            return true;
        }
    }
}
