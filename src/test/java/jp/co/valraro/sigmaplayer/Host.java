package jp.co.valraro.sigmaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;

/**
 * The part that Android plays on a device, under Robolectric: it starts the manifest's launcher
 * activity, builds each activity and service that the app starts (Robolectric only records the
 * intents), runs the activity lifecycle of a task stack, hands results back, and gives
 * MediaPlayer the duration of the WAV file it is asked to play. While the host runs, the main
 * looper's clock moves on in 20 ms steps, so OkHttp's threads and posted delays both come through.
 */
public class Host {
    public static final int CONTENT_SERVER_PORT = Integer.getInteger("content.server.port", 18080);
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ServiceController<? extends Service>, Integer> lastStartIds = new HashMap<>();

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo(wavMillis(file), 0) : null;
        });
    }

    /**
     * Ends a test as the end of the app's process would: Robolectric makes the application anew
     * for each test in one JVM, and its onCreate sets Picasso's singleton again; purchases that
     * the test set in the billing stand-in go too, and the network is whole again.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        BillingClient.ownedPurchases.clear();
        ProxySelector.setDefault(DIRECT);
    }

    /** The way to the content server is cut: every connection goes to a port where nothing listens. */
    public static void cutServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            routeTo(socket.getLocalPort());
        }
    }

    /** Every connection the app makes goes (as to a proxy) to this port of this machine. */
    public static void routeTo(final int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    public Activity launch() {
        waitForContentServer();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the app with the given intent (a link, say), then runs until the app settles. */
    public Activity launch(Intent intent) {
        start(intent);
        return run(1500);
    }

    /** Lets the app run for about the given time, handing on what it starts; returns the top activity. */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            handOn();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Presses the device's back button on the top activity. */
    public Activity back() {
        top().onBackPressed();
        return run(300);
    }

    /** Sends the app to the background (home button), then brings it back to the foreground. */
    public Activity homeAndReturn() {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        controller.pause().stop();
        run(100);
        controller.restart().resume();
        return run(300);
    }

    private void handOn() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Robolectric records each start twice, in order: here and in one list shared by all
            // activities with its request code (-1 for a plain start). Both are taken together.
            ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
                    : shadowOf(top()).getNextStartedActivityForResult();
            int size = stack.size();
            start(intent);
            if (forResult != null && forResult.requestCode >= 0 && stack.size() > size) {
                requestCodes.put(stack.get(stack.size() - 1), forResult.requestCode);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                finish(controller);
            }
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(controller.get());
            // stopSelf(startId) stops the service only when no later start came in
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(controller))) {
                controller.destroy();
                services.values().remove(controller);
            }
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, lastStartIds.merge(controller, 1, Integer::sum));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            return; // no activity of this app takes it (a browser link, say)
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i) {
                        stack.get(stack.size() - 1).get().finish();
                        finish(stack.get(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle(); // laid out, then the shown window gets the focus
        controller.windowFocusChanged(true);
        if (below != null && !below.get().isDestroyed()) {
            below.stop();
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        int index = stack.indexOf(controller);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == stack.size() - 1;
        Activity activity = controller.get();
        stack.remove(index);
        Integer requestCode = requestCodes.remove(controller);
        if (!wasTop) {
            controller.destroy();
            return;
        }
        controller.pause();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode != null) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume().windowFocusChanged(true); // restart() starts it too
        }
        controller.stop().destroy();
    }

    private static void waitForContentServer() {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", CONTENT_SERVER_PORT)) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    /** As if the title had been downloaded long before the server's zip changed (or after the others). */
    static void setTimestamp(Context context, int productId, String timestamp) {
        try (SQLiteDatabase db = new LocalDatabaseHelper(context).getWritableDatabase()) {
            db.execSQL("UPDATE my_library SET timestamp = ? WHERE product_id = ?",
                    new Object[]{timestamp, productId});
        }
    }

    /** The length of a PCM WAV file in milliseconds, from its header. */
    static int wavMillis(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            int byteRate = Integer.reverseBytes(in.readInt());
            return byteRate <= 0 ? 1000 : (int) ((file.length() - 44) * 1000 / byteRate);
        } catch (Exception e) {
            return 1000;
        }
    }
}
