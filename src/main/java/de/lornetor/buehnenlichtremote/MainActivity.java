/*
 * Runs an Android remote control for a lighting service on a PC, reached over HTTPS on port 8765
 * at a private IPv4 address. The connect screen checks the address and password. A worker then
 * fetches the server certificate and pins its SHA-256 fingerprint per host once the user confirms
 * a short code. Login trades the password for a bearer token. The controls screen then polls
 * status every two seconds, rebuilds scene buttons and sliders, and turns finger drags on a stage
 * image into normalized wash targets sent at most every 100 ms. Network calls run in order on one
 * worker thread, and every view change is posted back to the main looper.
 */
package de.lornetor.buehnenlichtremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * With a single thread, tasks run in the order they are queued. Login runs only after the
     * certificate task that queued it, and the refresh queued by command runs only after its POST
     * has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries every view update made from the worker back to the main thread, and also schedules
     * poll and targetPump.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final int navy = Color.rgb(7, 20, 38);
    private final int panel = Color.rgb(16, 37, 66);
    private final int white = Color.rgb(237, 246, 255);
    private final int cyan = Color.rgb(67, 197, 245);
    private EditText ipField;
    private EditText passwordField;
    private TextView status;
    private LinearLayout root;
    private LinearLayout scenesBox;
    private LinearLayout washBox;
    private StageView stage;
    /**
     * Set in connect before any worker task reads it, and reused to build every request URL.
     */
    private String host;
    /**
     * Uppercase hex SHA-256 fingerprint set in login; requestBytes passes it to sslContext, so
     * each later handshake must present the same certificate.
     */
    private String pin;
    /**
     * Bearer token from login, cleared by showConnect so that a new session needs a new login.
     */
    private String token;
    /**
     * Gates poll, render and targetPump, so responses that arrive after a disconnect or destroy
     * change nothing on screen.
     */
    private boolean connected;
    /**
     * True while a seek bar is being dragged; render then leaves the wash box and stage points
     * alone.
     */
    private boolean sliderActive;
    /**
     * Time from SystemClock.elapsedRealtime of the last target send, used by targetPump to keep
     * sends at least TARGET_INTERVAL_MS apart.
     */
    private long lastTargetDispatchMs;
    /**
     * Set when newer coordinates are waiting that have not yet been sent.
     */
    private boolean targetPending;
    /**
     * True while a target POST is on the worker; it keeps at most one target request in flight.
     */
    private boolean targetSending;
    /**
     * Newest finger position, normalized to the image rectangle; only positions that passed the
     * calibration check are stored here.
     */
    private float latestTargetX;
    private float latestTargetY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showConnect();
    }

    @Override
    protected void onDestroy() {
        // Clearing connected first stops a poll that is already posted from scheduling itself
        // again.
        connected = false;
        ui.removeCallbacks(poll);
        ui.removeCallbacks(targetPump);
        // shutdownNow drops queued requests and interrupts the one that is running, so no later
        // task touches the destroyed views.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fullscreen stage takes its full height from the measure spec, so a configuration
        // change that reaches the activity must measure it again.
        if (fullscreenStage != null) fullscreenStage.requestLayout();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the fullscreen stage and returns to the controls; only on the controls
        // does it go back normally.
        if (stageFullscreen) closeStageFullscreen();
        else super.onBackPressed();
    }

    /**
     * Padding values are raw pixels, not density-scaled.
     */
    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(18, 16, 18, 16);
        return view;
    }

    /**
     * The int size goes to setTextSize, which reads it as scaled pixels.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(white);
        view.setTextSize(size);
        view.setPadding(3, 8, 3, 8);
        return view;
    }

    /**
     * The action runs on the main thread when clicked, so any network work inside it must be
     * queued to the worker.
     */
    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(white);
        view.setBackgroundTintList(ColorStateList.valueOf(panel));
        view.setOnClickListener(item -> action.run());
        return view;
    }

    /**
     * Ends any session and builds the login form. Fullscreen is closed first because closing it
     * swaps the content view back to controlsScroll. The poll and target callbacks are removed and
     * the token dropped, so nothing from the old session sends again.
     */
    private void showConnect() {
        if (stageFullscreen) closeStageFullscreen();
        connected = false;
        targetPending = false;
        ui.removeCallbacks(targetPump);
        token = null;
        ui.removeCallbacks(poll);
        root = column();
        root.setBackgroundColor(navy);
        ScrollView screen = new ScrollView(this);
        screen.setFitsSystemWindows(true);
        screen.addView(root);
        setContentView(screen);
        root.addView(text("Bühnenlicht Fernbedienung", 24));
        root.addView(text("Handy und PC müssen im selben Netzwerk sein. Am PC unter „Handy-Fernbedienung“ Passwort setzen und Dienst starten.", 15));
        root.addView(text("IPv4-Adresse des PCs", 15));
        ipField = new EditText(this);
        ipField.setSingleLine(true);
        // The phone input type gives a numeric keypad on which dots can be typed.
        ipField.setInputType(InputType.TYPE_CLASS_PHONE);
        ipField.setTextColor(white);
        ipField.setHintTextColor(0xffaabbd0);
        ipField.setHint("192.168.178.71");
        // Prefilled from the host saved after the last successful login, or empty.
        ipField.setText(getPreferences(MODE_PRIVATE).getString("host", ""));
        root.addView(ipField);
        root.addView(text("Passwort", 15));
        passwordField = new EditText(this);
        passwordField.setSingleLine(true);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTextColor(white);
        root.addView(passwordField);
        root.addView(button("Verbinden", this::connect));
        status = text("", 14);
        root.addView(status);
    }

    /**
     * Checks input on the main thread, then queues certificate checking and pairing on the worker.
     */
    private void connect() {
        String candidate = ipField.getText().toString().trim();
        String password = passwordField.getText().toString();
        try {
            // Because the regex allows only four dotted numbers from 0 to 255, getByName parses a
            // literal and does no DNS lookup. isSiteLocalAddress accepts only 10/8, 172.16/12 and
            // 192.168/16, so a loopback address fails.
            if (!candidate.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)") || !InetAddress.getByName(candidate).isSiteLocalAddress())
                throw new IllegalArgumentException("Bitte die lokale IPv4-Adresse des PCs eingeben.");
            if (password.isEmpty()) throw new IllegalArgumentException("Bitte Passwort eingeben.");
        } catch (Exception ex) {
            status.setText(ex.getMessage());
            return;
        }
        host = candidate;
        status.setText("Verbindung wird geprüft …");
        // The certificate is fetched off the main thread because Android forbids network access
        // there.
        worker.execute(() -> {
            try {
                X509Certificate certificate = fetchCertificate();
                String fingerprint = fingerprint(certificate);
                // Pins are stored per entered address under "pin:" plus host, so each PC address
                // keeps its own fingerprint.
                String known = getPreferences(MODE_PRIVATE).getString("pin:" + host, "");
                // A stored pin that differs from the fresh fingerprint aborts before the password
                // is ever sent.
                if (!known.isEmpty() && !known.equals(fingerprint))
                    throw new Exception("Zertifikat geändert. Verbindung abgelehnt. Bitte am PC prüfen und die Kopplung neu einrichten.");
                if (known.isEmpty()) {
                    // First contact: the user compares the code with the PC before the certificate is pinned
                    String code = fingerprint.substring(0, 4) + "-" + fingerprint.substring(4, 8) + "-" + fingerprint.substring(8, 12);
                    // The dialog must be built on the main thread. Its buttons also run there, so
                    // login queues its own worker task.
                    ui.post(() -> new AlertDialog.Builder(this)
                        .setTitle("Sicherheitscode vergleichen")
                        .setMessage("Steht auf dem PC genau dieser Code?\n\n" + code + "\n\nDas Passwort wird erst nach Bestätigung übertragen.")
                        .setPositiveButton("Code stimmt", (dialog, button) -> {
                            // The pin is saved before login, so a wrong password still leaves this
                            // host paired.
                            getPreferences(MODE_PRIVATE).edit().putString("pin:" + host, fingerprint).apply();
                            login(password, fingerprint);
                        })
                        .setNegativeButton("Abbrechen", (dialog, button) -> status.setText("Kopplung abgebrochen."))
                        .show());
                } else login(password, fingerprint);
            } catch (Exception ex) {
                problem(ex);
            }
        });
    }

    /**
     * pin is set inside the worker task before the request, so the login handshake is already
     * checked against the confirmed fingerprint.
     */
    private void login(String password, String fingerprint) {
        worker.execute(() -> {
            try {
                pin = fingerprint;
                JSONObject data = new JSONObject().put("password", password);
                // getString throws if the response has no token, and problem then shows the JSON
                // error.
                token = request("POST", "/api/login", data).getString("token");
                // The host is remembered only after a successful login.
                getPreferences(MODE_PRIVATE).edit().putString("host", host).apply();
                ui.post(() -> {
                    passwordField.setText("");
                    showControls();
                });
            } catch (Exception ex) {
                problem(ex);
            }
        });
    }

    /**
     * Gets the certificate for pairing. sslContext(null) accepts any non-empty chain and the
     * hostname verifier accepts every name, so trust here comes only from the later fingerprint
     * comparison.
     * The response must be HTTP 200 with JSON carrying protocol 1 and the expected app name;
     * otherwise the certificate is not returned.
     */
    private X509Certificate fetchCertificate() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + ":8765/api/hello").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setSSLSocketFactory(sslContext(null).getSocketFactory());
        connection.setHostnameVerifier((name, session) -> true);
        try {
            if (connection.getResponseCode() != 200) throw new Exception("PC antwortet nicht als Bühnenlicht Studio.");
            // Element zero of getServerCertificates is the server's own certificate, the same one
            // sslContext later checks as chain[0].
            Certificate certificate = connection.getServerCertificates()[0];
            JSONObject data = new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
            if (data.optInt("protocol") != 1 || !"Bühnenlicht Studio".equals(data.optString("app")))
                throw new Exception("Unbekannter Netzwerkdienst.");
            return (X509Certificate) certificate;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Hashes the DER encoding with SHA-256 and writes two uppercase hex digits per byte, giving 64
     * characters.
     */
    private static String fingerprint(Certificate certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder text = new StringBuilder();
        // Masking with 0xff turns a signed byte into 0 to 255, so -1 becomes 255 and prints as
        // "FF". Locale.ROOT keeps ASCII digits on every device locale.
        for (byte item : digest) text.append(String.format(Locale.ROOT, "%02X", item & 0xff));
        return text.toString();
    }

    /**
     * Builds a TLS context whose only trust rule is the fingerprint. A null expected value accepts
     * any non-empty chain, which is used only for the hello fetch. Client checks do nothing, and
     * no key managers are given, so no client certificate is offered.
     */
    private SSLContext sslContext(String expectedFingerprint) throws Exception {
        X509TrustManager manager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("Kein Zertifikat");
                if (expectedFingerprint != null) {
                    try {
                        if (!expectedFingerprint.equals(fingerprint(chain[0]))) throw new CertificateException("Zertifikat stimmt nicht überein");
                    } catch (CertificateException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new CertificateException(ex);
                    }
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext result = SSLContext.getInstance("TLS");
        result.init(null, new TrustManager[]{manager}, new SecureRandom());
        return result;
    }

    /**
     * Each call builds a new context from the current pin, so a changed server certificate fails
     * the TLS handshake before the token or body is sent. The request method and headers must be
     * set before the body stream or the response code is requested.
     */
    private byte[] requestBytes(String method, String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + ":8765" + path).openConnection();
        connection.setSSLSocketFactory(sslContext(pin).getSocketFactory());
        connection.setHostnameVerifier((name, session) -> true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Cache-Control", "no-store");
        try {
            if (body != null) {
                // Output is enabled only when there is a body, so GET requests are sent without
                // one.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream. It can be null, which is
            // treated as an empty body.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] response = stream == null ? new byte[0] : read(stream);
            // The error body must be JSON. Its "error" text becomes the message, with "Fehler" and
            // the code as a fallback. An empty or non-JSON body makes the parser throw instead,
            // and the parser's message is shown.
            if (code >= 400) throw new Exception(new JSONObject(new String(response, StandardCharsets.UTF_8))
                    .optString("error", "Fehler " + code));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The whole body is parsed as one JSON object, so an empty success body throws.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        return new JSONObject(new String(requestBytes(method, path, body), StandardCharsets.UTF_8));
    }

    /**
     * Reads to end of stream in 8 KB chunks. The try-with-resources also closes the stream it was
     * given.
     */
    private static byte[] read(InputStream stream) throws Exception {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * Builds the controls screen. controlsScroll keeps this view tree so closing fullscreen can
     * restore it. connected is set before poll is posted, so its first run fetches status right
     * away.
     */
    private void showControls() {
        root = column();
        root.setBackgroundColor(navy);
        ScrollView screen = new ScrollView(this);
        screen.setFitsSystemWindows(true);
        screen.addView(root);
        setContentView(screen);
        controlsScroll = screen;
        root.addView(text("Bühnenlicht Fernbedienung", 23));
        status = text("Verbunden · Status wird geladen", 14);
        root.addView(status);
        root.addView(button("Trennen", this::showConnect));
        root.addView(text("Szenen", 20));
        scenesBox = column();
        root.addView(scenesBox);
        root.addView(text("Wash Head", 20));
        stage = new StageView(false);
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(button("Bühnenbild im Querformat öffnen ⛶", this::openStageFullscreen));
        root.addView(text("Mit dem Finger im kalibrierten Bühnenbereich ziehen: Der Wash folgt dem Ziel. Außerhalb des Bereichs bleibt er am letzten gültigen Ziel.", 13));
        washBox = column();
        root.addView(washBox);
        root.addView(button("Blackout", () -> command("/api/blackout", new JSONObject())));
        root.addView(text("Live-Ausgabe und Kalibrierung werden am PC freigegeben.", 13));
        connected = true;
        ui.post(poll);
        // The stage image is fetched once per login. If the bytes do not decode, the bitmap is
        // null and the view keeps its placeholder text. Fetch errors are ignored, so the controls
        // still work without an image.
        worker.execute(() -> {
            try {
                byte[] image = requestBytes("GET", "/api/stage", null);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                ui.post(() -> {
                    stage.setBitmap(bitmap);
                    if (fullscreenStage != null) fullscreenStage.setBitmap(bitmap);
                });
            } catch (Exception ignored) {
            }
        });
    }

    private final AtomicBoolean refreshQueued = new AtomicBoolean();

    /**
     * Fetches status on the worker and renders it on the main thread; failures appear in the
     * status line. While one refresh still waits in the queue, another is not queued: it would
     * read the same status, and a PC that answers slower than the poll would grow the queue.
     */
    private void refresh() {
        if (!refreshQueued.compareAndSet(false, true)) return;
        worker.execute(() -> {
            refreshQueued.set(false);
            try {
                JSONObject data = request("GET", "/api/status", null);
                ui.post(() -> render(data));
            } catch (Exception ex) {
                problem(ex);
            }
        });
    }

    /**
     * Reschedules itself every 2000 ms only while connected. showConnect and onDestroy remove it
     * so that it never runs twice.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (connected) {
                refresh();
                ui.postDelayed(this, 2000);
            }
        }
    };

    /**
     * The view tree of the controls screen, put back when fullscreen closes.
     */
    private ScrollView controlsScroll;
    private StageView fullscreenStage;
    private TextView fullscreenStatus;
    private boolean stageFullscreen;
    /**
     * Orientation and system UI flags saved on open, so close restores exactly what was there
     * before.
     */
    private int previousOrientation;
    private int previousSystemUiVisibility;

    /**
     * Shows a second StageView that fills the screen in landscape. It copies the bitmap, points
     * and status from the inline views, and render keeps both up to date. The guard stops a second
     * open, or an open before the controls exist.
     */
    private void openStageFullscreen() {
        if (stageFullscreen || stage == null || controlsScroll == null) return;
        stageFullscreen = true;
        previousOrientation = getRequestedOrientation();
        View decor = getWindow().getDecorView();
        previousSystemUiVisibility = decor.getSystemUiVisibility();
        FrameLayout fullscreenRoot = new FrameLayout(this);
        fullscreenRoot.setBackgroundColor(navy);
        fullscreenStage = new StageView(true);
        fullscreenStage.setBitmap(stage.image);
        fullscreenStage.setPoints(stage.points, stage.calibrated);
        fullscreenRoot.addView(fullscreenStage, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = button("✕  Schließen", this::closeStageFullscreen);
        FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        closeLayout.setMargins(8, 8, 8, 8);
        fullscreenRoot.addView(close, closeLayout);
        fullscreenStatus = text(status.getText().toString(), 13);
        fullscreenStatus.setBackgroundColor(0xcc071426);
        FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        statusLayout.setMargins(8, 8, 8, 8);
        fullscreenRoot.addView(fullscreenStatus, statusLayout);
        setContentView(fullscreenRoot);
        // Hides the status and navigation bars. Sticky immersive mode lets a swipe show them
        // briefly without leaving fullscreen.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The fullscreen fields are cleared so that render and problem stop writing to views that are
     * no longer shown.
     */
    private void closeStageFullscreen() {
        if (!stageFullscreen) return;
        stageFullscreen = false;
        fullscreenStage = null;
        fullscreenStatus = null;
        getWindow().getDecorView().setSystemUiVisibility(previousSystemUiVisibility);
        setContentView(controlsScroll);
        setRequestedOrientation(previousOrientation);
    }

    /**
     * Updates the screen from a status response. Calibration mode takes precedence over live,
     * which takes precedence over preview, and blackout is appended to whichever applies. Scene
     * buttons are rebuilt on every poll, and each click sends that scene's name.
     */
    private void render(JSONObject data) {
        if (!connected) return;
        status.setText(data.optBoolean("calibration_mode") ? "PC kalibriert · Fernsteuerung gesperrt"
            : data.optBoolean("live") ? "Live-Ausgabe am PC aktiv" : "Vorschau · Ausgabe am PC nicht aktiv");
        if (data.optBoolean("blackout")) status.append(" · Blackout");
        if (fullscreenStatus != null) fullscreenStatus.setText(status.getText());
        scenesBox.removeAllViews();
        JSONArray scenes = data.optJSONArray("scenes");
        if (scenes != null) for (int i = 0; i < scenes.length(); i++) {
            JSONObject scene = scenes.optJSONObject(i);
            if (scene == null) continue;
            String name = scene.optString("name");
            // The try is needed because JSONObject.put declares a checked JSONException.
            Button button = button((scene.optBoolean("active") ? "● " : "○ ") + name, () -> {
                try {
                    command("/api/scene", new JSONObject().put("name", name));
                } catch (Exception ex) {
                    problem(ex);
                }
            });
            if (scene.optBoolean("active")) button.setBackgroundTintList(ColorStateList.valueOf(0xffad6a09));
            scenesBox.addView(button);
        }
        // Keep the sliders in place while one is being dragged
        if (sliderActive) return;
        // The early return above also leaves the stage points as they were until the drag ends.
        washBox.removeAllViews();
        JSONObject wash = data.optJSONObject("wash");
        if (wash == null || !wash.optBoolean("available")) {
            washBox.addView(text("Kein Wash Head eingerichtet.", 14));
            return;
        }
        JSONArray points = wash.optJSONArray("points");
        // A target needs the server flag and at least three points, because withinCalibration
        // checks against triangles.
        boolean calibrated = wash.optBoolean("calibrated") && points != null && points.length() >= 3;
        stage.setPoints(points, calibrated);
        if (fullscreenStage != null) fullscreenStage.setPoints(points, calibrated);
        if (!calibrated) washBox.addView(text("Zuerst mindestens drei Bühnenbild-Punkte am PC kalibrieren.", 14));
        JSONObject limits = wash.optJSONObject("limits");
        // Without limits, pan and tilt use the full 0 to 255 range.
        if (limits == null) limits = new JSONObject();
        addSlider("Pan", "pan", wash.optInt("pan"), limits.optInt("pan_min", 0), limits.optInt("pan_max", 255));
        addSlider("Tilt", "tilt", wash.optInt("tilt"), limits.optInt("tilt_min", 0), limits.optInt("tilt_max", 255));
        addSlider("Zoom", "zoom", wash.optInt("zoom"), 0, 255);
        addSlider("Dimmer", "dimmer", wash.optInt("dimmer"), 0, 255);
    }

    /**
     * A SeekBar starts at zero, so values are offset by min. With min 20, max 200 and value 50,
     * the bar gets max 180 and progress 30, and a position of 100 sends 120. Values outside the
     * range are clamped, and if max is below min the bar has a range of zero.
     */
    private void addSlider(String label, String channel, int value, int min, int max) {
        TextView heading = text(label + "  " + value, 15);
        washBox.addView(heading);
        SeekBar seek = new SeekBar(this);
        seek.setMax(Math.max(0, max - min));
        seek.setProgress(Math.max(0, Math.min(max - min, value - min)));
        washBox.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Only user drags relabel the heading, so setProgress during building does not.
                if (user) heading.setText(label + "  " + (min + progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                sliderActive = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the value at release is sent, not the steps in between.
                sliderActive = false;
                try {
                    command("/api/wash/channel", new JSONObject().put("channel", channel).put("value", min + bar.getProgress()));
                } catch (Exception ex) {
                    problem(ex);
                }
            }
        });
    }

    /**
     * The refresh is queued on the same worker behind the POST, so the next render already shows
     * the command's effect.
     */
    private void command(String path, JSONObject body) {
        worker.execute(() -> {
            try {
                request("POST", path, body);
                refresh();
            } catch (Exception ex) {
                problem(ex);
            }
        });
    }

    private static final long TARGET_INTERVAL_MS = 100;

    /**
     * Keeps only the newest position. Removing the pump before posting replaces any delayed run
     * with one that works out the wait again now.
     */
    private void queueWashTarget(float x, float y) {
        latestTargetX = x;
        latestTargetY = y;
        targetPending = true;
        ui.removeCallbacks(targetPump);
        ui.post(targetPump);
    }

    // Sends at most one wash target per interval; only the newest pending target is sent
    private final Runnable targetPump = new Runnable() {
        @Override
        public void run() {
            if (!connected || targetSending || !targetPending) return;
            // With the last send at 1000 ms and now 1030 ms, elapsed is 30, so the pump runs again
            // in 70 ms.
            long elapsed = SystemClock.elapsedRealtime() - lastTargetDispatchMs;
            if (elapsed < TARGET_INTERVAL_MS) {
                ui.postDelayed(this, TARGET_INTERVAL_MS - elapsed);
                return;
            }
            // The coordinates are copied on the main thread before queuing, because the fields may
            // change during the request.
            float x = latestTargetX;
            float y = latestTargetY;
            targetPending = false;
            targetSending = true;
            lastTargetDispatchMs = SystemClock.elapsedRealtime();
            worker.execute(() -> {
                try {
                    request("POST", "/api/wash/target", new JSONObject().put("x", x).put("y", y));
                } catch (Exception ex) {
                    problem(ex);
                } finally {
                    // Cleared on the main thread, where the other throttle fields are used. A
                    // target that arrived while the request was in flight is sent next.
                    ui.post(() -> {
                        targetSending = false;
                        if (targetPending) ui.post(this);
                    });
                }
            });
        }
    };

    /**
     * Can be called from any thread, since the text is set through the main-thread handler. The
     * message also goes to the fullscreen overlay if it is open.
     */
    private void problem(Exception ex) {
        ui.post(() -> {
            if (status != null) status.setText(ex.getMessage());
            if (fullscreenStatus != null) fullscreenStatus.setText(ex.getMessage());
        });
    }

    /**
     * Draws the stage image fitted inside the view, with numbered calibration points and a finger
     * marker. Drags become normalized image coordinates that are passed to queueWashTarget.
     * imageRect is computed while drawing and reused by touch handling.
     */
    private class StageView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF imageRect = new RectF();
        private final boolean fullscreen;
        private Bitmap image;
        private JSONArray points;
        private boolean calibrated;
        private float touchX;
        private float touchY;
        private boolean touchShown;
        private boolean touchValid;

        StageView(boolean fullscreenMode) {
            super(MainActivity.this);
            fullscreen = fullscreenMode;
            setBackgroundColor(panel);
        }

        void setBitmap(Bitmap bitmap) {
            image = bitmap;
            invalidate();
        }

        void setPoints(JSONArray newPoints, boolean ready) {
            points = newPoints;
            calibrated = ready;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Inline mode uses a 16:9 height, so a width of 1080 gives round(607.5) = 608; the
            // height is at least 1.
            int height = fullscreen ? MeasureSpec.getSize(heightSpec) : Math.max(1, Math.round(width * 9f / 16f));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (image != null) {
                // The smaller scale fits the whole image while keeping its aspect ratio. A
                // 1920x1080 image in a 1080x608 view scales by 0.5625 to 1080x607.5, centred with
                // 0.25 px above and below.
                float scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
                float width = image.getWidth() * scale;
                float height = image.getHeight() * scale;
                imageRect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f);
                paint.setColor(Color.WHITE);
                canvas.drawBitmap(image, null, imageRect, paint);
            } else {
                // An empty imageRect tells the point drawing and onTouchEvent that there is no
                // image yet.
                imageRect.setEmpty();
                paint.setColor(white);
                paint.setTextSize(32);
                canvas.drawText("Kein Bühnenbild", 20, getHeight() / 2f, paint);
            }
            if (points != null && !imageRect.isEmpty()) {
                for (int i = 0; i < points.length(); i++) {
                    JSONObject item = points.optJSONObject(i);
                    if (item == null) continue;
                    // Points are fractions of the image width and height, so they follow the
                    // letterboxed rectangle; their labels count from 1.
                    float x = (float) (imageRect.left + item.optDouble("x") * imageRect.width());
                    float y = (float) (imageRect.top + item.optDouble("y") * imageRect.height());
                    paint.setColor(cyan);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4);
                    canvas.drawCircle(x, y, 14, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(25);
                    canvas.drawText(String.valueOf(i + 1), x + 17, y - 5, paint);
                }
            }
            if (touchShown && !imageRect.isEmpty()) {
                // The marker is drawn at the last touch even outside the image; touchValid chooses
                // cyan or the warning colour.
                float x = imageRect.left + touchX * imageRect.width();
                float y = imageRect.top + touchY * imageRect.height();
                paint.setColor(touchValid ? cyan : Color.rgb(255, 115, 80));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                canvas.drawCircle(x, y, 21, paint);
                canvas.drawLine(x - 30, y, x + 30, y, paint);
                canvas.drawLine(x, y - 30, x, y + 30, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * The z component of (b minus a) crossed with (p minus a); its sign tells which side of
         * the line from a to b the point p lies on.
         */
        private float cross(float ax, float ay, float bx, float by, float px, float py) {
            return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        }

        // True if the point lies inside any triangle spanned by three calibration points
        private boolean withinCalibration(float x, float y) {
            // Tries every triple of points, cubic in their number. d is twice the signed area of
            // the triangle, and each ratio is a sub-triangle's area over it, so winding cancels
            // out. For the triangle (0,0), (1,0), (0,1) and the point (0.25,0.25): d = 1, and the
            // ratios are 0.25, 0.5 and 0.25, all non-negative, so the point is inside. Nearly
            // collinear triples are skipped, and the small tolerance counts the edges as inside.
            if (!calibrated || points == null || points.length() < 3) return false;
            for (int a = 0; a < points.length() - 2; a++)
                for (int b = a + 1; b < points.length() - 1; b++)
                    for (int c = b + 1; c < points.length(); c++) {
                        JSONObject pa = points.optJSONObject(a), pb = points.optJSONObject(b), pc = points.optJSONObject(c);
                        if (pa == null || pb == null || pc == null) continue;
                        float ax = (float) pa.optDouble("x"), ay = (float) pa.optDouble("y");
                        float bx = (float) pb.optDouble("x"), by = (float) pb.optDouble("y");
                        float cx = (float) pc.optDouble("x"), cy = (float) pc.optDouble("y");
                        float d = cross(ax, ay, bx, by, cx, cy);
                        if (Math.abs(d) < 0.0001f) continue;
                        float ratioAB = cross(ax, ay, bx, by, x, y) / d;
                        float ratioBC = cross(bx, by, cx, cy, x, y) / d;
                        float ratioCA = cross(cx, cy, ax, ay, x, y) / d;
                        if (ratioAB >= -0.0001f && ratioBC >= -0.0001f && ratioCA >= -0.0001f) return true;
                    }
            return false;
        }

        private void updateFinger(MotionEvent event) {
            // Normalizes against the drawn image rectangle, so 0 and 1 are its edges.
            float x = (event.getX() - imageRect.left) / imageRect.width();
            float y = (event.getY() - imageRect.top) / imageRect.height();
            touchX = x;
            touchY = y;
            touchShown = true;
            // Only a position inside the image and inside the calibrated area is queued; otherwise
            // the wash stays at the last target that was sent.
            touchValid = imageRect.contains(event.getX(), event.getY()) && withinCalibration(x, y);
            if (touchValid) queueWashTarget(x, y);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false while there is no image, calibration or layout lets the ScrollView
            // handle the touch.
            if (image == null || !calibrated || imageRect.isEmpty()) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press outside the image is left to the ScrollView so the page can still
                    // scroll.
                    if (!imageRect.contains(event.getX(), event.getY())) return false;
                    // Stops the ScrollView from taking over the drag as a vertical scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    updateFinger(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateFinger(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    // The release point is also processed, so the last valid position is queued.
                    updateFinger(event);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // A cancelled gesture drops any target not yet sent; a request already in
                    // flight still finishes.
                    targetPending = false;
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
