/*
 * Checks MainActivity's connect form. With a host saved under "host" in the shared preferences,
 * the form must show the heading, the password label and exactly two fields: the first holds that
 * host and the second is empty. Pressing Verbinden with a loopback address, with a host name, or
 * with an empty password must each leave a status message.
 */
package de.lornetor.buehnenlichtremote;

import static de.lornetor.buehnenlichtremote.Screen.connect;
import static de.lornetor.buehnenlichtremote.Screen.find;
import static de.lornetor.buehnenlichtremote.Screen.status;
import static de.lornetor.buehnenlichtremote.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectFormTest {
    @Test
    public void formShowsSavedHostAndChecksInput() {
        // The host is written before the activity is built, because the address field is expected
        // to show it as soon as setup has run.
        Screen.preferences().edit().putString("host", Screen.ADDRESS).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(activity, "Bühnenlicht Fernbedienung"));
        assertNotNull(find(activity, "Passwort"));
        List<EditText> fields = views(activity, EditText.class);
        assertEquals(2, fields.size());
        assertEquals(Screen.ADDRESS, fields.get(0).getText().toString());
        assertEquals("", fields.get(1).getText().toString());

        // The loopback address and the host name both get this same message.
        String wrongAddress = "Bitte die lokale IPv4-Adresse des PCs eingeben.";
        connect(activity, "127.0.0.1", "geheim");
        assertEquals(wrongAddress, status(activity));
        connect(activity, "pc.local", "geheim");
        assertEquals(wrongAddress, status(activity));
        connect(activity, Screen.ADDRESS, "");
        assertEquals("Bitte Passwort eingeben.", status(activity));
    }
}
