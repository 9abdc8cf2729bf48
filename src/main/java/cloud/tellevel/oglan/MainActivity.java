/*
 * Runs the lobby screen, where the player enters a nickname and a room code and asks to create or
 * join a room. Each create or join request closes the previous lobby connection and opens a fresh
 * GameClient, built with the server URL saved in Prefs at that moment. When the server assigns a
 * seat, the room and token are saved to Prefs and control passes to GameActivity. The lobby
 * connection is closed before that handoff and again in onStop. The saved seat also decides
 * whether the rejoin button is shown; that button is refreshed on create, on resume and whenever a
 * rejoin is attempted without a seat.
 */
package cloud.tellevel.oglan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cloud.tellevel.oglan.model.GameState;
import cloud.tellevel.oglan.net.GameClient;
import cloud.tellevel.oglan.util.Prefs;
import cloud.tellevel.oglan.util.RoomCode;
import cloud.tellevel.oglan.util.ServerError;
import cloud.tellevel.oglan.util.Ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

/** Lobby: nickname + room code, create/join, and settings for the server URL. */
public class MainActivity extends AppCompatActivity {

  private EditText nameInput;
  private EditText roomInput;
  private TextView statusMain;
  private Button rejoinBtn;

  /** Lobby-owned connection used while waiting to create or join a room. */
  private GameClient client;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    Ui.applySystemBarInsets(findViewById(R.id.rootMain));

    nameInput = findViewById(R.id.nameInput);
    roomInput = findViewById(R.id.roomInput);
    statusMain = findViewById(R.id.statusMain);
    rejoinBtn = findViewById(R.id.rejoinBtn);

    Button createBtn = findViewById(R.id.createBtn);
    Button joinBtn = findViewById(R.id.joinBtn);
    Button pasteBtn = findViewById(R.id.pasteBtn);
    Button rulesBtn = findViewById(R.id.rulesBtn);
    Button settingsBtn = findViewById(R.id.settingsBtn);

