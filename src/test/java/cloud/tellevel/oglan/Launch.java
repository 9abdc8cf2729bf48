package cloud.tellevel.oglan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.net.GameClient;
import cloud.tellevel.oglan.util.Prefs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Test helper: starts activities as Android does, and waits for network callbacks. */
final class Launch {
    private Launch() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server on a free port of this machine, with a known shuffle, set in the app's settings. */
    static StandInServer server(long seed) throws InterruptedException {
        StandInServer server = new StandInServer(0, seed);
        server.start();
        Prefs.setServerUrl(context(), server.url());
        return server;
    }

    /** A player outside the app, on a second GameClient, and what it last heard. */
    static final class Player implements GameClient.Listener {
        final GameClient client = new GameClient(Prefs.serverUrl(context()), this, false);
        GameState state;
        String event = "";

        /** Creates a room (joinRoom null) or joins one, and waits for the first state. */
        Player(String name, String joinRoom) throws InterruptedException {
            client.start();
            if (joinRoom == null) client.createRoom(name);
            else client.joinRoom(joinRoom, name);
            waitFor(() -> state != null);
        }

        @Override public void onState(GameState s) { state = s; }

        @Override public void onServerEvent(String kind, String text) { event = text; }
    }

    /** The next activity that this one started, once it has started one. */
    static Intent nextStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    static Activity app() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return started(intent).get();
    }

    /** The activity that an intent names, created and resumed, under its controller. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> started(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs what the main looper holds now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds, or fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
