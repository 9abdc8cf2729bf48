/*
 * Stand-in for an Android device: Robolectric is the app's host on this machine. This class does
 * the host's part and no more: it starts the manifest's launcher activity as the launcher does,
 * starts and finishes the activities that the app asks for, reads typed commands (tap ID-or-TEXT,
 * type ID TEXT, back, wait SECONDS) and prints what the screen shows after each.
 * Start: mvn -q test-compile exec:exec@app (README). `mvn test` does not run it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.tellevel.oglan.model.Card;
import cloud.tellevel.oglan.ui.CardView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Object lastToast;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        settle(300);
        print();
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            switch (words[0]) {
                case "tap": tap(line.trim().substring(3).trim()); break;
                case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
                case "back": back(); break;
                case "wait": settle(Math.round(Double.parseDouble(words[1]) * 1000)); break;
                case "": break;
                default: System.out.println("? tap ID-or-TEXT | type ID TEXT | back | wait SECONDS");
            }
            settle(300);
            if (!stack.isEmpty()) print();
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // This always stops the old activity before the new one is created. Android instead pauses
        // the old one, creates, starts and resumes the new one, and only then stops the old one.
        // This host also pushes a new instance whatever the intent's flags or launch mode ask for.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper for that much real time, then follows the activities the app started or finished. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Only the top activity's started intents and finishing are followed here. On Android,
            // an activity lower in the stack can also finish or start another.
            Activity top = stack.peek().get();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) start(next);
            if (top.isFinishing()) {
                // Here the finished activity is destroyed before the one below it comes back.
                // Android restarts and resumes the activity below first, then stops and destroys
                // the finished one.
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) return;
                // The activity below gets no onActivityResult call here. A result set with
                // setResult is dropped, whereas Android delivers it to an activity that was
                // started for a result.
                stack.peek().restart().resume();
            }
        } while (System.currentTimeMillis() < end);
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    private void tap(String what) {
        View v = find(root(), what);
        if (v == null) System.out.println("no such view: " + what);
        else v.performClick();
    }

    private void type(String id, String text) {
        View v = find(root(), id);
        if (v instanceof TextView) ((TextView) v).setText(text);
        else System.out.println("no such field: " + id);
    }

    private void back() {
        Dialog d = dialog();
        if (d != null) d.onBackPressed();
        else stack.peek().get().onBackPressed();
    }

    /** A visible view by its id name, its text, or its card (as "7h" or "7♥"). */
    private View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (what.equals(idName(v))) return v;
        if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof CardView && ((CardView) v).getCard() != null) {
            Card c = ((CardView) v).getCard();
            if (what.equalsIgnoreCase(c.rank + c.suit) || what.equals(c.label())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void print() {
        System.out.println("== " + stack.peek().get().getClass().getSimpleName() + " ==");
        print(stack.peek().get().getWindow().getDecorView(), "");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("-- dialog --");
            print(d.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.flush();
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String shown = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            shown = "\"" + t.getText() + "\"" + (t.getError() != null ? " (error: " + t.getError() + ")" : "");
        } else if (v instanceof CardView && ((CardView) v).getCard() != null) {
            CardView c = (CardView) v;
            shown = "[" + c.getCard().label() + "]" + (c.isCardSelected() ? " selected" : "")
                    + (c.isHighlighted() ? " highlighted" : "") + (c.isDimmed() ? " dimmed" : "")
                    + (c.getBadgeCount() > 0 ? " badge " + c.getBadgeCount() : "");
        } else if (!id.isEmpty() && v.getContentDescription() != null) {
            shown = "(" + v.getContentDescription() + ")";
        }
        // The app's own ids (0x7f......) always show; the framework's only with something to show.
        boolean own = v.getId() >>> 24 == 0x7f;
        if (own || !shown.isEmpty() && !shown.equals("\"\"")) {
            System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + shown);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), own ? indent + "  " : indent);
        }
    }
}
