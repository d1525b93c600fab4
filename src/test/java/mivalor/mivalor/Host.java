package mivalor.mivalor;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import butterknife.internal.DebouncingOnClickListener;

import mivalor.mivalor.activities.CoreActivity;
import mivalor.mivalor.api.ConnectionCallback;
import mivalor.mivalor.api.ConnectionPool;
import mivalor.mivalor.api.RequestUtil;
import mivalor.mivalor.playertest.PlayerService;
import standin.server.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the system does around the app under Robolectric: runs the services the app starts, and
 * lets the main looper work while the app talks to the stand-in server.
 */
public final class Host {

    private static StandInServer sServer;
    private static final Map<Class<?>, Service> sServices = new HashMap<>();
    private static final AtomicInteger sAccounts = new AtomicInteger();
    public static final String PASSWORD = "secret1";

    private Host() {
    }

    /** The stand-in API server on the port that mivalor.api.root names, started once. */
    public static synchronized StandInServer server() {
        if (sServer == null) {
            sServer = StandInServer.start(Integer.getInteger("standin.port", 0));
        }
        return sServer;
    }

    /** Creates each service the app has started (once) and hands it every start intent. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = sServices.get(cls);
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                    service = controller.get();
                    sServices.put(cls, service);
                }
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A new process for each test: the previous test's player service and image loader (statics)
     * are let go, its services forgotten, and ButterKnife's click debounce turned back on in case the previous
     * test ended before the looper re-enabled it. Its requests still running (ConnectionPool's
     * threads are static too) are let finish, and what they posted to the main looper is dropped,
     * as nothing of a process that is gone reaches the next one; so are the content providers
     * that its threads had Robolectric make between the tests, with no application to attach them to.
     */
    public static void reset() {
        PlayerService player = PlayerService.getSharedService();
        if (player != null) {
            player.onDestroy();
            player.release();
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        sServices.clear();
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
            Field pool = ConnectionPool.class.getDeclaredField("pool");
            pool.setAccessible(true);
            ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(ConnectionPool.get());
            long end = System.currentTimeMillis() + 5000;
            while ((requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        ShadowContentResolver.reset();
    }

    /** Runs services and the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                runServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Registers a new account through the app's RequestUtil (which leaves the app signed in with
     * its cookie), makes it pro on the stand-in when asked, and returns its email.
     */
    public static String register(boolean pro) {
        final String email = "user" + sAccounts.incrementAndGet() + "@example.com";
        String result = answer(cb -> RequestUtil.Users.withTag("test").register("Ann", "Lee", email, PASSWORD, cb));
        if (!"ok".equals(result)) {
            throw new AssertionError(result);
        }
        server().account(email).isPro = pro;
        return email;
    }

    /**
     * Makes one RequestUtil call (request is handed the callback) and waits for its answer: "ok" on
     * success, otherwise the error text.
     */
    public static String answer(Consumer<ConnectionCallback<JsonObject>> request) {
        Outcome<JsonObject> outcome = objectOutcome(request);
        return outcome.error == null ? "ok" : outcome.error;
    }

    /** Makes one RequestUtil call and returns the object it answers; fails with the error text. */
    public static JsonObject object(Consumer<ConnectionCallback<JsonObject>> request) {
        return objectOutcome(request).value();
    }

    /** Makes one RequestUtil call and returns the array it answers; fails with the error text. */
    public static JsonArray list(Consumer<ConnectionCallback<JsonArray>> request) {
        final Outcome<JsonArray> outcome = new Outcome<>();
        // BaseConnection reads the type argument of the callback's class: an anonymous class with
        // the concrete type, never a lambda or a generic callback.
        request.accept(new ConnectionCallback<JsonArray>() {
            @Override
            public void success(JsonArray array) {
                outcome.succeed(array);
            }

            @Override
            public void error(String error) {
                outcome.fail(error);
            }
        });
        return outcome.await().value();
    }

    private static Outcome<JsonObject> objectOutcome(Consumer<ConnectionCallback<JsonObject>> request) {
        final Outcome<JsonObject> outcome = new Outcome<>();
        // As in list(): the concrete type argument, for BaseConnection's reflection.
        request.accept(new ConnectionCallback<JsonObject>() {
            @Override
            public void success(JsonObject object) {
                outcome.succeed(object);
            }

            @Override
            public void error(String error) {
                outcome.fail(error);
            }
        });
        return outcome.await();
    }

    /** What a callback was told, set on the request's pool thread. */
    private static final class Outcome<T> {
        private volatile boolean done;
        private volatile T value;
        private volatile String error;

        void succeed(T answer) {
            value = answer;
            done = true;
        }

        void fail(String message) {
            error = String.valueOf(message);
            done = true;
        }

        Outcome<T> await() {
            waitFor("the answer to a RequestUtil call", () -> done);
            return this;
        }

        T value() {
            if (error != null) {
                throw new AssertionError(error);
            }
            return value;
        }
    }

    /** Starts the app from its launcher intent, as the system does. */
    public static CoreActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("mivalor.mivalor");
        CoreActivity activity = (CoreActivity) Robolectric.buildActivity(CoreActivity.class, launch).setup().get();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A new account, signed in; the app started and holding the account's user. */
    public static CoreActivity launchSignedIn(boolean pro) {
        String email = register(pro);
        CoreActivity activity = launch();
        waitFor("the stored user", () -> App.getPrefs().getUser() != null
                && email.equals(App.getPrefs().getUser().email));
        return activity;
    }

    /** A finger dragged right across most of a row (the row's content view), as a swipe is done. */
    public static void swipeRight(RecyclerView list, View row) {
        View item = (View) row.getParent();
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 25, y, 0));
            frames(list, 20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 260, y, 0));
        frames(list, 2000);
    }

    /**
     * Lets the given time pass while the view is drawn each frame, as the screen draws it: a swipe
     * moves a row in its drawing, and a sliding panel moves on in it.
     */
    public static void frames(View view, int millis) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.draw(new Canvas(screen));
        }
    }
}
