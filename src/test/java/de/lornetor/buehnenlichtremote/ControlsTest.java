/*
 * Drives the controls screen of a logged-in MainActivity against the live server, which
 * Screen.studio also reaches directly. What the screen shows is compared with the server's own
 * status, and requests are counted in the server log through Screen.logged. The constructor gets a
 * fresh activity from Screen.loggedIn, so each test starts with the first status already shown.
 * Time moves in two ways: idleFor advances only the main looper's clock, while Screen.until and
 * Screen.settle sleep in real time so the worker thread's network calls can finish. Each test that
 * switches blackout at the server switches it back before it ends.
 */
package de.lornetor.buehnenlichtremote;

import static de.lornetor.buehnenlichtremote.Screen.ADDRESS;
import static de.lornetor.buehnenlichtremote.Screen.find;
import static de.lornetor.buehnenlichtremote.Screen.logged;
import static de.lornetor.buehnenlichtremote.Screen.loggedIn;
import static de.lornetor.buehnenlichtremote.Screen.status;
import static de.lornetor.buehnenlichtremote.Screen.studio;
import static de.lornetor.buehnenlichtremote.Screen.until;
import static de.lornetor.buehnenlichtremote.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The controls screen's jobs against the stand-in PC of stubs/studio, which must be running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    /**
     * Kept so that a configuration change can later be sent to this same activity.
     */
    private final ActivityController<MainActivity> controller;
    private final MainActivity activity;

    /**
     * JUnit makes a new instance for each test method, so every test starts freshly logged in.
     */
    public ControlsTest() throws Exception {
        controller = loggedIn();
        activity = controller.get();
    }

    /** The stand-in's show is live and not calibrating. */
    private static String statusLine(JSONObject state) {
        // A missing blackout key counts as false through optBoolean; for example {blackout:true}
        // gives "Live-Ausgabe am PC aktiv · Blackout".
        return "Live-Ausgabe am PC aktiv" + (state.optBoolean("blackout") ? " · Blackout" : "");
    }

    private void idleFor(long millis) {
        // Moves the paused main looper's clock on by the span and runs every task that falls due
        // within it, without waiting in real time, so the worker thread gets no extra time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View stage() {
        return Screen.stage(activity);
    }

    /** Scrolls the stage into view, as a person would, and draws the screen. */
    private Bitmap drawScreen() {
        views(activity, ScrollView.class).get(0).scrollTo(0, stage().getTop());
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** A touch on the stage at fractions of its 16:9 image, which fills the inline view. */
    private void touch(View stage, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the stage view itself, because the event goes straight
        // to the stage and not through the window.
        MotionEvent event = MotionEvent.obtain(now, now, action, (float) (x * stage.getWidth()), (float) (y * stage.getHeight()), 0);
        stage.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void statusIsShownAndPolledEveryTwoSeconds() throws Exception {
        JSONObject state = studio("GET", "/api/status", null);
        assertEquals(statusLine(state), status(activity));
        JSONArray scenes = state.getJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject scene = scenes.getJSONObject(i);
            // The active scene is expected as "● name", and every other scene as "○ name".
            assertNotNull(find(activity, (scene.getBoolean("active") ? "● " : "○ ") + scene.getString("name")));
        }
        JSONObject wash = state.getJSONObject("wash");
        // Each wash value is expected as the channel name, two spaces and the integer under its
        // lower-cased key; for example, wash.pan 110 shows as "Pan  110".
        for (String channel : new String[]{"Pan", "Tilt", "Zoom", "Dimmer"})
            assertNotNull(find(activity, channel + "  " + wash.getInt(channel.toLowerCase())));

        // Blackout is switched on at the server directly, so the app can only learn of it through
        // its two-second poll.
        studio("POST", "/api/blackout", new JSONObject());
        idleFor(1000);
        Screen.settle(300);
        // One second of looper time, plus real time for any request in flight, must still show the
        // old line: the next poll has not come round yet.
        assertEquals(statusLine(state), status(activity));
        idleFor(1000);
        // One more second completes the two-second interval, and the next poll must bring the
        // changed line.
        until(() -> !status(activity).equals(statusLine(state)));
        studio("POST", "/api/blackout", new JSONObject());

        // A PC slower than the poll: one status request waits, not one for each tick.
        ExecutorService worker = (ExecutorService) Screen.field(activity, "worker");
        // The task queued on the activity's private worker blocks until the latch is counted down,
        // as a slow answer would.
        CountDownLatch slowPc = new CountDownLatch(1);
        worker.execute(() -> {
            try {
                slowPc.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Ten seconds of looper time, five poll intervals, pass while the worker is held.
        int asked = logged("GET /api/status");
        idleFor(10000);
        slowPc.countDown();
        // The test waits for this empty task to run, as its sign that the held status request has
        // finished.
        worker.submit(() -> null).get();
        // Five ticks must have produced exactly one more status request, not five.
        assertEquals(asked + 1, logged("GET /api/status"));
    }

    @Test
    public void sceneButtonActivatesItsScene() {
        TextView choice = null;
        // Keeps the last inactive scene button; if there is none, choice stays null and the next
        // line throws.
        for (TextView view : views(activity, Button.class)) if (view.getText().toString().startsWith("○ ")) choice = view;
        // substring(2) drops the marker and its space, which leaves the scene name.
        String name = choice.getText().toString().substring(2);
        choice.performClick();
        until(() -> find(activity, "● " + name) != null);
        long active = views(activity, Button.class).stream().filter(view -> view.getText().toString().startsWith("● ")).count();
        // Exactly one active marker may remain, so activating a scene must deactivate the one that
        // was active before.
        assertEquals(1, active);
    }

    @Test
    public void releasedSliderSendsItsValue() throws Exception {
        SeekBar pan = views(activity, SeekBar.class).get(0);
        // x is a quarter of the track width past the left padding, so the release lands at about a
        // quarter of the range.
        float x = pan.getPaddingLeft() + 0.25f * (pan.getWidth() - pan.getPaddingLeft() - pan.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN touches near the left end at x 1; MOVE and UP then go to the quarter point, all
            // at y 10.
            MotionEvent event = MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? 1 : x, 10, 0);
            pan.dispatchTouchEvent(event);
            event.recycle();
        }
        // The test expects the shown and sent value to be progress plus 20; for example, progress
        // 45 gives 65, which must be above 50.
        int value = 20 + pan.getProgress();
        assertTrue(value > 20 + 30);
        // The test waits for the new heading and for a SeekBar that is a different object, which
        // shows that the views were replaced after the release.
        until(() -> find(activity, "Pan  " + value) != null && views(activity, SeekBar.class).get(0) != pan);
        assertEquals(value, studio("GET", "/api/status", null).getJSONObject("wash").getInt("pan"));
    }

    @Test
    public void blackoutTogglesAtThePc() throws Exception {
        // The flag is read first, so the test works whichever state the server is in; the second
        // click restores it.
        boolean before = studio("GET", "/api/status", null).getBoolean("blackout");
        find(activity, "Blackout").performClick();
        until(() -> status(activity).endsWith(" · Blackout") != before);
        assertEquals(!before, studio("GET", "/api/status", null).getBoolean("blackout"));
        find(activity, "Blackout").performClick();
        until(() -> status(activity).endsWith(" · Blackout") == before);
    }

    @Test
    public void stageImageShowsWithCalibrationPoints() throws Exception {
        View stage = stage();
        // Gives the worker real time to load the stage image before the screen is drawn.
        Screen.settle(300);
        Bitmap screen = drawScreen();
        // at receives the stage's top-left corner in window coordinates, the same frame as the
        // bitmap of the whole decor view.
        int[] at = new int[2];
        stage.getLocationInWindow(at);
        // The stand-in's picture is one colour; the first point (0.2, 0.3) has a cyan ring of radius 14.
        assertEquals(Color.rgb(92, 74, 48), screen.getPixel(at[0] + stage.getWidth() / 2, at[1] + stage.getHeight() / 10));
        // The ring's right edge lies at the first point's x fraction of the width plus the radius
        // of 14 pixels, at the point's own height.
        int ringX = at[0] + Math.round(0.2f * stage.getWidth()) + 14, ringY = at[1] + Math.round(0.3f * stage.getHeight());
        // The alpha byte is forced to full before comparing, so only the colour channels must
        // match.
        assertEquals(Color.rgb(67, 197, 245), screen.getPixel(ringX, ringY) | 0xff000000);
    }

    private static int targets() {
        return logged("POST /api/wash/target");
    }

    @Test
    public void dragSendsThrottledTargetsInsideTheCalibratedArea() throws Exception {
        View stage = stage();
        Screen.settle(300);
        // The screen is drawn once before any touch, as in the other touch tests.
        drawScreen();
        int sent = targets();
        touch(stage, MotionEvent.ACTION_DOWN, 0.3, 0.4);
        // The first touch sends one target at once.
        until(() -> targets() == sent + 1);
        // Within the interval the newest position waits; when it is over, only that one goes.
        touch(stage, MotionEvent.ACTION_MOVE, 0.5, 0.5);
        touch(stage, MotionEvent.ACTION_MOVE, 0.7, 0.7);
        Screen.settle(300);
        Screen.settle(300);
        // settle runs the worker and the looper's due tasks but does not move the looper clock, so
        // the throttle interval has not passed and no second target has gone.
        assertEquals(sent + 1, targets());
        idleFor(100);
        // Advancing the looper 100 ms ends the interval, after which exactly one more target
        // follows: the newest one, at 0.7, 0.7.
        until(() -> targets() == sent + 2);
        Screen.settle(300);
        JSONObject wash = studio("GET", "/api/status", null).getJSONObject("wash");
        assertEquals(0.7, wash.getJSONObject("target").getDouble("x"), 0.001);
        // Pan is expected to be 20 plus x times 180: 20 + round(0.7 * 180) = 20 + 126 = 146.
        assertEquals(20 + Math.round(0.7 * 180), wash.getInt("pan"));

        touch(stage, MotionEvent.ACTION_MOVE, 0.1, 0.1);
        touch(stage, MotionEvent.ACTION_UP, 0.1, 0.1);
        idleFor(500);
        Screen.settle(300);
        // Point 0.1, 0.1 must lie outside the calibrated area, so neither the move nor the release
        // sends a target, and pan stays 146 even after the interval.
        assertEquals(sent + 2, targets());
        assertEquals(wash.getInt("pan"), studio("GET", "/api/status", null).getJSONObject("wash").getInt("pan"));
    }

    @Test
    public void fullscreenStageOpensAndClosesKeepingTheSession() throws Exception {
        Screen.settle(300);
        View inline = stage();
        String line = status(activity);
        // The opening click is kept in a Runnable so it can be repeated three times below.
        Runnable open = () -> find(activity, "Bühnenbild im Querformat öffnen ⛶").performClick();
        open.run();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        View full = stage();
        assertTrue(full != inline);
        for (String field : new String[]{"image", "points", "calibrated"})
            assertEquals(Screen.field(inline, field), Screen.field(full, field));
        assertNotNull(find(activity, line));
        find(activity, "✕  Schließen").performClick();
        // Trennen appears only on the controls screen, so closing must return there with the
        // session kept.
        assertNotNull(find(activity, "Trennen"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        open.run();
        // Back must also close the fullscreen stage rather than leave the controls.
        activity.onBackPressed();
        assertNotNull(find(activity, "Trennen"));

        open.run();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates an activity on a configuration change unless the activity declares
        // that change as handled, so assertSame checks that this one handles the turn itself.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertNotNull(find(activity, "✕  Schließen"));
        studio("POST", "/api/blackout", new JSONObject());
        idleFor(2000);
        // Polling goes on while the fullscreen stage is open: a blackout at the server must
        // replace the status line.
        until(() -> find(activity, line) == null);
        studio("POST", "/api/blackout", new JSONObject());
        activity.onBackPressed();
        assertNotNull(find(activity, "Trennen"));
    }

    @Test
    public void disconnectAndDestroyEndTheTraffic() throws Exception {
        find(activity, "Trennen").performClick();
        assertNotNull(find(activity, "Verbinden"));
        // Disconnecting returns to the form, with the address still filled in.
        assertEquals(ADDRESS, views(activity, EditText.class).get(0).getText().toString());
        Screen.settle(300);
        int polls = logged("GET /api/status");
        idleFor(4000);
        Screen.settle(300);
        // Four seconds of looper time, two poll intervals, must add no status requests after
        // disconnecting.
        assertEquals(polls, logged("GET /api/status"));
        assertNull(Screen.field(activity, "token"));

        // A second session that is destroyed without disconnecting must also stop polling.
        ActivityController<MainActivity> second = loggedIn();
        second.destroy();
        Screen.settle(300);
        polls = logged("GET /api/status");
        idleFor(4000);
        Screen.settle(300);
        assertEquals(polls, logged("GET /api/status"));
    }
}
