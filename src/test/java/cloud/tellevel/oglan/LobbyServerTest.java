package cloud.tellevel.oglan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import cloud.tellevel.oglan.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LobbyServerTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Launch.server(1);
    }

    @After
    public void stopServer() throws Exception {
        // Java-WebSocket's stop with a timeout waits up to 1000 ms for open connections to close
        // before the server shuts down.
        server.stop(1000);
    }

    private static void join(Activity a, String code) {
        ((EditText) a.findViewById(R.id.roomInput)).setText(code);
        a.findViewById(R.id.joinBtn).performClick();
    }

    @Test
    public void createStoresTheSeatAndOpensTheGame() throws Exception {
        Activity a = Launch.app();
        a.findViewById(R.id.createBtn).performClick();
        assertEquals(GameActivity.class.getName(), Launch.nextStarted(a).getComponent().getClassName());
        assertTrue(Prefs.hasSeat(a));
        // The saved room is the code the server made for this seat, and that code has four
        // characters.
        assertEquals(4, Prefs.room(a).length());
    }

    @Test
    public void joinRefusesABadCodeAndJoinsAGoodOne() throws Exception {
        String room = new Launch.Player("Хозяин", null).state.room;
        Activity a = Launch.app();
        join(a, "AB");
        // A two-letter code is refused in the field itself with the room-code error.
        assertEquals(a.getString(R.string.error_room_code), ((EditText) a.findViewById(R.id.roomInput)).getError().toString());
        Launch.idle();
        // Only the host player's connection is open, so the bad code was refused on the screen and
        // never reached the server.
        assertTrue(server.getConnections().size() == 1);

        join(a, room);
        assertEquals(GameActivity.class.getName(), Launch.nextStarted(a).getComponent().getClassName());
        assertEquals(room, Prefs.room(a));
    }

    @Test
    public void refusalsShowTheirText() throws Exception {
        Launch.Player host = new Launch.Player("Хозяин", null);
        String room = host.state.room;
        // A second player takes the free seat, so the room is full when the screen tries to join.
        new Launch.Player("Гость", room);
        Activity a = Launch.app();
        TextView status = a.findViewById(R.id.statusMain);

        join(a, room);
        String full = a.getString(R.string.err_room_full);
        Launch.waitFor(() -> full.contentEquals(status.getText()));
        assertEquals(full, ShadowToast.getTextOfLatestToast());

        // After the host starts the game, the same join gets the game-started refusal instead of
        // room-full.
        host.client.startGame();
        join(a, room);
        String started = a.getString(R.string.err_game_started);
        Launch.waitFor(() -> started.contentEquals(status.getText()));

        // Choosing between two codes keeps this one different from the real room, so it names a
        // room the server does not hold.
        join(a, room.equals("ZZZZ") ? "YYYY" : "ZZZZ");
        String noRoom = a.getString(R.string.err_no_room);
        Launch.waitFor(() -> noRoom.contentEquals(status.getText()));
        assertEquals(noRoom, ShadowToast.getTextOfLatestToast());
        // None of the three refused joins opened the game screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
