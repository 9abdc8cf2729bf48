/*
 * Runs the game screen from server state. onCreate wires the views and buttons and builds a
 * GameClient whose inner ClientListener receives connection changes, seat data, states, errors and
 * events. Each new GameState goes through onNewState, which drops a stale card selection, stores
 * the state and calls bind. bind redraws either the waiting room (bindLobby) or the table and hand
 * (bindTable). The selected hand index and capture-set index are shared by the tap handlers, bind
 * and playSelected. A round or game end opens one end dialog, whose buttons ask the server for the
 * next round or game and leave a waiting text until a non-end state arrives.
 */
package cloud.tellevel.oglan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cloud.tellevel.oglan.model.Card;
import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.model.PlayerInfo;
import cloud.tellevel.oglan.net.GameClient;
import cloud.tellevel.oglan.ui.CardView;
import cloud.tellevel.oglan.ui.FlowLayout;
import cloud.tellevel.oglan.ui.HandView;
import cloud.tellevel.oglan.ui.ScoreText;
import cloud.tellevel.oglan.ui.StatusText;
import cloud.tellevel.oglan.ui.UiState;
import cloud.tellevel.oglan.util.Prefs;
import cloud.tellevel.oglan.util.ServerError;
import cloud.tellevel.oglan.util.Ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

/** Game screen for the stored seat: waiting room, table, hand and moves, round and game end. */
public class GameActivity extends AppCompatActivity {

  /**
   * Limit passed to GameState.headLog when filling the log text on each bind.
   */
  private static final int LOG_LINES = 50;

  /**
   * View references are looked up once in onCreate; bind and its helpers rewrite them from the
   * stored state on every redraw.
   */
  private View connBanner;
  private TextView statusMain;
  private TextView statusDetail;
  private TextView roomSmall;
  private TextView scoreText;
  private TextView roundText;
  private TextView roundPointsText;
  private TextView deckText;
  private TextView pileText;
  private View oppDot;
  private TextView oppName;
  private TextView oppMeta;
  private TextView oppPile;
  private View tablePanel;
  private FlowLayout groundFlow;
  private View handContainer;
  private HandView handView;
  private Button captureBtn;
  private Button putBtn;
  private Button otherSetBtn;
  private View lobbyPanel;
  private TextView lobbyCode;
  private TextView lobbyPlayers;
  private TextView lobbyHint;
  private Button startBtn;
  private TextView logToggle;
  private View logScroll;
  private TextView logText;

