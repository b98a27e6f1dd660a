package com.elveto.aisoulmate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.stub.StubServer;
import com.elveto.aisoulmate.ui.MainActivity;
import com.elveto.aisoulmate.ui.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests and the start runner: the server stand-in, sign-in, waiting, screens. */
public final class AppTestSupport {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static int phoneCounter = (int) (System.nanoTime() % 100000);

    private AppTestSupport() {}

    public static StubServer server() {
        return StubServer.get();
    }

    /** A new 11-digit phone number, unique within this run. */
    public static synchronized String newPhone() {
        return String.format("139%08d", ++phoneCounter);
    }

    /** Registers a user on the stand-in and stores its token as the app does after login. */
    public static String signIn(String phone, boolean genderChosen) {
        String token = server().createUser(phone, "secret123");
        App.getInstance().setToken(token);
        App.getInstance().setGenderSelected(genderChosen);
        return token;
    }

    /** Runs the main looper until cond holds; replies arrive from OkHttp's threads. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleUntil(BooleanSupplier cond) {
        idleUntil(cond, 10_000);
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from) {
        return AppTestSupport.<T>followController(from).get();
    }

    /** As {@link #follow}, keeping the started screen's controller (to pause and resume it). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> followController(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until {@code from} starts an activity and takes its intent. */
    public static Intent nextStarted(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the launcher screen and follows where it routes once its delay has passed. */
    public static Activity routeFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(splash);
    }

