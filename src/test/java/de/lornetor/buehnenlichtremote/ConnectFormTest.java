package de.lornetor.buehnenlichtremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectFormTest {
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static TextView find(MainActivity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equals(text)) return view;
        return null;
    }

    /** The status line is the last text of the connect form. */
    static String connectWith(MainActivity activity, String ip, String password) {
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(ip);
        fields.get(1).setText(password);
        find(activity, "Verbinden").performClick();
        List<TextView> texts = views(activity.findViewById(android.R.id.content), TextView.class);
        return texts.get(texts.size() - 1).getText().toString();
    }

    @Test
    public void formShowsSavedHostAndChecksInput() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .edit().putString("host", "192.168.1.20").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(activity, "Bühnenlicht Fernbedienung"));
        assertNotNull(find(activity, "Passwort"));
        assertNotNull(find(activity, "Verbinden"));
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        assertEquals(2, fields.size());
        assertEquals("192.168.1.20", fields.get(0).getText().toString());
        assertEquals("", fields.get(1).getText().toString());

        String wrongAddress = "Bitte die lokale IPv4-Adresse des PCs eingeben.";
        assertEquals(wrongAddress, connectWith(activity, "127.0.0.1", "geheim"));
        assertEquals(wrongAddress, connectWith(activity, "pc.local", "geheim"));
        assertEquals("Bitte Passwort eingeben.", connectWith(activity, "10.76.54.2", ""));
    }
}
