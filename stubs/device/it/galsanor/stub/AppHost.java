package it.galsanor.stub;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import it.galsanor.BLEApplication;
import it.galsanor.beans.AppLifecycleHandler;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.DeviceSyncManager;
import it.galsanor.managers.EnumerationsManager;
import it.galsanor.managers.MUManager;
import it.galsanor.managers.ServiceUpdater;
import it.galsanor.managers.connectors.BLEConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start's host part: under Robolectric it does for the app what Android does. It starts the
 * launcher with BLEApplication and the stand-in gateway in range, binds services for real, starts
 * the activities the app starts and hands back their results, shows dialogs, answers the file
 * picker with a chosen file, allows the permissions the app asks for and sends the app to the
 * background. It plays one user action at a time and tells what the top screen and its open
 * dialogs show.
 */
public class AppHost {

    /** A started activity and who waits for its result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public final Gateway gateway = new Gateway();
    /** What the app handed to other apps: each intent's action and file or address. */
    public final List<String> shared = new ArrayList<>();
    /** How the user answers the app's permission requests: allows them, unless a test says otherwise. */
    public boolean allowsPermissions = true;
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final PrintStream out;
    private ShadowActivity.IntentForResult pendingPicker;
    private File pickedFile;
    private boolean inBackground;
    private int screenshots;
    private Bitmap frame;

    public AppHost() {
        this(null);
    }

    /** With an output, every action is followed by the screen it leads to. */
    public AppHost(PrintStream out) {
        this.out = out;
    }

    public BLEApplication app() {
        return (BLEApplication) RuntimeEnvironment.getApplication();
    }

    /** The activity in front, or null once the app has closed its last one. */
    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    /** A phone with Bluetooth LE, switched on, the gateway in range, then the launcher. */
    public AppHost start() {
        return start(true, true);
    }

    public AppHost start(boolean hasBle, boolean bleOn) {
        // Android binds the app's own services and selects a spinner's item once.
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        newProcess();
        // The phone's clock shows the real time, for the framework as for the app.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBle);
        if (bleOn) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        gateway.comeInRange();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch(launcher, null, -1);
        return settled();
    }

