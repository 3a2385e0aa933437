/*
 * Stand-in for the phone. No phone exists here: this class starts MainActivity through Robolectric
 * as Android would, on a phone-sized screen, and lets a person use it from a terminal. It reads one
 * action a line from standard input and after each prints the screen as text, one numbered line
 * for each view a person sees. Between actions the worker and the main looper run, the clock
 * moving as real time passes. Every screen, request and answer comes from MainActivity and the
 * stand-in PC; this class only looks, types, taps, slides, drags and draws.
 */
package de.lornetor.buehnenlichtremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final String HELP = "Actions, one a line: type N TEXT | tap LABEL | slide LABEL VALUE | drag X Y X Y … | back"
        + " | wait SECONDS | shot FILE | quit";
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final List<View> shown = new ArrayList<>();
    private MainActivity activity;
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        RunNotifier notifier = new RunNotifier();
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failure.getException().printStackTrace();
            }
        });
        new RobolectricTestRunner(Phone.class).run(notifier);
        System.exit(0);
    }

    /** Runs inside Robolectric's Android: the phone's whole life, from start to quit. */
    @Test
    public void use() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.out.println(HELP);
        pass(300);
        print();
        for (String line; ; ) {
            line = input.poll(100, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty()) {
                pass(0);
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                if (!act(line.trim())) break;
            } catch (Exception ex) {
                System.out.println("? " + ex.getMessage());
            }
            if (activity.isFinishing()) {
                System.out.println("The app has closed.");
                break;
            }
            turn(controller);
            pass(700);
            print();
        }
        controller.pause().stop().destroy();
    }

    private boolean act(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type": {
                String[] parts = rest.split(" ", 2);
                View view = shown.get(Integer.parseInt(parts[0]) - 1);
                if (!(view instanceof EditText)) throw new IllegalArgumentException("line " + parts[0] + " is no field");
                ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "tap":
                // performClick calls the click listener directly, with no touch events, pressed
                // state or focus change, unlike a finger tap on a phone, which reaches the button
                // through dispatchTouchEvent.
                button(rest).performClick();
                break;
            case "slide": {
                int space = rest.lastIndexOf(' ');
                slide(rest.substring(0, space), Integer.parseInt(rest.substring(space + 1)));
                break;
            }
            case "drag":
                drag(rest.split("\\s+"));
                break;
            case "back":
                if (dialog() != null) dialog().onBackPressed();
                else activity.onBackPressed();
                break;
            case "wait":
                pass(Math.round(Double.parseDouble(rest) * 1000));
                break;
            case "shot":
                try (FileOutputStream file = new FileOutputStream(rest)) {
                    draw().compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                System.out.println("Saved " + rest);
                break;
            case "quit":
                return false;
            default:
                throw new IllegalArgumentException(HELP);
        }
        return true;
    }

    /** Lets real time pass, at least the given time, moving the phone's clock along with it. */
    private void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The main looper runs only here, and its clock moves in steps of at least 20 ms, so
            // posted work and animations advance only inside pass, unlike a phone, whose main
            // thread runs all the time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        } while (clock < end);
    }

    /** Turns the screen, as a phone does, when the activity asks for another orientation. */
    private void turn(ActivityController<MainActivity> controller) {
        boolean landscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (landscape != (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            controller.configurationChange();
        }
    }

    private AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The button with this label, or else the first whose label holds it; a dialog's first. */
    private Button button(String label) {
        List<Button> buttons = new ArrayList<>();
        if (dialog() != null) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (dialog().getButton(which) != null) buttons.add(dialog().getButton(which));
        } else {
            for (View view : shown) if (view instanceof Button) buttons.add((Button) view);
        }
        for (Button button : buttons) if (button.getText().toString().equals(label)) return button;
        for (Button button : buttons) if (button.getText().toString().contains(label)) return button;
        throw new IllegalArgumentException("no button " + label);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float thumbX(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getPaddingLeft() + (bar.getMax() == 0 ? 0 : width * progress / (float) bar.getMax());
    }

    /**
     * Touches the slider under the heading that starts with the label, moves it and releases it
     * at the value. The first move, to the far end, shows in the heading what value a position
     * stands for.
     */
    private void slide(String label, int value) throws Exception {
        TextView heading = null;
        SeekBar bar = null;
        for (View view : shown) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label + "  ")) heading = (TextView) view;
            else if (heading != null && view instanceof SeekBar) {
                bar = (SeekBar) view;
                break;
            }
        }
        if (bar == null) throw new IllegalArgumentException("no slider " + label);
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, thumbX(bar, bar.getProgress()), y);
        int end = bar.getProgress() > bar.getMax() / 2 ? 0 : bar.getMax();
        touch(bar, MotionEvent.ACTION_MOVE, thumbX(bar, end), y);
        String shownValue = heading.getText().toString();
        int min = Integer.parseInt(shownValue.substring(shownValue.lastIndexOf(' ') + 1)) - bar.getProgress();
        int target = Math.max(0, Math.min(bar.getMax(), value - min));
        float x = thumbX(bar, target);
        float step = Math.max(0.5f, (thumbX(bar, 1) - thumbX(bar, 0)) / 2);
        for (int tries = 0; tries < 40; tries++) {
            touch(bar, MotionEvent.ACTION_MOVE, x, y);
            if (bar.getProgress() == target) break;
            x += Math.signum(target - bar.getProgress()) * step;
        }
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A finger's path on the stage, in fractions of its image, after the screen has been drawn. */
    private void drag(String[] numbers) throws Exception {
        View stage = null;
        for (View view : shown) if (view.getClass().getSimpleName().equals("StageView")) stage = view;
        if (stage == null || numbers.length < 2 || numbers.length % 2 != 0) throw new IllegalArgumentException("drag X Y … on a shown stage");
        int[] at = new int[2];
        int[] top = new int[2];
        stage.getLocationInWindow(at);
        for (View parent = stage; parent.getParent() instanceof View; parent = (View) parent.getParent())
            if (parent instanceof ScrollView) {
                parent.getLocationInWindow(top);
                parent.scrollBy(0, at[1] - top[1]);
                stage.getLocationInWindow(at);
            }
        draw();
        RectF image = (RectF) field(stage, "imageRect");
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < numbers.length; i += 2) {
            float x = at[0] + image.left + Float.parseFloat(numbers[i]) * image.width();
            float y = at[1] + image.top + Float.parseFloat(numbers[i + 1]) * image.height();
            touch(decor, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i + 2 == numbers.length) touch(decor, MotionEvent.ACTION_UP, x, y);
            pass(40);
        }
    }

    /** The screen as drawn by Robolectric's native graphics, an open dialog in its middle. */
    private Bitmap draw() {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            // The dialog's window is painted centred over the activity with no dimmed background,
            // unlike a phone, where the system dims the activity behind an alert dialog.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return screen;
    }

    private void print() throws Exception {
        shown.clear();
        StringBuilder screen = new StringBuilder("--- " + activity.getTitle() + " ---\n");
        collect(activity.findViewById(android.R.id.content));
        for (int i = 0; i < shown.size(); i++)
            screen.append(String.format(Locale.ROOT, "%2d  %s%n", i + 1, describe(shown.get(i))));
        AlertDialog dialog = dialog();
        if (dialog != null) {
            screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            screen.append("  ").append(shadowOf(dialog).getMessage().toString().replace("\n", "\n  ")).append("\n ");
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
                    screen.append(" [").append(dialog.getButton(which).getText()).append(']');
            screen.append('\n');
        }
        System.out.print(screen);
        System.out.flush();
    }

    private void collect(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
        } else if (!(view instanceof TextView) || view instanceof EditText || ((TextView) view).length() > 0) {
            shown.add(view);
        }
    }

    private static String describe(View view) throws Exception {
        if (view.getClass().getSimpleName().equals("StageView")) {
            Bitmap image = (Bitmap) field(view, "image");
            if (image == null) return "stage: Kein Bühnenbild";
            StringBuilder text = new StringBuilder("stage: image " + image.getWidth() + "x" + image.getHeight());
            JSONArray points = (JSONArray) field(view, "points");
            for (int i = 0; points != null && i < points.length(); i++) {
                JSONObject point = points.optJSONObject(i);
                if (point != null) text.append(String.format(Locale.ROOT, "%s %d (%.2f, %.2f)", i == 0 ? ", points" : ",",
                    i + 1, point.optDouble("x"), point.optDouble("y")));
            }
            return text.toString();
        }
        if (view instanceof SeekBar) return "slider " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean secret = (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            String text = secret ? "•".repeat(field.length()) : field.getText().toString();
            return "field: " + (text.isEmpty() && field.getHint() != null ? "(" + field.getHint() + ")" : text);
        }
        if (view instanceof Button) return "[" + ((Button) view).getText() + "]";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return view.getClass().getSimpleName();
    }
}