  /**
   * Created in onCreate and closed in onDestroy; its callbacks go to the inner ClientListener.
   */
  private GameClient client;
  /**
   * Null until the first state arrives; while it is null, bind sets only the status line and
   * returns.
   */
  private GameState state;
  /** Hand index of the selected card, or -1; and which of its capture sets is chosen. */
  private int selectedIndex = -1;
  /**
   * Reset to 0 whenever the selection changes or is cleared, so a newly chosen card starts at its
   * first capture set.
   */
  private int selectedSetIndex;
  /**
   * Starts closed and is flipped only by toggleLog.
   */
  private boolean logOpen;
  /** The round-end or game-end dialog, shown once per end. */
  private AlertDialog endDialog;
  /**
   * Set when the end dialog opens and cleared by the first state that is neither round end nor
   * game end. This keeps further end states from opening a second dialog.
   */
  private boolean endShown;
  /** waiting_next_round or waiting_next_game once Next or Play again is pressed, else 0. */
  private int waitingText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game);
    // Adds the system bar insets to the root's own layout padding, so content is not drawn under
    // the bars.
    Ui.applySystemBarInsets(findViewById(R.id.rootGame));

    connBanner = findViewById(R.id.connBanner);
    statusMain = findViewById(R.id.statusMain);
    statusDetail = findViewById(R.id.statusDetail);
    roomSmall = findViewById(R.id.roomSmall);
    scoreText = findViewById(R.id.scoreText);
    roundText = findViewById(R.id.roundText);
    roundPointsText = findViewById(R.id.roundPointsText);
    deckText = findViewById(R.id.deckText);
    pileText = findViewById(R.id.pileText);
    oppDot = findViewById(R.id.oppDot);
    oppName = findViewById(R.id.oppName);
    oppMeta = findViewById(R.id.oppMeta);
    oppPile = findViewById(R.id.oppPile);
    tablePanel = findViewById(R.id.tablePanel);
    groundFlow = findViewById(R.id.groundFlow);
    handContainer = findViewById(R.id.handContainer);
    handView = findViewById(R.id.handView);
    captureBtn = findViewById(R.id.captureBtn);
    putBtn = findViewById(R.id.putBtn);
    otherSetBtn = findViewById(R.id.otherSetBtn);
    lobbyPanel = findViewById(R.id.lobbyPanel);
    lobbyCode = findViewById(R.id.lobbyCode);
    lobbyPlayers = findViewById(R.id.lobbyPlayers);
    lobbyHint = findViewById(R.id.lobbyHint);
    startBtn = findViewById(R.id.startBtn);
    logToggle = findViewById(R.id.logToggle);
    logScroll = findViewById(R.id.logScroll);
    logText = findViewById(R.id.logText);

    groundFlow.setGaps(
        getResources().getDimensionPixelSize(R.dimen.ground_gap_h),
        getResources().getDimensionPixelSize(R.dimen.ground_gap_v));
    // A tap only records the selection; nothing is sent until Capture or Put is pressed.
    handView.setOnCardTapListener((index, card) -> selectCard(index));
    captureBtn.setOnClickListener(v -> playSelected(true));
    putBtn.setOnClickListener(v -> playSelected(false));
    // Cycles to the next capture set of the selected card, then redraws so the ground highlight
    // follows the new set.
    otherSetBtn.setOnClickListener(
        v -> {
          selectedSetIndex = UiState.nextSetIndex(state, selectedIndex, selectedSetIndex);
          bind();
        });
    findViewById(R.id.copyBtn).setOnClickListener(v -> copyCode());
    // bindLobby shows this button only to the host, and only while canStart holds.
    startBtn.setOnClickListener(v -> client.startGame());
    logToggle.setOnClickListener(v -> toggleLog());

    // The client exists before the first bind. That bind runs with state null, so it only sets the
    // status line.
    client = new GameClient(Prefs.serverUrl(this), new ClientListener());
    // Each open of the socket rejoins the stored seat.
    client.setSeat(Prefs.room(this), Prefs.token(this));
    bind();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The client's socket work follows the activity's visible span: resumed here and paused in
    // onPause.
    client.resume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    client.pause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only closes the client; unlike leave(), it keeps the stored seat in Prefs.
    client.close();
  }

  @Override
  public void onBackPressed() {
    // Back asks first; leaving frees the seat.
    new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.exit_title)
        .setMessage(R.string.exit_message)
        .setPositiveButton(R.string.btn_yes_exit, (d, w) -> leave())
        .setNegativeButton(R.string.btn_stay, null)
        .show();
  }

  /**
   * Tells the server the seat is given up, then forgets the seat in Prefs so it is not rejoined,
   * then finishes; onDestroy then closes the client.
   */
  private void leave() {
    client.leave();
    Prefs.clearSeat(this);
    finish();
  }

  /**
   * Tapping a card, even the one already selected, always restarts at its first capture set.
   */
  private void selectCard(int index) {
    selectedIndex = index;
    selectedSetIndex = 0;
    bind();
  }

  private void playSelected(boolean capture) {
    // Nothing is sent unless UiState.isTappable accepts the current selection for the current
    // state.
    if (!UiState.isTappable(state, selectedIndex)) return;
    Card card = state.hand.get(selectedIndex);
    // A put sends a null set; a capture sends the chosen set from UiState.selectedSet.
    List<Integer> set = capture ? UiState.selectedSet(state, selectedIndex, selectedSetIndex) : null;
    client.play(card, set);
    // The selection is cleared as soon as the move is sent, before any new state arrives.
    selectedIndex = -1;
    selectedSetIndex = 0;
    bind();
  }

  private void copyCode() {
    // The room code comes from the state, so this does nothing before the first state. The toast
    // shows even if no clipboard service is returned.
    if (state == null) return;
    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(state.room, state.room));
    Toast.makeText(this, R.string.toast_code_copied, Toast.LENGTH_SHORT).show();
  }

  private void toggleLog() {
    logOpen = !logOpen;
    logScroll.setVisibility(logOpen ? View.VISIBLE : View.GONE);
    logToggle.setText(logOpen ? R.string.log_title_open : R.string.log_title);
  }

  private void onNewState(GameState next) {
    // A selection is stale when its card is no longer at that index or can't be played now.
    if (selectedIndex >= 0
        && (!UiState.isTappable(next, selectedIndex)
            || !next.hand.get(selectedIndex).equals(state.hand.get(selectedIndex)))) {
      selectedIndex = -1;
      selectedSetIndex = 0;
    }
    state = next;
    // Round end and game end are handled alike here. Any other state resets the end-dialog flag
    // and the waiting text, and dismisses an end dialog still on screen.
    boolean ended = state.isRoundEnd() || state.isGameEnd();
    if (!ended) {
      endShown = false;
      waitingText = 0;
      if (endDialog != null) endDialog.dismiss();
    }
    // bind runs before the dialog opens, so the screen behind it already shows the final state.
    bind();
    // Only the first end state opens a dialog; later end states only redraw.
    if (ended && !endShown) {
      endShown = true;
      showEndDialog();
    }
  }

  private void showEndDialog() {
    // Not cancelable, so back or an outside tap cannot close it. Only its buttons, or onNewState
    // on the next non-end state, remove it.
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setCancelable(false);
    // A game end offers Play again or Exit. A round end lists the round summary lines and offers
    // only Next.
    if (state.isGameEnd()) {
      builder
          .setTitle(StatusText.endText(this, state))
          .setMessage(ScoreText.endScoreLine(this, state))
          .setPositiveButton(
              R.string.btn_play_again,
              (d, w) -> {
                // The status line then holds waiting_next_game until a non-end state clears
                // waitingText.
                client.nextGame();
                showWaiting(R.string.waiting_next_game);
              })
          .setNegativeButton(R.string.btn_exit, (d, w) -> leave());
    } else {
      // Inflated without a parent; one TextView per summary line is appended to roundRows.
      View dialogView = getLayoutInflater().inflate(R.layout.dialog_round_end, null);
      LinearLayout rows = dialogView.findViewById(R.id.roundRows);
      for (String line : ScoreText.summaryLines(this, state.roundSummary)) {
        TextView row = new TextView(this);
        row.setText(line);
        rows.addView(row);
      }
      builder
          .setTitle(ScoreText.summaryTitle(this, state))
          .setView(dialogView)
          .setPositiveButton(
              R.string.btn_next,
              (d, w) -> {
                client.nextRound();
                showWaiting(R.string.waiting_next_round);
              });
    }
    // The shown dialog is kept so that onNewState can dismiss it.
    endDialog = builder.show();
  }

  /** After Next or Play again: the waiting text stays until the next deal. */
  private void showWaiting(int text) {
    waitingText = text;
    bind();
  }

  /**
   * Redraws the screen from the stored state after any change to the state, the selection or the
   * waiting text. The status line is set first because it is the only part that works without a
   * state. A non-zero waitingText overrides the status derived from the state.
   */
  private void bind() {
    GameState s = state;
    statusMain.setText(
        waitingText != 0 ? getString(waitingText) : StatusText.main(this, s));
    if (s == null) return;
    // In the waiting phase the lobby panel replaces both the table and the hand.
    boolean waiting = s.isWaiting();
    lobbyPanel.setVisibility(waiting ? View.VISIBLE : View.GONE);
    tablePanel.setVisibility(waiting ? View.GONE : View.VISIBLE);
    handContainer.setVisibility(waiting ? View.GONE : View.VISIBLE);

    roomSmall.setText(getString(R.string.room_label, s.room));
    scoreText.setText(ScoreText.scoreLine(this, s));
    roundText.setText(ScoreText.roundLabel(this, s));
    roundPointsText.setText(ScoreText.roundPointsLine(this, s));
    deckText.setText(getString(R.string.deck_count, s.stockCount));
    pileText.setText(ScoreText.pileLine(this, s));
    // An empty lastEvent keeps the previous detail text, which server errors and events also
    // write.
    if (!s.lastEvent.isEmpty()) statusDetail.setText(s.lastEvent);
    logText.setText(TextUtils.join("\n", s.headLog(LOG_LINES)));

    PlayerInfo opp = s.opponent();
    // A missing opponent counts as offline: the dot shows off, the name shows the waiting text and
    // the meta line is blank.
    boolean online = opp != null && opp.connected;
    oppName.setText(opp == null ? getString(R.string.opponent_waiting) : opp.name);
    oppDot.setBackgroundResource(online ? R.drawable.bg_dot_on : R.drawable.bg_dot_off);
    oppDot.setContentDescription(
        getString(online ? R.string.cd_dot_online : R.string.cd_dot_offline));
    oppMeta.setText(
        opp == null
            ? ""
            : getString(online ? R.string.opp_meta_online : R.string.opp_meta_offline, opp.total));
    oppPile.setText(getString(R.string.opp_pile, s.oppPile));

    if (waiting) bindLobby(s);
    else bindTable(s);
  }

  /**
   * Lists each player as name and total, one per line, and marks the row at index s.you as our
   * own. The hint has three cases: fewer than two players, ready to start (canStart), or two
   * players with canStart false. Start is shown only to the host while canStart holds.
   */
  private void bindLobby(GameState s) {
    lobbyCode.setText(s.room);
    StringBuilder players = new StringBuilder();
    for (int i = 0; i < s.players.size(); i++) {
      PlayerInfo p = s.players.get(i);
      String line = getString(R.string.lobby_player_score, p.name, p.total);
      if (players.length() > 0) players.append('\n');
      players.append(i == s.you ? getString(R.string.lobby_you, line) : line);
    }
    lobbyPlayers.setText(players);
    int hint =
        s.players.size() < 2
            ? R.string.lobby_hint_not_ready
            : s.canStart ? R.string.lobby_hint_ready : R.string.lobby_hint_waiting;
    lobbyHint.setText(hint);
    startBtn.setVisibility(s.isHost() && s.canStart ? View.VISIBLE : View.GONE);
  }

  /**
   * Rebuilds the ground from scratch on each bind. An empty ground gets one placeholder text;
   * otherwise each ground card gets a CardView, highlighted when it belongs to the selected card's
   * chosen set. The hand and the three action buttons are then set from the same selection.
   */
  private void bindTable(GameState s) {
    groundFlow.removeAllViews();
    if (s.ground.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText(R.string.ground_empty);
      groundFlow.addView(empty);
    }
    ViewGroup.LayoutParams size =
        new ViewGroup.LayoutParams(
            getResources().getDimensionPixelSize(R.dimen.ground_card_width),
            getResources().getDimensionPixelSize(R.dimen.ground_card_height));
    for (int i = 0; i < s.ground.size(); i++) {
      CardView cv = new CardView(this);
      cv.setCard(s.ground.get(i));
      cv.setHighlighted(UiState.isGroundHighlighted(s, selectedIndex, selectedSetIndex, i));
      // Each card gets its own copy of the size params, since a LayoutParams object belongs to a
      // single view.
      groundFlow.addView(cv, new ViewGroup.LayoutParams(size));
    }
    handView.bind(s, selectedIndex, selectedSetIndex, UiState.isPlayable(s));
    captureBtn.setVisibility(visible(UiState.captureVisible(s, selectedIndex)));
    putBtn.setVisibility(visible(UiState.putVisible(s, selectedIndex)));
    otherSetBtn.setVisibility(visible(UiState.otherSetVisible(s, selectedIndex)));
  }

  private static int visible(boolean shown) {
    return shown ? View.VISIBLE : View.GONE;
  }

  /**
   * Receives GameClient callbacks and applies them to the activity's fields and views.
   */
  private final class ClientListener implements GameClient.Listener {
    @Override
    public void onConnecting() {
      // The connecting text shows only before the first state, so a reconnect keeps the last game
      // on screen.
      if (state == null) statusMain.setText(R.string.status_connecting);
    }

    @Override public void onConnected() { connBanner.setVisibility(View.GONE); }

    /**
     * The banner shows while the link is down and hides again in onConnected; the reason text is
     * not displayed.
     */
    @Override public void onDisconnected(String reason) { connBanner.setVisibility(View.VISIBLE); }

    @Override
    public void onRoom(String room, int seat, String token) {
      // Stores the assigned room and token so the seat can be rejoined later; the seat number is
      // not kept.
      Prefs.setSeat(GameActivity.this, room, token);
    }

    @Override
    public void onState(GameState next) {
      if (next == null) return;
      // The seat is saved only when both room and token are non-empty, so a state without them
      // never overwrites a stored seat.
      if (!next.room.isEmpty() && !next.token.isEmpty()) {
        Prefs.setSeat(GameActivity.this, next.room, next.token);
      }
      onNewState(next);
    }

    @Override
    public void onServerError(String code, String message) {
      // The stored seat is gone: the rejoin was refused.
      if ("no_room".equals(code)) {
        // Clears the refused seat so it is not tried again, tells the user, and closes the screen.
        Prefs.clearSeat(GameActivity.this);
        Toast.makeText(GameActivity.this, R.string.seat_expired, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      // Any other error keeps the screen open and shows its text in the detail line and in a long
      // toast.
      String text = ServerError.text(GameActivity.this, code, message);
      statusDetail.setText(text);
      Toast.makeText(GameActivity.this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onServerEvent(String kind, String text) {
      // Server events replace the detail line and also show briefly as a toast.
      statusDetail.setText(text);
      Toast.makeText(GameActivity.this, text, Toast.LENGTH_SHORT).show();
    }
  }
}
