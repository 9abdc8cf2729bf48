/*
 * Robolectric tests for the start screen on its own: the name field, room-code filtering and
 * paste, the rules dialog, the server settings dialog, the rejoin button, and the status line when
 * no server answers. Tests write Prefs before launching through Launch.app and read Prefs back
 * afterwards, so most checks are on saved values rather than on views alone. Two tests point the
 * app at a local port that nothing listens on, so a create attempt fails without any server.
 */
package cloud.tellevel.oglan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.oglan.util.Prefs;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Binds a free port, reads its number, and closes the socket when the try ends, so the
     * returned ws URL names a local port with nothing listening on it.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "ws://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void nameIsPrefilledDefaultedCutAndSaved() throws Exception {
        Context c = Launch.context();
        Prefs.setName(c, "Ира");
        // The closed port keeps the create clicks below from reaching a server, so only the saving
        // of the name is checked.
        Prefs.setServerUrl(c, closedPortUrl());
        Activity a = Launch.app();
        // The saved name fills the field at launch.
        assertEquals("Ира", text(a, R.id.nameInput));

        type(a, R.id.nameInput, "   ");
        a.findViewById(R.id.createBtn).performClick();
        // A name of blanks only is saved as the default player name string.
        assertEquals(a.getString(R.string.player_default), Prefs.name(c));

        type(a, R.id.nameInput, "Абвгдеёжзийклмнопрст");
        a.findViewById(R.id.createBtn).performClick();
        // The 20-letter name is saved cut to its first 16 letters.
        assertEquals("Абвгдеёжзийклмно", Prefs.name(c));
    }

    @Test
    public void roomCodeIsFilteredWhileTyping() throws Exception {
        Activity a = Launch.app();
        type(a, R.id.roomInput, "ab-c1d9");
        // Letters are raised to upper case and the dash and digits are dropped as they are typed,
        // so ab-c1d9 keeps a, b, c, d and becomes ABCD.
        assertEquals("ABCD", text(a, R.id.roomInput));
    }

    @Test
    public void pasteTakesOnlyAValidCode() throws Exception {
        Activity a = Launch.app();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        a.findViewById(R.id.pasteBtn).performClick();
        // With nothing on the clipboard, paste only shows a toast.
        assertEquals(a.getString(R.string.toast_clipboard_empty), ShadowToast.getTextOfLatestToast());

        cm.setPrimaryClip(ClipData.newPlainText("code", "hello"));
        a.findViewById(R.id.pasteBtn).performClick();
        // Text that does not give a valid code is not pasted, and the field stays empty.
        assertEquals("", text(a, R.id.roomInput));

        cm.setPrimaryClip(ClipData.newPlainText("code", " wx-yz "));
        a.findViewById(R.id.pasteBtn).performClick();
        // The spaces and dash are dropped and the letters raised, so the four letters w, x, y, z
        // fill the field as WXYZ.
        assertEquals("WXYZ", text(a, R.id.roomInput));
    }

    @Test
    public void rulesOpenInADialog() throws Exception {
        Activity a = Launch.app();
        a.findViewById(R.id.rulesBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(shows(d.getWindow().getDecorView(), a.getString(R.string.rules_text)));
    }

    /**
     * Walks the view tree depth-first for a TextView whose text equals wanted, so the test needs
     * no ids from the dialog's layout.
     */
    private static boolean shows(View v, String wanted) {
        if (v instanceof TextView && wanted.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), wanted)) return true;
        }
        return false;
    }

    @Test
    public void settingsRefuseSaveResetAndCancel() throws Exception {
        Context c = Launch.context();
        Activity a = Launch.app();
        a.findViewById(R.id.settingsBtn).performClick();
        Launch.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = d.findViewById(R.id.settingsUrl);
        // With no URL saved, both the field and the default label show the build's default URL.
        assertEquals(BuildConfig.DEFAULT_WS_URL, url.getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.settingsDefault)).getText().toString()
                .contains(BuildConfig.DEFAULT_WS_URL));

        url.setText("http://127.0.0.1:8090/");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An http URL is refused: the field gets the invalid-URL error, and the dialog stays open
        // because the positive click does not dismiss it.
        assertEquals(a.getString(R.string.settings_invalid), url.getError().toString());
        assertTrue(d.isShowing());

        url.setText(" WS://127.0.0.1:8090/ ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // The scheme check ignores case, and the URL is saved with its surrounding spaces trimmed.
        assertEquals("WS://127.0.0.1:8090/", Prefs.serverUrl(c));
        assertEquals(a.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.settingsBtn).performClick();
        Launch.idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        url = d.findViewById(R.id.settingsUrl);
        url.setText("ws://elsewhere/");
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel drops the edit, and the URL saved earlier stays.
        assertEquals("WS://127.0.0.1:8090/", Prefs.serverUrl(c));

        a.findViewById(R.id.settingsBtn).performClick();
        Launch.idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button puts the default URL back both in the open dialog's field and in
        // Prefs.
        assertEquals(BuildConfig.DEFAULT_WS_URL, ((EditText) d.findViewById(R.id.settingsUrl)).getText().toString());
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(c));

        ((EditText) d.findViewById(R.id.settingsUrl)).setText("wss://legacy-host.example/oglan/ws");
        // The URL typed above is saved with the positive button, but the dialog reopened below
        // shows the default URL in its field.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.settingsBtn).performClick();
        Launch.idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(BuildConfig.DEFAULT_WS_URL, ((EditText) d.findViewById(R.id.settingsUrl)).getText().toString());
    }

    @Test
    public void rejoinShowsOnlyWithASeatAndOpensTheGame() throws Exception {
        Activity a = Launch.app();
        // With no saved seat, the rejoin button takes no space.
        assertEquals(View.GONE, a.findViewById(R.id.rejoinBtn).getVisibility());

        Prefs.setSeat(a, "ABCD", "t0k");
        // The screen is launched again after the seat is saved, and this new screen shows the
        // button with the saved room in its text.
        a = Launch.app();
        View rejoin = a.findViewById(R.id.rejoinBtn);
        assertEquals(View.VISIBLE, rejoin.getVisibility());
        assertEquals(a.getString(R.string.btn_rejoin, "ABCD"), text(a, R.id.rejoinBtn));
        rejoin.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // A click on rejoin opens the game screen straight away, with no server involved in this
        // check.
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void statusTellsWhenNoServerAnswers() throws Exception {
        Prefs.setServerUrl(Launch.context(), closedPortUrl());
        Activity a = Launch.app();
        // The status line reads ready before any click.
        assertEquals(a.getString(R.string.status_ready), text(a, R.id.statusMain));
        a.findViewById(R.id.createBtn).performClick();
        // The connecting text shows at once, on the click itself.
        assertEquals(a.getString(R.string.status_connecting), text(a, R.id.statusMain));
        String noServer = a.getString(R.string.status_no_server);
        // The no-server text replaces it only after the connection to the closed port fails, so
        // the test waits for it.
        Launch.waitFor(() -> noServer.equals(text(a, R.id.statusMain)));
        // A failed connection never opens the game screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
