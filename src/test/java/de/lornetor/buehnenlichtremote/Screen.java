/*
 * Shared helpers for the Robolectric tests. View search walks the content view tree depth-first,
 * so list indexes follow layout order. status, connect and loggedIn build on that search and use
 * the texts Trennen and Verbinden to tell the controls from the connect form. studio reaches the
 * server at ADDRESS directly over HTTPS, logged counts requests in its log file, and until and
 * settle let real time pass for the worker thread while running the main looper. field and stage
 * read private state by reflection, and fingerprint computes the certificate digest the app pins.
 */
package de.lornetor.buehnenlichtremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: finds views, types and waits for the worker; knows the stand-in PC's settings. */
final class Screen {
    static final String ADDRESS = System.getenv().getOrDefault("STUDIO_ADDRESS", "10.76.54.2");
    static final String PASSWORD = System.getenv().getOrDefault("STUDIO_PASSWORD", "buehne");

    private Screen() {}

    /**
     * The file named MainActivity, where the tests read and write pins and the saved host.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pre-order: a group comes before its children, so results follow layout order, and a group
     * that matches the type is itself included.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        // The search starts at android.R.id.content, so neither the window decor nor a dialog's
        // separate window is searched.
        return views(activity.findViewById(android.R.id.content), type);
    }

    /**
     * Buttons and EditTexts are TextViews too; the first exact match in layout order wins, and
     * null means no match.
     */
    static TextView find(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class))
            if (view.getText().toString().equals(text)) return view;
        return null;
    }

    /** The status line: the last text of the connect form, the second of the controls. */
    static String status(Activity activity) {
        List<TextView> texts = views(activity, TextView.class);
        return (find(activity, "Trennen") == null ? texts.get(texts.size() - 1) : texts.get(1)).getText().toString();
    }

    /**
     * Assumes the first EditText is the address and the second the password.
     */
    static void connect(Activity activity, String ip, String password) {
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText(ip);
        fields.get(1).setText(password);
        find(activity, "Verbinden").performClick();
    }

    /** MainActivity paired with and logged in to the stand-in, with its first status shown. */
    static ActivityController<MainActivity> loggedIn() throws Exception {
        // Storing the fingerprint before connecting skips the pairing dialog.
        preferences().edit().putString("pin:" + ADDRESS, fingerprint()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        connect(activity, ADDRESS, PASSWORD);
        // Waits until the controls show and the status no longer begins with "Verbunden", so that
        // the first status has replaced it.
        until(() -> find(activity, "Trennen") != null && !status(activity).startsWith("Verbunden"));
        return controller;
    }

    /** Asks the stand-in itself, past the app: logs in and makes one call. */
    static JSONObject studio(String method, String path, JSONObject body) throws Exception {
        // Each call logs in again for a bearer token, so one studio call adds one POST /api/login
        // to the server log.
        String token = call("POST", "/api/login", new JSONObject().put("password", PASSWORD), null).getString("token");
        return call(method, path, body, token);
    }

    private static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + ADDRESS + ":8765" + path).openConnection();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String type) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String type) { }
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        }}, null);
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setHostnameVerifier((name, session) -> true);
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        // A given body is sent as UTF-8 JSON text; with null, no body is sent.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
        }
        // The answer is read as one JSON object; for an HTTP error status getInputStream throws an
        // IOException, so the call fails.
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), "UTF-8"));
        }
    }

    /** Runs the main looper, with the worker's thread going on, until done or 10 s have passed. */
    static void until(BooleanSupplier done) {
        // The 10 s deadline is in wall-clock time, and each round sleeps 10 ms and then runs the
        // looper's due tasks.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(10);
        }
    }

    static void settle(long millis) {
        try {
            // The real sleep lets the worker thread go on; idle then runs the tasks the main
            // looper has due, without moving its clock.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How often the stand-in's log shows a request line, such as "POST /api/login". */
    static int logged(String request) {
        try {
            String log = new String(Files.readAllBytes(Paths.get("stubs/studio/studio.log")), "UTF-8");
            // The log is split on a quote, the request and a space, with -1 keeping trailing
            // pieces, so the count is the number of pieces minus one; for example, two matches
            // give three pieces, which counts as 2.
            return log.split("\"" + request + " ", -1).length - 1;
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }

    /** A private field of MainActivity or its stage view. */
    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the object's own class are found; any reflection failure
            // becomes an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** The stage view shown: the inline one, or the fullscreen one while that is open. */
    static View stage(Activity activity) {
        for (View view : views(activity, View.class))
            if (view.getClass().getSimpleName().equals("StageView")) return view;
        return null;
    }

    /** The pairing fingerprint of the stand-in's certificate, as MainActivity writes it. */
    static String fingerprint() throws Exception {
        try (InputStream pem = new FileInputStream("stubs/studio/cert.pem")) {
            // The digest covers the certificate's DER encoding, and each byte becomes two
            // uppercase hex digits, 64 characters in all.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
            StringBuilder text = new StringBuilder();
            for (byte item : digest) text.append(String.format("%02X", item & 0xff));
            return text.toString();
        }
    }
}