    /**
     * A new process starts with fresh statics; under Robolectric the app's classes stay loaded
     * between runs, so the singletons and counters the app keeps are cleared here.
     */
    private static void newProcess() {
        for (Class<?> singleton : new Class<?>[]{BLEConnector.class, DescriptionsManager.class, EnumerationsManager.class,
                MUManager.class, ServiceUpdater.class, DeviceSyncManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        Timer timer = ReflectionHelpers.getStaticField(AppLifecycleHandler.class, "cancelTimer");
        if (timer != null) {
            timer.cancel();
        }
        ReflectionHelpers.setStaticField(AppLifecycleHandler.class, "cancelTimer", null);
        ReflectionHelpers.setStaticField(AppLifecycleHandler.class, "disableDisconnection", false);
        for (String counter : new String[]{"resumed", "paused", "started", "stopped"}) {
            ReflectionHelpers.setStaticField(AppLifecycleHandler.class, counter, 0);
        }
    }

    private void launch(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen previous = screens.peek();
        if (previous != null) {
            previous.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        screens.push(new Screen(controller, caller, requestCode));
        controller.setup();
        if (previous != null) {
            previous.controller.stop();
        }
    }

    // ---------------------------------------------------------------- what Android does between actions

    /**
     * Runs what is due on every looper, then lets app time pass in small steps, drawing a frame
     * after each, as the screen does: scrolls and animations move on as they are drawn.
     */
    private AppHost settled() {
        for (int step = 0; step < 10; step++) {
            for (int round = 0; round < 200 && runDue(); round++) {
                // until nothing is left to run now
            }
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            drawFrame();
        }
        runDue();
        return this;
    }

    private void drawFrame() {
        for (View root : roots()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }
    }

    /** True while something ran or changed. */
    private boolean runDue() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException quitting) {
                    // a screen's receiver thread that is just ending
                }
            }
        }
        boolean busy = !shadowMainLooper().isIdle();
        shadowMainLooper().idle();
        return handleStartedActivities() | handleFinishedActivity() | busy;
    }

    private boolean handleStartedActivities() {
        boolean any = false;
        ShadowActivity.IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            any = true;
            Intent intent = started.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
                launch(intent, top(), started.requestCode);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermissions(intent);
            } else {
                // Another app's screen covers this one: it stops until the user is back.
                screens.peek().controller.pause().stop();
                if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                    pendingPicker = started;
                    answerPicker();
                } else {
                    Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
                    Uri stream = shown.getParcelableExtra(Intent.EXTRA_STREAM);
                    shared.add(shown.getAction() + " " + (stream != null ? stream.getPath() : shown.getDataString()));
                    say("-> outside the app: " + shared.get(shared.size() - 1));
                    returnTo(screens.peek(), -1, Activity.RESULT_CANCELED, null);
                }
            }
        }
        return any;
    }

    /** Android's permission dialog over the screen: the user allows, or refuses, what was asked. */
    private void answerPermissions(Intent request) {
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        if (allowsPermissions) {
            shadowOf(app()).grantPermissions(permissions);
        }
        Arrays.fill(results, allowsPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        screens.peek().controller.pause();
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        screens.peek().controller.resume();
    }

    private void answerPicker() {
        if (pendingPicker == null || pickedFile == null) {
            return;
        }
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + pickedFile.getName());
        final File file = pickedFile;
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        final int requestCode = pendingPicker.requestCode;
        pendingPicker = null;
        pickedFile = null;
        returnTo(screens.peek(), requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Back from another screen: the caller is started again, gets the result, and resumes. */
    private void returnTo(Screen screen, int requestCode, int resultCode, Intent data) {
        screen.controller.restart();
        if (requestCode >= 0) {
            shadowOf(screen.controller.get()).callOnActivityResult(requestCode, resultCode, data);
        }
        screen.controller.resume();
    }

    private boolean handleFinishedActivity() {
        if (screens.isEmpty() || !top().isFinishing()) {
            return false;
        }
        Screen finished = screens.pop();
        Activity activity = finished.controller.get();
        finished.controller.pause();
        if (!screens.isEmpty()) {
            boolean toCaller = screens.peek().controller.get() == finished.caller;
            returnTo(screens.peek(), toCaller ? finished.requestCode : -1,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        finished.controller.stop().destroy();
        return true;
    }

    // ---------------------------------------------------------------- the user's actions

    /** The user comes back to the app before acting on it. */
    private void bringToFront() {
        if (inBackground && top() != null) {
            inBackground = false;
            screens.peek().controller.restart().resume();
            after("back to the app");
        }
    }

    /** Clicks the view with that id name, or the view showing that text (failing that, containing it), topmost first. */
    public AppHost click(String target) {
        bringToFront();
        View view = find(target);
        if (view != null) {
            clickView(view);
        } else if (!selectInSpinner(target)) {
            throw new IllegalStateException("nothing to click for \"" + target + "\" on\n" + screen());
        }
        return after("click " + target);
    }

    private static void clickView(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners() || v instanceof CompoundButton) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v instanceof Spinner) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** An item of a spinner on screen, as its drop-down does when the item is touched. */
    private boolean selectInSpinner(String text) {
        for (View v : all(front())) {
            if (v instanceof Spinner && shows(v)) {
                Spinner spinner = (Spinner) v;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Types into a text field, sets a date picker to a yyyy-MM-dd date, picks the value shown as
     * that text in a number picker, or, in a group of number pickers, one digit per picker.
     */
    public AppHost type(String id, String text) {
        bringToFront();
        View view = find(id);
        if (view instanceof EditText) {
            ((EditText) view).setText(text);
        } else if (view instanceof DatePicker) {
            String[] date = text.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        } else if (view instanceof NumberPicker) {
            pick((NumberPicker) view, text);
        } else if (view instanceof ViewGroup) {
            ViewGroup pickers = (ViewGroup) view;
            for (int digit = 0; digit < pickers.getChildCount(); digit++) {
                pick((NumberPicker) pickers.getChildAt(digit), text.substring(digit, digit + 1));
            }
        } else {
            throw new IllegalStateException("nothing to type into for \"" + id + "\" on\n" + screen());
        }
        return after("type " + id + " " + text);
    }

    private static void pick(NumberPicker picker, String text) {
        for (int value = picker.getMinValue(); value <= picker.getMaxValue(); value++) {
            if (text.equals(label(picker, value))) {
                picker.setValue(value);
                return;
            }
        }
        throw new IllegalStateException("the picker offers no " + text);
    }

    private static String label(NumberPicker picker, int value) {
        if (picker.getDisplayedValues() != null) {
            return picker.getDisplayedValues()[value - picker.getMinValue()];
        }
        NumberPicker.Formatter formatter = ReflectionHelpers.getField(picker, "mFormatter");
        return formatter != null ? formatter.format(value) : String.valueOf(value);
    }

    /** The file the next file picker returns, or the pending one returns now. */
    public AppHost pick(File file) {
        pickedFile = file;
        answerPicker();
        return after("pick " + file.getName());
    }

    /** The file the app shared last, as the user finds it again in the picker. */
    public File lastShared() {
        String last = shared.get(shared.size() - 1);
        return new File(last.substring(last.indexOf(' ') + 1));
    }

    public AppHost back() {
        bringToFront();
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        return after("back");
    }

    /** The home button: the app goes to the background, its screen stopped. */
    public AppHost home() {
        if (!inBackground && top() != null) {
            inBackground = true;
            screens.peek().controller.pause().stop();
        }
        return after("home");
    }

    /** App time passes: the loopers' clock and the real clock that the app's timers use. */
    public AppHost waitSeconds(double seconds) {
        long steps = Math.round(seconds * 10);
        for (long i = 0; i < steps; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            runDue();
        }
        return after("wait " + seconds);
    }

    private AppHost after(String action) {
        say("> " + action);
        settled();
        if (out != null) {
            out.print(screen());
        }
        return this;
    }

    private void say(String text) {
        if (out != null) {
            out.println(text);
        }
    }

    // ---------------------------------------------------------------- what shows

    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ownerOf(dialog) == top()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private static Context ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * What takes the user's touch: the topmost dialog, or the dialog laid over the top screen,
     * or the top screen.
     */
    private View front() {
        List<Dialog> dialogs = shownDialogs();
        if (!dialogs.isEmpty()) {
            return dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        }
        ViewGroup content = (ViewGroup) top().findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last.getId() > 0 && app().getResources().getResourceEntryName(last.getId()).equals("dialogplus_outmost_container")
                ? last : top().getWindow().getDecorView();
    }

    /** The open dialogs, topmost first, then the top screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = shownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (top() != null && !inBackground) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** Views in drawing order reversed, so what lies on top comes first. */
    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                views.addAll(all(group.getChildAt(i)));
            }
        }
        views.add(root);
        return views;
    }

    /** Shown on the screen, or further down a scrolling view, where the user scrolls to it. */
    private static boolean reachable(View view) {
        if (shows(view)) {
            return true;
        }
        for (View v = view; view.isShown() && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof ScrollView) {
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                return true;
            }
        }
        return false;
    }

    private View find(String target) {
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        for (boolean exact : new boolean[]{true, false}) {
            for (View v : all(front())) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
                boolean matches = id != 0 && v.getId() == id
                        || (exact ? text.equals(target) : !text.isEmpty() && text.contains(target));
                if (matches && reachable(v)) {
                    return v;
                }
            }
        }
        return null;
    }

    /** What the top screen and its open dialogs show, a line per row of views. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        if (top() == null) {
            return "== (the app is closed)\n";
        }
        text.append("== ").append(top().getClass().getSimpleName());
        if (inBackground) {
            text.append(" (in the background, BLE service ").append(app().getBluetoothLeService() != null ? "bound)" : "unbound)");
        }
        text.append('\n');
        if (inBackground) {
            return text.toString();
        }
        describe(top().getWindow().getDecorView(), text);
        for (Dialog dialog : shownDialogs()) {
            text.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Shown and at least partly on the screen. */
    private static boolean shows(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private void describe(View view, StringBuilder text) {
        if (!shows(view)) {
            return;
        }
        String idName = view.getId() > 0 ? app().getResources().getResourceEntryName(view.getId()) : "";
        if (idName.equals("dialogplus_outmost_container") && ((View) view.getParent()).getId() == android.R.id.content) {
            text.append("-- dialog\n");
        }
        String line = element(view);
        if (line != null) {
            text.append("  ").append(line).append(dimmed(view) ? " (dimmed)" : "").append('\n');
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL) {
                StringBuilder cells = new StringBuilder();
                for (View leaf : leaves(group)) {
                    cells.append(cells.length() > 0 ? " | " : "").append(element(leaf)).append(dimmed(leaf) ? " (dimmed)" : "");
                }
                if (cells.length() > 0) {
                    text.append("  ").append(cells).append('\n');
                }
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    private static boolean dimmed(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getAlpha() < 1) {
                return true;
            }
        }
        return false;
    }

    private List<View> leaves(ViewGroup group) {
        List<View> leaves = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!shows(child)) {
                continue;
            }
            if (element(child) != null) {
                leaves.add(child);
            } else if (child instanceof ViewGroup) {
                leaves.addAll(leaves((ViewGroup) child));
            }
        }
        return leaves;
    }

    /** One view's text, or null for a plain container. */
    private String element(View view) {
        if (view instanceof LineChart) {
            LineChart chart = (LineChart) view;
            if (chart.getData() == null) {
                return "chart: no data";
            }
            StringBuilder lines = new StringBuilder("chart:");
            for (ILineDataSet set : chart.getData().getDataSets()) {
                lines.append(" ").append(set.getLabel()).append(" (").append(set.getYVals().size()).append(" points)");
            }
            return lines.toString();
        }
        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            return "<" + label(picker, picker.getValue()) + ">";
        }
        if (view instanceof Spinner) {
            return "<" + ((Spinner) view).getSelectedItem() + " v>";
        }
        if (view instanceof EditText) {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + ": " + ((EditText) view).getText() + "]";
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ').trim();
            if (view instanceof Checkable) {
                return (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text;
            }
            return text.isEmpty() ? null : text;
        }
        if (view instanceof ImageView && view.getId() > 0 && (view.hasOnClickListeners() || view.getAnimation() != null)) {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + "]"
                    + (view.getAnimation() != null && !view.getAnimation().hasEnded() ? " (spinning)" : "");
        }
        if (view instanceof ImageView && view.getId() > 0) {
            return "(" + view.getResources().getResourceEntryName(view.getId()) + ")";
        }
        return null;
    }

    /** Prints what shows and saves it as a PNG: the screen with its dialogs drawn over it. */
    public File screenshot(File folder) {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog dialog : shownDialogs()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        folder.mkdirs();
        File png = new File(folder, "screen-" + (++screenshots) + ".png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        say("> screen " + png.getPath());
        if (out != null) {
            out.print(screen());
        }
        return png;
    }

    // ---------------------------------------------------------------- a steps file

    /**
     * Plays a steps file, one action a line: click ID|TEXT, type ID TEXT, pick FILE (without FILE:
     * the file the app shared last), back, home, wait SECONDS, screen. Blank lines and lines
     * starting with # are skipped.
     */
    public void play(File steps, File screenshots) throws IOException {
        for (String line : Files.readAllLines(steps.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "click":
                    click(rest);
                    break;
                case "type":
                    String[] field = rest.split("\\s+", 2);
                    type(field[0], field.length > 1 ? field[1] : "");
                    break;
                case "pick":
                    File file = new File(rest);
                    pick(rest.isEmpty() ? lastShared() : file.isAbsolute() ? file : new File(steps.getParentFile(), rest));
                    break;
                case "back":
                    back();
                    break;
                case "home":
                    home();
                    break;
                case "wait":
                    waitSeconds(Double.parseDouble(rest));
                    break;
                case "screen":
                    screenshot(screenshots);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
        }
    }
}
