/*
 * Tests the first connection to the server. MainActivity must show a dialog with a code taken from
 * the SHA-256 fingerprint of the server certificate, and only its positive button leads to login,
 * after which the fingerprint is stored as pin:ADDRESS and the address as host. A cancelled
 * dialog, a changed certificate and a wrong password must each stop the connection; this is
 * checked through the status line, the count of login requests in the server log and the
 * preferences.
 */
package de.lornetor.buehnenlichtremote;

import static de.lornetor.buehnenlichtremote.Screen.ADDRESS;
import static de.lornetor.buehnenlichtremote.Screen.PASSWORD;
import static de.lornetor.buehnenlichtremote.Screen.connect;
import static de.lornetor.buehnenlichtremote.Screen.find;
import static de.lornetor.buehnenlichtremote.Screen.logged;
import static de.lornetor.buehnenlichtremote.Screen.preferences;
import static de.lornetor.buehnenlichtremote.Screen.status;
import static de.lornetor.buehnenlichtremote.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pairing and login against the stand-in PC of stubs/studio, which must be running. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * No pin is stored before setup, unlike Screen.loggedIn, so connecting leads to the pairing
     * dialog unless a test writes a pin first.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private AlertDialog codeDialog() {
        connect(activity, ADDRESS, PASSWORD);
        // Robolectric clears the latest dialog for each test, so waiting for a non-null dialog
        // waits for the pairing dialog.
        until(() -> ShadowAlertDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void confirmedCodePinsCertificateAndLogsIn() throws Exception {
        String fingerprint = Screen.fingerprint();
        AlertDialog dialog = codeDialog();
        // The code is the first twelve hex digits in groups of four; for example, a fingerprint
        // starting ABCD1234EF56 gives ABCD-1234-EF56.
        String code = fingerprint.substring(0, 4) + "-" + fingerprint.substring(4, 8) + "-" + fingerprint.substring(8, 12);
        assertTrue(shadowOf(dialog).getMessage().toString().contains(code));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> find(activity, "Trennen") != null);
        // The full fingerprint string is stored under "pin:" followed by the address.
        assertEquals(fingerprint, preferences().getString("pin:" + ADDRESS, ""));
        assertEquals(ADDRESS, preferences().getString("host", ""));
    }

    @Test
    public void cancelledCodeSendsNoPassword() throws Exception {
        int logins = logged("POST /api/login");
        codeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.settle(300);
        assertEquals("Kopplung abgebrochen.", status(activity));
        // Cancelling must send no login request and must store no pin.
        assertEquals(logins, logged("POST /api/login"));
        assertFalse(preferences().contains("pin:" + ADDRESS));
    }

    @Test
    public void changedCertificateIsRefusedBeforeLogin() throws Exception {
        preferences().edit().putString("pin:" + ADDRESS, "00".repeat(32)).commit();
        int logins = logged("POST /api/login");
        connect(activity, ADDRESS, PASSWORD);
        until(() -> status(activity).startsWith("Zertifikat geändert."));
        // The refusal must come before any login request and without opening the pairing dialog.
        assertEquals(logins, logged("POST /api/login"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        // Storing the real fingerprint skips the dialog, so connecting goes straight to login.
        preferences().edit().putString("pin:" + ADDRESS, Screen.fingerprint()).commit();
        connect(activity, ADDRESS, "falsch");
        until(() -> status(activity).equals("Falsches Passwort."));
        assertNotNull(find(activity, "Verbinden"));
        // A failed login stays on the form and stores no host, so the empty default comes back.
        assertEquals("", preferences().getString("host", ""));
    }
}