    /** Switches the main screen to the Me tab, as the bottom bar does. */
    private static void showMeTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_me);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the Me tab and returns the screen it opened. */
    public static <T extends Activity> T fromMe(MainActivity main, int row) {
        return AppTestSupport.<T>fromMeController(main, row).get();
    }

    /** As {@link #fromMe}, keeping the opened screen's controller. */
    public static <T extends Activity> ActivityController<T> fromMeController(MainActivity main, int row) {
        showMeTab(main);
        main.findViewById(row).performClick();
        return followController(main);
    }

    /** Me › 设置 › entry: picks the entry in the Me tab's settings dialog and returns the screen it opened. */
    public static <T extends Activity> T fromSettings(MainActivity main, String entry) {
        showMeTab(main);
        main.findViewById(R.id.menu_settings).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
        return follow(main);
    }

    /** Taps the first recommended role on Home (which main shows) and waits until main starts its chat. */
    public static void tapFirstRecommendedRole(MainActivity main) {
        RecyclerView roles = main.findViewById(R.id.rv_characters);
        // Home loads its roles on create and again on each resume, hiding the list meanwhile; a
        // later load replaces the cards (and cancels a card's press animation), so wait for them all.
        idleUntil(() -> roles.getAdapter() != null && roles.getAdapter().getItemCount() > 0 && roles.isShown() && appIdle());
        layout(main, 800);
        roles.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the card's press animation
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
    }

    /** No call of the app's ApiClient is in flight and the main looper has nothing due. */
    static boolean appIdle() {
        try {
            Field field = ApiClient.class.getDeclaredField("client");
            field.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) field.get(null)).dispatcher();
            return calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Every shown text under root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
            else if (hint != null && hint.length() > 0) out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Measures and lays out the activity's window, 480 px wide and this tall; list rows exist only after this. */
    public static void layout(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** Every text the screen shows after a tall layout (so list rows exist). */
    public static String shown(Activity a) {
        layout(a, 4000);
        return texts(a.getWindow().getDecorView());
    }

    /** Lays the window out at phone size and writes it as a PNG under target/screenshots. */
    public static File screenshot(Activity activity, String name) throws Exception {
        layout(activity, 800);
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    // ---------- views ----------

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Every view of the type under root, root first, in drawing order. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** The n-th input field under root. */
    public static EditText editText(View root, int n) {
        return findAll(root, EditText.class).get(n);
    }

    /** The first text view under root showing exactly this text, or null. */
    public static View findText(View v, String shown) {
        if (v instanceof TextView && shown.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = findText(g.getChildAt(i), shown);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable parent of the text view showing exactly this text. */
    public static void clickText(View root, String shown) {
        View v = findText(root, shown);
        if (v == null) throw new AssertionError("no view shows " + shown);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The last shown TextView under root whose text is exactly this (a dialog's button comes after its title). */
    private static TextView lastTextView(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        TextView found = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? (TextView) root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView inner = lastTextView(((ViewGroup) root).getChildAt(i), text);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    /** Clicks the last shown TextView under root showing exactly this label. */
    public static void tap(View root, String label) {
        TextView v = lastTextView(root, label);
        if (v == null) throw new AssertionError("no '" + label + "' in:\n" + texts(root));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a list that shows the given text. */
    public static View row(Activity a, int list, String text) {
        shown(a);
        RecyclerView rv = a.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row with '" + text + "' in:\n" + texts(rv));
    }

    /** The row at position (negative: from the end), made and bound by the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static View boundRow(RecyclerView rv, int position) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        int at = position < 0 ? adapter.getItemCount() + position : position;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(at));
        adapter.bindViewHolder(holder, at);
        return holder.itemView;
    }

    // ---------- waiting for what the screen shows ----------

    public static boolean containsAll(String text, String... wanted) {
        for (String w : wanted) if (!text.contains(w)) return false;
        return true;
    }

    public static void assertShows(String text, String... wanted) {
        for (String w : wanted) assertTrue("missing '" + w + "' in:\n" + text, text.contains(w));
    }

    public static void waitFor(Activity a, String... wanted) {
        try {
            // Waits for the screen's other loads too, so a late reply cannot overwrite what comes next.
            idleUntil(() -> containsAll(shown(a), wanted) && appIdle());
        } catch (AssertionError e) {
            throw new AssertionError("missing one of " + String.join(" | ", wanted) + " in:\n" + shown(a));
        }
    }

    public static void waitForToast(String text) {
        try {
            idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast '" + ShadowToast.getTextOfLatestToast() + "', wanted '" + text + "'");
        }
    }

    /** The window of the dialog that is showing. */
    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no dialog open");
        return d.getWindow().getDecorView();
    }

    /** The latest dialog, once it shows all these texts. */
    public static Dialog waitForDialog(String... wanted) {
        return waitForDialog(shown -> containsAll(shown, wanted), String.join(" | ", wanted));
    }

    /** The latest dialog, once it shows with this title (its first text). */
    public static Dialog dialogTitled(String title) {
        return waitForDialog(shown -> shown.startsWith(title + "\n"), "title " + title);
    }

    private static Dialog waitForDialog(Predicate<String> shows, String wanted) {
        try {
            idleUntil(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && shows.test(texts(d.getWindow().getDecorView()));
            });
        } catch (AssertionError e) {
            Dialog d = ShadowDialog.getLatestDialog();
            throw new AssertionError("no dialog with " + wanted + "; latest: "
                    + (d == null ? "none" : texts(d.getWindow().getDecorView())));
        }
        return ShadowDialog.getLatestDialog();
    }

    // ---------- server calls as the app makes them ----------

    /** Calls the server as the app does, with the stored token; an error comes back as "error: ...". */
    public static String api(String method, String path, JSONObject body) {
        String[] out = new String[1];
        ApiClient.ApiCallback done = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                out[0] = responseBody;
            }

            @Override
            public void onError(String error) {
                out[0] = "error: " + error;
            }
        };
        if (method.equals("GET")) ApiClient.get(path, done);
        else ApiClient.post(path, body, done);
        idleUntil(() -> out[0] != null);
        return out[0];
    }

    /** A reply of the stand-in to a direct call. */
    public static final class Reply {
        public final int code;
        public final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** A call straight to the stand-in, not through the app (as another user or device makes it); token may be null. */
    public static Reply directCall(String method, String path, String token, JSONObject body) {
        Request.Builder request = new Request.Builder().url(server().baseUrl() + path)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return new Reply(response.code(), response.body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a chat with the character and sends it n text messages, as the chat screen does. */
    public static String chat(String characterId, int n) throws Exception {
        String session = new JSONObject(api("POST", "/api/sessions", new JSONObject().put("characterId", characterId))).getString("id");
        for (int i = 0; i < n; i++) {
            String reply = api("POST", "/api/sessions/" + session + "/messages",
                    new JSONObject().put("content", "今天过得怎么样").put("type", "text").put("voiceReply", false));
            assertFalse(reply, reply.startsWith("error"));
        }
        return session;
    }

    /**
     * Base of the test classes: after each test, waits until no reply of the app is on its way, so
     * none lands on the next test's main looper with screens that are gone.
     */
    public abstract static class AppTest {
        @After
        public void settle() {
            idleUntil(AppTestSupport::appIdle);
        }
    }

    /** Base of the tests that start signed in (gender chosen) on the main screen. */
    public abstract static class SignedInOnMain extends AppTest {
        protected String phone;
        protected String token;
        protected MainActivity main;

        @Before
        public void signedInOnMain() {
            server();
            phone = newPhone();
            token = signIn(phone, true);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
    }
}
