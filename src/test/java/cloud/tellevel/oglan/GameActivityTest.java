/*
 * Runs GameActivity under Robolectric against a local StandInServer on a real port, entering it
 * through the launcher screen as a user would. open fills in the name, taps Create or Join, starts
 * the activity the launcher fired, and waits for a four-character room code. The other seat is a
 * Launch.Player: a separate GameClient whose last state tells the tests whose turn it is and when
 * a round ends. Every check on views goes through Launch.waitFor, which runs the main looper with
 * real time until the condition holds. Each test gets a fresh server seeded 1 unless it restarts
 * one, and the deals named in comments depend on that seed.
 */
package cloud.tellevel.oglan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.model.PlayOption;
import cloud.tellevel.oglan.ui.CardView;
import cloud.tellevel.oglan.ui.HandView;
import cloud.tellevel.oglan.util.Prefs;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The game screen as the lobby opens it, against the stand-in; the other seat is a GameClient. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * A new one is started for each test and stopped after it; a test may replace it with one
     * using another seed.
     */
    private StandInServer server;
    /**
     * The launcher activity last started, kept so the intent it fired can be read.
     */
    private Activity lobby;
    /**
     * Kept so a test can drive the game screen's pause and resume.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void startServer() throws Exception {
        // A fixed seed makes the deals the tests depend on repeat on every run.
        server = Launch.server(1);
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Opens the game screen from the lobby: Create, or Join with a code. */
    private GameActivity open(String name, String joinCode) throws Exception {
        // Launch.app starts the manifest's launcher activity, which holds the name and room inputs
        // and the Create, Join and Rejoin buttons.
        lobby = Launch.app();
        ((EditText) lobby.findViewById(R.id.nameInput)).setText(name);
        if (joinCode == null) {
            lobby.findViewById(R.id.createBtn).performClick();
        } else {
            ((EditText) lobby.findViewById(R.id.roomInput)).setText(joinCode);
            lobby.findViewById(R.id.joinBtn).performClick();
        }
        // The game screen is built from the intent the launcher fired, the same intent a real
        // launch would use.
        game = Launch.started(Launch.nextStarted(lobby));
        GameActivity g = game.get();
        // A four-character lobbyCode means a state carrying the room has been bound.
        Launch.waitFor(() -> text(g, R.id.lobbyCode).length() == 4);
        return g;
    }

    /** Host app and guest client, game started. */
    private Launch.Player started(GameActivity g) throws InterruptedException {
        // The guest joins with the room the app saved in Prefs, so this also depends on the seat
        // having been stored.
        Launch.Player guest = new Launch.Player("Гость", Prefs.room(g));
        // Start appears only once the host sees two players and canStart. The test then waits
        // until the guest sees the game running and the host's status says it is the host's turn,
        // so it relies on the host moving first.
        Launch.waitFor(() -> shown(g, R.id.startBtn) == View.VISIBLE);
        g.findViewById(R.id.startBtn).performClick();
        Launch.waitFor(() -> guest.state.isPlaying() && g.getString(R.string.status_your_turn).equals(text(g, R.id.statusMain)));
        return guest;
    }

    private static CardView handCard(GameActivity g, int i) {
        return (CardView) ((HandView) g.findViewById(R.id.handView)).cardAt(i);
    }

    private static boolean appTurn(GameActivity g) {
        return g.getString(R.string.status_your_turn).equals(text(g, R.id.statusMain));
    }

    /** Both sides play their first card (capturing when they must) until the round or game ends. */
    private static void playRound(GameActivity g, Launch.Player other) throws InterruptedException {
        // Each pass waits until the round is over or one side must move. The host taps hand card 0
        // and captures whenever the capture button is shown; the guest plays its first option with
        // its first set. The guest's state decides when play has ended, and the loop then waits
        // for the host's end dialog.
        while (true) {
            Launch.waitFor(() -> !other.state.isPlaying() || appTurn(g) || other.state.isMyTurn());
            if (!other.state.isPlaying()) break;
            if (appTurn(g)) {
                handCard(g, 0).performClick();
                g.findViewById(shown(g, R.id.captureBtn) == View.VISIBLE ? R.id.captureBtn : R.id.putBtn).performClick();
                // Waiting for the turn to pass keeps the loop from playing twice in one turn.
                Launch.waitFor(() -> !appTurn(g));
            } else {
                // The old state object is kept so the wait can tell a new state by reference.
                GameState before = other.state;
                PlayOption first = before.options.get(0);
                other.client.play(first.card, first.firstSet());
                Launch.waitFor(() -> other.state != before && !other.state.isMyTurn());
            }
        }
        Launch.waitFor(() -> endDialog() != null);
    }

    /**
     * Any AlertDialog on screen counts, so the back confirmation matches too; backAsksThenLeaves
     * relies on that.
     */
    private static AlertDialog endDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * Checks that the banner goes up and down across a dropped link, that the app rejoins its own
     * seat in the same room, and that a pause and resume leaves no extra socket.
     */
    @Test
    public void reconnectsAfterADropAndRejoins() throws Exception {
        GameActivity g = open("Ира", null);
        String room = Prefs.room(g);
        assertEquals(View.GONE, shown(g, R.id.connBanner));
        // The link drops: the server side cuts the TCP connection without a closing handshake.
        for (WebSocket ws : server.getConnections()) ws.closeConnection(1006, "drop");
        Launch.waitFor(() -> shown(g, R.id.connBanner) == View.VISIBLE);
        Launch.waitFor(() -> shown(g, R.id.connBanner) == View.GONE);
        // Exactly one connection, the app's rejoin, before the guest is added.
        Launch.waitFor(() -> server.getConnections().size() == 1);
        Launch.Player guest = new Launch.Player("Гость", room);
        // Two players with seat 0 connected shows the rejoin took back the host's seat rather than
        // adding one.
        Launch.waitFor(() -> guest.state.players.size() == 2 && guest.state.players.get(0).connected);
        assertEquals(room, text(g, R.id.lobbyCode));
        // Paused and resumed: the paused socket's late close opens no second link past the 1s retry.
        game.pause().resume();
        // Two and a half seconds pass with the looper running. Afterwards only two connections may
        // remain: the app's and the guest's.
        long until = System.currentTimeMillis() + 2500;
        Launch.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, server.getConnections().size());
        assertEquals(View.GONE, shown(g, R.id.connBanner));
    }

    @Test
    public void waitingRoomShowsCodePlayersHintAndStart() throws Exception {
        GameActivity g = open("Ира", null);
        String room = Prefs.room(g);
        assertEquals(room, text(g, R.id.lobbyCode));
        assertEquals(g.getString(R.string.lobby_hint_not_ready), text(g, R.id.lobbyHint));
        assertEquals(View.GONE, shown(g, R.id.startBtn));
        g.findViewById(R.id.copyBtn).performClick();
        ClipboardManager cm = (ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(room, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(g.getString(R.string.toast_code_copied), ShadowToast.getTextOfLatestToast());

        Launch.Player guest = started(g);
        assertEquals(View.GONE, shown(g, R.id.lobbyPanel));
        assertEquals(View.VISIBLE, shown(g, R.id.tablePanel));
        assertTrue(guest.state.isPlaying());
    }

    @Test
    public void guestSeesTheWaitingHint() throws Exception {
        // Here the outside client hosts and the app joins. The app's row is marked as its own with
        // a total of 0, and, not being host, the app gets the waiting hint and no Start.
        Launch.Player host = new Launch.Player("Хозяин", null);
        GameActivity g = open("Ира", host.state.room);
        String players = text(g, R.id.lobbyPlayers);
        assertTrue(players.contains(g.getString(R.string.lobby_you, g.getString(R.string.lobby_player_score, "Ира", 0))));
        assertEquals(g.getString(R.string.lobby_hint_waiting), text(g, R.id.lobbyHint));
        assertEquals(View.GONE, shown(g, R.id.startBtn));
    }

    @Test
    public void tableShowsOpponentGroundAndCounts() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = started(g);
        assertEquals("Гость", text(g, R.id.oppName));
        assertEquals(g.getString(R.string.cd_dot_online), g.findViewById(R.id.oppDot).getContentDescription());
        assertEquals(4, ((ViewGroup) g.findViewById(R.id.groundFlow)).getChildCount());
        assertEquals(g.getString(R.string.deck_count, 40), text(g, R.id.deckText));
        assertEquals(g.getString(R.string.score_line, 0, 0, 21), text(g, R.id.scoreText));

        guest.client.close();
        Launch.waitFor(() -> g.getString(R.string.cd_dot_offline).contentEquals(g.findViewById(R.id.oppDot).getContentDescription()));
    }

    @Test
    public void captureSendsTheSelectedSetAndPutsNeedTheTurn() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = started(g);
        // Seed 1 deals the host 3♦ A♥ 6♥ 3♥ and the ground 6♦ Q♥ 10♣ 2♥: 6♥ takes 6♦.
        CardView six = handCard(g, 2);
        assertEquals("6♥", six.getCard().label());
        six.performClick();
        // The card is read again from the hand view after the tap before checking its selection.
        assertTrue(handCard(g, 2).isCardSelected());
        assertEquals(View.VISIBLE, shown(g, R.id.captureBtn));
        assertEquals(View.GONE, shown(g, R.id.putBtn));
        // Ground child 0 is 6♦, the card that 6♥ takes.
        assertTrue(((CardView) ((ViewGroup) g.findViewById(R.id.groundFlow)).getChildAt(0)).isHighlighted());
        g.findViewById(R.id.captureBtn).performClick();
        // One capture moves two cards, the played one and the taken one, to the host's pile, which
        // the guest sees as oppPile 2; the ground drops from 4 cards to 3.
        Launch.waitFor(() -> guest.state.oppPile == 2 && guest.state.isMyTurn());
        assertEquals(3, guest.state.ground.size());

        // Outside the turn the cards are dimmed and a tap selects nothing.
        Launch.waitFor(() -> handCard(g, 0).isDimmed());
        handCard(g, 0).performClick();
        assertEquals(View.GONE, shown(g, R.id.captureBtn));
        assertEquals(View.GONE, shown(g, R.id.putBtn));

        // The guest plays its first option only to hand the turn back; which move it is does not
        // matter.
        PlayOption first = guest.state.options.get(0);
        guest.client.play(first.card, first.firstSet());
        Launch.waitFor(() -> appTurn(g));
        int ground = ((ViewGroup) g.findViewById(R.id.groundFlow)).getChildCount();
        handCard(g, 1).performClick(); // A♥ takes nothing
        assertEquals(View.VISIBLE, shown(g, R.id.putBtn));
        g.findViewById(R.id.putBtn).performClick();
        // A put adds the played card to the ground, so the child count grows by exactly one.
        Launch.waitFor(() -> ((ViewGroup) g.findViewById(R.id.groundFlow)).getChildCount() == ground + 1);
    }

    @Test
    public void otherSetMovesToTheNextSetAndIsTheOneSent() throws Exception {
        // The seed 1 server is replaced by one whose deal gives a card two capture sets.
        server.stop(1000);
        // Seed 18 deals the host J♠ A♣ 9♦ Q♣ and the ground 2♥ 3♦ A♠ A♥: A♣ takes A♠ or A♥.
        server = Launch.server(18);
        GameActivity g = open("Ира", null);
        Launch.Player guest = started(g);
        ViewGroup ground = g.findViewById(R.id.groundFlow);
        handCard(g, 1).performClick();
        assertEquals(View.VISIBLE, shown(g, R.id.otherSetBtn));
        // Child 2 is A♠, the first set. Other set moves the highlight to child 3, A♥.
        assertTrue(((CardView) ground.getChildAt(2)).isHighlighted());
        g.findViewById(R.id.otherSetBtn).performClick();
        assertFalse(((CardView) ground.getChildAt(2)).isHighlighted());
        assertTrue(((CardView) ground.getChildAt(3)).isHighlighted());
        g.findViewById(R.id.captureBtn).performClick();
        Launch.waitFor(() -> guest.state.isMyTurn());
        // A♠ is still at index 2 and one card is gone, so the second set, A♥, was the one
        // captured.
        assertEquals("A♠", guest.state.ground.get(2).label());
        assertEquals(3, guest.state.ground.size());
    }

    @Test
    public void roundEndDialogThenNextRound() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = started(g);
        playRound(g, guest);
        AlertDialog d = endDialog();
        assertEquals(6, ((ViewGroup) d.findViewById(R.id.roundRows)).getChildCount());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's bind before the status line is read.
        Launch.idle();
        assertEquals(g.getString(R.string.waiting_next_round), text(g, R.id.statusMain));
        guest.client.nextRound();
        Launch.waitFor(() -> g.getString(R.string.round_number, 2).equals(text(g, R.id.roundText))
                && !g.getString(R.string.waiting_next_round).equals(text(g, R.id.statusMain)));
    }

    @Test
    public void guestRoundSummaryIsItsOwn() throws Exception {
        // With the app as guest, its summary must be told from its own side. The host's pointsYou
        // therefore appears in the opponent slot of the first row, which also matches the table's
        // round points line. The two scores differ, so swapped values would fail.
        Launch.Player host = new Launch.Player("Хозяин", null);
        GameActivity g = open("Ира", host.state.room);
        host.client.startGame();
        Launch.waitFor(() -> host.state.isPlaying());
        playRound(g, host);
        ViewGroup rows = endDialog().findViewById(R.id.roundRows);
        int[] points = {host.state.roundSummary.pointsYou, host.state.roundSummary.pointsOpponent};
        assertNotEquals(points[0], points[1]);
        assertEquals(g.getString(R.string.round_points_line, points[1], points[0]), ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals(text(g, R.id.roundPointsText), ((TextView) rows.getChildAt(0)).getText().toString());
    }

    @Test
    public void gameEndOffersPlayAgain() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = started(g);
        while (true) {
            playRound(g, guest);
            if (guest.state.isGameEnd()) break;
            endDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            guest.client.nextRound();
            Launch.waitFor(() -> guest.state.isPlaying());
        }
        AlertDialog d = endDialog();
        GameState mine = guest.state;
        // The guest's win is the app's loss and the reverse; a draw reads the same for both.
        String expected = mine.isDraw() ? g.getString(R.string.status_draw)
                : g.getString(mine.isWinner() ? R.string.status_lose : R.string.status_win);
        assertEquals(expected, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals(g.getString(R.string.waiting_next_game), text(g, R.id.statusMain));
        guest.client.nextGame();
        // After both sides ask for a new game, the totals return to 0 and round 1 is shown again.
        Launch.waitFor(() -> guest.state.isPlaying() && guest.state.players.get(0).total == 0);
        Launch.waitFor(() -> g.getString(R.string.round_number, 1).equals(text(g, R.id.roundText)));
    }

    @Test
    public void logOpensWithTheMoves() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = started(g);
        handCard(g, 1).performClick();
        g.findViewById(R.id.putBtn).performClick();
        Launch.waitFor(() -> guest.state.isMyTurn());
        assertEquals(View.GONE, shown(g, R.id.logScroll));
        g.findViewById(R.id.logToggle).performClick();
        assertEquals(View.VISIBLE, shown(g, R.id.logScroll));
        assertEquals(g.getString(R.string.log_title_open), text(g, R.id.logToggle));
        assertEquals(guest.state.log.get(0), text(g, R.id.logText));
        g.findViewById(R.id.logToggle).performClick();
        assertEquals(View.GONE, shown(g, R.id.logScroll));
    }

    @Test
    public void backAsksThenLeaves() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = new Launch.Player("Гость", Prefs.room(g));
        g.onBackPressed();
        AlertDialog d = endDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertFalse(g.isFinishing());
        g.onBackPressed();
        endDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(g.isFinishing());
        assertFalse(Prefs.hasSeat(g));
        Launch.waitFor(() -> guest.state.players.size() == 1 && !guest.event.isEmpty());
    }

    @Test
    public void errorsShowTheirTextAndARefusedRejoinReturnsToTheLobby() throws Exception {
        GameActivity g = open("Ира", null);
        Launch.Player guest = new Launch.Player("Гость", Prefs.room(g));
        Launch.waitFor(() -> shown(g, R.id.startBtn) == View.VISIBLE);
        // The guest leaves just before the host taps Start: the server refuses the start.
        guest.client.leave();
        guest.client.close();
        while (server.getConnections().size() > 1) Thread.sleep(10);
        g.findViewById(R.id.startBtn).performClick();
        String wrongPhase = g.getString(R.string.err_wrong_phase);
        Launch.waitFor(() -> wrongPhase.equals(ShadowToast.getTextOfLatestToast()));

        // Stores a seat for a room this server never created, then rejoins it from the launcher
        // screen.
        Prefs.setSeat(Launch.context(), "ZZZZ", "nobody");
        lobby = Launch.app();
        lobby.findViewById(R.id.rejoinBtn).performClick();
        GameActivity gone = Launch.<GameActivity>started(Launch.nextStarted(lobby)).get();
        Launch.waitFor(gone::isFinishing);
        assertFalse(Prefs.hasSeat(gone));
        assertEquals(gone.getString(R.string.seat_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverEventsAreShown() throws Exception {
        GameActivity g = open("Ира", null);
        new Launch.Player("Гость", Prefs.room(g));
        Launch.waitFor(() -> text(g, R.id.statusDetail).startsWith("Гость"));
        assertEquals(text(g, R.id.statusDetail), ShadowToast.getTextOfLatestToast());
    }
}
