/*
 * Checks MainActivity's internal rules by reflection. call finds a declared method by name and
 * rethrows whatever that method throws, and stageWith builds a StageView holding the given
 * calibration points. The tests cover whether a point lies in the calibration area, how render
 * chooses the status text and wash controls from a status object, how slider values are offset and
 * clamped to the limits, and that an answer which is not JSON fails in the JSON parser.
 */
package de.lornetor.buehnenlichtremote;

import static de.lornetor.buehnenlichtremote.Screen.find;
import static de.lornetor.buehnenlichtremote.Screen.loggedIn;
import static de.lornetor.buehnenlichtremote.Screen.status;
import static de.lornetor.buehnenlichtremote.Screen.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, reached through MainActivity's private parts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Only methods declared on the target's own class are searched, and the first one with the
     * name is used whatever its parameters. The cause of an InvocationTargetException is rethrown,
     * so tests see the method's own exception.
     */
    private static Object call(Object target, String name, Object... arguments) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, arguments);
                } catch (InvocationTargetException ex) {
                    throw (Exception) ex.getCause();
                }
            }
        throw new NoSuchMethodException(name);
    }

    private static Object stageWith(MainActivity activity, String points) throws Exception {
        // Looks up the nested class MainActivity$StageView and its constructor that takes a
        // MainActivity and a boolean, which is called with false.
        Constructor<?> make = Class.forName(MainActivity.class.getName() + "$StageView").getDeclaredConstructor(MainActivity.class, boolean.class);
        make.setAccessible(true);
        Object stage = make.newInstance(activity, false);
        // org.json accepts the unquoted keys used in these point lists.
        call(stage, "setPoints", new JSONArray(points), true);
        return stage;
    }

    @Test
    public void calibrationAreaIsTheUnionOfPointTriangles() throws Exception {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Object triangle = stageWith(activity, "[{x:0,y:0},{x:1,y:0},{x:0,y:1}]");
        assertEquals(true, call(triangle, "withinCalibration", 0.25f, 0.25f));
        assertEquals(true, call(triangle, "withinCalibration", 0.5f, 0.5f));
        // In the triangle (0,0), (1,0), (0,1): 0.25 + 0.25 is below 1, so that point is inside;
        // 0.5 + 0.5 = 1 lies on the long edge and still counts as inside; 0.8 + 0.8 is outside.
        assertEquals(false, call(triangle, "withinCalibration", 0.8f, 0.8f));
        Object square = stageWith(activity, "[{x:0.2,y:0.3},{x:0.8,y:0.3},{x:0.8,y:0.8},{x:0.2,y:0.8}]");
        assertEquals(true, call(square, "withinCalibration", 0.25f, 0.75f));
        // Two points make no triangle, so even a point on the segment between them is outside.
        assertEquals(false, call(stageWith(activity, "[{x:0,y:0},{x:1,y:0}]"), "withinCalibration", 0.5f, 0f));
        // Three points on one line give a triangle of zero area, so even their middle point is
        // outside.
        assertEquals(false, call(stageWith(activity, "[{x:0,y:0},{x:0.5,y:0.5},{x:1,y:1}]"), "withinCalibration", 0.5f, 0.5f));
    }

    @Test
    public void renderChoosesStatusAndWashBranches() throws Exception {
        MainActivity activity = loggedIn().get();
        call(activity, "render", new JSONObject("{live:false}"));
        assertEquals("Vorschau · Ausgabe am PC nicht aktiv", status(activity));
        assertNotNull(find(activity, "Kein Wash Head eingerichtet."));
        // live:false gives the preview status; with no wash head available there is a message and
        // no slider at all.
        assertTrue(views(activity, SeekBar.class).isEmpty());

        call(activity, "render", new JSONObject("{calibration_mode:true, live:true, blackout:true, wash:{available:true, calibrated:true,"
            + " points:[{x:0.2,y:0.3},{x:0.8,y:0.3}]}}"));
        assertEquals("PC kalibriert · Fernsteuerung gesperrt · Blackout", status(activity));
        assertNotNull(find(activity, "Zuerst mindestens drei Bühnenbild-Punkte am PC kalibrieren."));
        // With calibration_mode set, the status reads calibrated and locked, with blackout added.
        // Two points bring the three-point message, and with no limits every slider's maximum is
        // 255.
        for (SeekBar bar : views(activity, SeekBar.class)) assertEquals(255, bar.getMax());

        call(activity, "render", new JSONObject("{live:true, wash:{available:true, calibrated:false,"
            + " points:[{x:0.2,y:0.3},{x:0.8,y:0.3},{x:0.8,y:0.8}]}}"));
        assertEquals("Live-Ausgabe am PC aktiv", status(activity));
        // Three points with calibrated:false still bring the message, so the calibrated flag
        // counts as well as the number of points.
        assertNotNull(find(activity, "Zuerst mindestens drei Bühnenbild-Punkte am PC kalibrieren."));
        View stage = Screen.stage(activity);
        // The image is loaded and the stage drawn before the touch, so the refusal comes from the
        // calibration state and not from a missing image.
        Screen.until(() -> Screen.field(stage, "image") != null);
        stage.draw(new Canvas(Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stage.getWidth() * 0.7f, stage.getHeight() * 0.4f, 0);
        // dispatchTouchEvent must return false, meaning the stage does not take the touch.
        assertFalse(stage.dispatchTouchEvent(down));
    }

    @Test
    public void slidersOffsetAndClampValues() throws Exception {
        MainActivity activity = loggedIn().get();
        call(activity, "render", new JSONObject("{wash:{available:true, pan:250, tilt:10, zoom:-5, dimmer:128,"
            + " limits:{pan_min:20, pan_max:200, tilt_min:20, tilt_max:200}}}"));
        List<SeekBar> bars = views(activity, SeekBar.class);
        assertEquals(180, bars.get(0).getMax());
        assertEquals(180, bars.get(0).getProgress());
        assertEquals(0, bars.get(1).getProgress());
        assertEquals(0, bars.get(2).getProgress());
        // With pan limits 20 to 200 the pan slider runs 0 to 180. Pan 250 clamps to progress 180,
        // yet the heading still shows 250. Tilt 10 clamps to 0 below its minimum of 20, zoom -5
        // clamps to 0 with no limits, and dimmer 128 stays 128.
        assertEquals(128, bars.get(3).getProgress());
        assertNotNull(find(activity, "Pan  250"));
        call(activity, "render", new JSONObject("{wash:{available:true, pan:50, limits:{pan_min:200, pan_max:20}}}"));
        // Limits given the wrong way round, min 200 and max 20, give a maximum of 0.
        assertEquals(0, views(activity, SeekBar.class).get(0).getMax());
    }

    @Test
    public void errorAnswerThatIsNotJsonFailsInTheParser() throws Exception {
        MainActivity activity = loggedIn().get();
        // http.server itself answers an unknown method with an HTML page, not JSON.
        try {
            call(activity, "requestBytes", "PUT", "/api/status", null);
            throw new AssertionError("no error");
        } catch (JSONException expected) {
            // The exception must come from org.json, and its message must not begin with "Fehler".
            assertFalse(expected.getMessage().startsWith("Fehler"));
        }
    }
}