    nameInput.setText(Prefs.name(this));
    installRoomCodeInput();
    installListeners(createBtn, joinBtn, pasteBtn, rulesBtn, settingsBtn);
    refreshSeatOffer();
  }

  private void installListeners(
      Button createBtn, Button joinBtn, Button pasteBtn, Button rulesBtn, Button settingsBtn) {
    createBtn.setOnClickListener(v -> createRoom());
    joinBtn.setOnClickListener(v -> joinRoom());
    pasteBtn.setOnClickListener(v -> pasteRoomCode());
    rulesBtn.setOnClickListener(v -> showRules());
    settingsBtn.setOnClickListener(v -> showSettings());
    rejoinBtn.setOnClickListener(v -> openGame());
  }

  /**
   * Rewrites the room field to its sanitized form as the user types. The setText call fires
   * afterTextChanged again, so the editing flag makes that nested call return at once.
   */
  private void installRoomCodeInput() {
    roomInput.addTextChangedListener(
        new TextWatcher() {
          private boolean editing;

          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            if (editing) return;
            String clean = RoomCode.sanitizeInput(s.toString());
            // The field is rewritten only when sanitizing changed the text. Rewriting
            // unconditionally would re-trigger this watcher on every change.
            if (!clean.contentEquals(s)) {
              editing = true;
              roomInput.setText(clean);
              // setText resets the cursor, so it is moved back to the end to let typing continue
              // naturally.
              roomInput.setSelection(clean.length());
              editing = false;
            }
          }
        });
  }

  /**
   * Trims the name and falls back to the default string when it is empty. It then keeps at most 16
   * characters, so a 20-character name loses its last 4. The result is saved so the next launch
   * prefills it.
   */
  private String effectiveName() {
    String name = nameInput.getText().toString().trim();
    if (name.isEmpty()) name = getString(R.string.player_default);
    if (name.length() > 16) name = name.substring(0, 16);
    Prefs.setName(this, name);
    return name;
  }

  private void createRoom() {
    setStatus(getString(R.string.status_connecting));
    ensureClient().createRoom(effectiveName());
  }

  private void joinRoom() {
    // normalize returns null for an unusable code, which blocks the join. A valid result is
    // written back so the field shows exactly what is sent.
    String room = RoomCode.normalize(roomInput.getText().toString());
    if (room == null) {
      roomInput.setError(getString(R.string.error_room_code));
      roomInput.requestFocus();
      return;
    }
    roomInput.setText(room);
    setStatus(getString(R.string.status_connecting));
    ensureClient().joinRoom(room, effectiveName());
  }

  /**
   * Only one lobby connection exists at a time, because any earlier client is closed first.
   * Reading Prefs.serverUrl here means a URL saved in settings applies from the next create or
   * join.
   */
  private GameClient ensureClient() {
    if (client != null) client.close();
    client = new GameClient(Prefs.serverUrl(this), new ClientListener(), false);
    client.setAutoRejoin(false);
    client.start();
    return client;
  }

  /**
   * An unavailable clipboard, an empty clip and text that does not normalize to a room code all
   * produce the same toast. Only the first clip item is read.
   */
  private void pasteRoomCode() {
    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    if (cm == null || !cm.hasPrimaryClip()) {
      Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show();
      return;
    }
    ClipData clip = cm.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) {
      Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show();
      return;
    }
    CharSequence raw = clip.getItemAt(0).coerceToText(this);
    String room = RoomCode.normalize(raw == null ? "" : raw.toString());
    if (room == null) {
      Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show();
    } else {
      roomInput.setText(room);
      roomInput.setSelection(room.length());
    }
  }

  private void openGame() {
    // The seat may have been cleared since the button was shown. In that case the button is only
    // refreshed, which hides it, and no game screen opens.
    if (!Prefs.hasSeat(this)) {
      refreshSeatOffer();
      return;
    }
    // The lobby connection is closed before GameActivity starts, so it is not left open alongside
    // the game screen.
    if (client != null) {
      client.close();
      client = null;
    }
    startActivity(new Intent(this, GameActivity.class));
  }

  private void refreshSeatOffer() {
    if (Prefs.hasSeat(this)) {
      rejoinBtn.setVisibility(View.VISIBLE);
      rejoinBtn.setText(getString(R.string.btn_rejoin, Prefs.room(this)));
    } else {
      rejoinBtn.setVisibility(View.GONE);
    }
  }

  private void showRules() {
    TextView body = new TextView(this);
    // Converts 20 dp to pixels with the screen density; at a density of 2.0 the padding becomes 40
    // px.
    int pad = Math.round(20 * getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad, pad, pad);
    body.setTextSize(15f);
    body.setLineSpacing(0f, 1.15f);
    body.setText(R.string.rules_text);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(body);
    new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.rules_title)
        .setView(scroll)
        .setPositiveButton(R.string.dialog_ok, null)
        .show();
  }

  private void showSettings() {
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_settings, null);
    EditText url = dialogView.findViewById(R.id.settingsUrl);
    TextView hint = dialogView.findViewById(R.id.settingsDefault);
    String current = Prefs.serverUrl(this);
    url.setText(current);
    url.setSelection(current.length());
    hint.setText(getString(R.string.settings_default, BuildConfig.DEFAULT_WS_URL));

    AlertDialog dialog =
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_title)
            .setView(dialogView)
            .setPositiveButton(R.string.dialog_save, null)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setNeutralButton(R.string.settings_reset, null)
            .create();
    // The button listeners are attached after the dialog is shown because the builder's default
    // handlers dismiss it. Overriding them lets an invalid URL keep the dialog open with an error.
    dialog.setOnShowListener(
        d -> {
          dialog
              .getButton(AlertDialog.BUTTON_POSITIVE)
              .setOnClickListener(
                  v -> {
                    String raw = url.getText().toString().trim();
                    String lower = raw.toLowerCase(Locale.ROOT);
                    if (!lower.startsWith("ws://") && !lower.startsWith("wss://")) {
                      url.setError(getString(R.string.settings_invalid));
                      return;
                    }
                    Prefs.setServerUrl(this, raw);
                    Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                  });
          dialog
              .getButton(AlertDialog.BUTTON_NEUTRAL)
              .setOnClickListener(
                  v -> {
                    // Clears the stored URL and then reads back whatever Prefs now reports as the
                    // effective default to show in the field.
                    Prefs.resetServerUrl(this);
                    String def = Prefs.serverUrl(this);
                    url.setText(def);
                    url.setSelection(def.length());
                  });
        });
    dialog.show();
  }

  private void setStatus(String text) {
    statusMain.setText(text);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshSeatOffer();
    // The status is reset to ready only when no seat is stored; otherwise the current status text
    // is left as it is.
    if (!Prefs.hasSeat(this)) setStatus(getString(R.string.status_ready));
  }

  @Override
  protected void onStop() {
    // Leaving the foreground abandons any pending create or join request, so that request has to
    // be made again after returning.
    super.onStop();
    if (client != null) {
      client.close();
      client = null;
    }
  }

  private final class ClientListener implements GameClient.Listener {
    @Override public void onConnecting() { setStatus(getString(R.string.status_connecting)); }

    @Override public void onConnected() { setStatus(getString(R.string.status_connected)); }

    @Override public void onDisconnected(String reason) { setStatus(getString(R.string.status_no_server)); }

    /**
     * The seat index is not used here; only the room and token are persisted before moving to the
     * game screen.
     */
    @Override
    public void onRoom(String room, int seat, String token) {
      Prefs.setSeat(MainActivity.this, room, token);
      openGame();
    }

    @Override
    public void onState(GameState state) {
      // A state without a room or token is ignored, so a partial update cannot overwrite a stored
      // seat with empty values.
      if (state == null || state.room.isEmpty() || state.token.isEmpty()) return;
      Prefs.setSeat(MainActivity.this, state.room, state.token);
    }

    @Override
    public void onServerError(String code, String message) {
      // The server's error code and message are turned into display text, which is shown both in
      // the status line and as a long toast.
      String text = ServerError.text(MainActivity.this, code, message);
      setStatus(text);
      Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
    }
  }
}
