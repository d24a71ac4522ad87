package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import com.syrevan.FMFitnessMove.library.RestClient;

import stubserver.StubServer;

/** Runs the app from its start against the stub server started in this JVM; Constants.BASE_URL points at it. */
public abstract class AppTestBase {
    protected static final StubServer server;
    /** The handler the JVM had before any app started; the app installs its crash handler over it. */
    private static final Thread.UncaughtExceptionHandler jvmCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    static {
        try {
            server = StubServer.start(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("baseUrl", server.baseUrl());
    }

    @Before
    public void resetSession() throws IOException {
        server.reset();
        VirtualGymMainLoginActivity.automaticLoginDone = false;
        RestClient.currentToken = "";
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // the manifest's provider, which the system starts with the app: Picasso takes its context from it
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        forgetPendingCalls();
    }

    /** The calls still in flight end with the test, as they would with the app's process: no late answer reaches the next test. */
    @After
    public void endPendingCalls() {
        RestClient.client.cancelAllRequests(true);
        // the next test gets new connections and threads, as a new app process would: a cancelled call can leave a
        // pooled connection shut down, and a call on it fails
        RestClient.client = new com.loopj.android.http.AsyncHttpClient();
        // a new app process installs its crash handler over the system's, not over the last test's app's
        Thread.setDefaultUncaughtExceptionHandler(jvmCrashHandler);
    }

    /**
     * RestClient counts each call (url and parameters) until it is answered, and fails an identical call while one
     * is counted; a call still in flight when a test ended is never answered, so it is forgotten here, as a new app
     * process would start.
     */
    private static void forgetPendingCalls() {
        try {
            java.lang.reflect.Field f = RestClient.class.getDeclaredField("calledMethods");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, letting the HTTP threads answer meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the next activity that the app starts and creates it as the system would, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Class<T> expected) {
        final Intent[] next = new Intent[1];
        waitFor("start of " + expected.getSimpleName(), () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && next[0].getComponent().getClassName().equals(expected.getName());
        });
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** From the launcher: Login, the credentials, and the MainActivity that the login opens. */
    protected static MainActivity login(String username, String password) {
        VirtualGymLoginActivity form = openLoginForm();
        type(form, R.id.editTextUsername, username);
        type(form, R.id.editTextPassword, password);
        click(form, R.id.bt_connect);
        return follow(MainActivity.class);
    }

    protected static VirtualGymLoginActivity openLoginForm() {
        VirtualGymMainLoginActivity start = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        click(start, R.id.buttonLogin);
        return follow(VirtualGymLoginActivity.class);
    }

    protected static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        assertNotNull("no field " + id, e);
        e.setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view that shows the text (a button without an id). */
    protected static void clickText(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps what shows the text in the dialog shown last: the text itself or the row around it that takes the tap. */
    protected static void clickDialogText(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = tappable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("the dialog has nothing to tap that shows " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For the first text view under v that shows the text and takes a tap (itself or a view around it): that view. */
    private static View tappable(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) return p;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = tappable(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The first view on screen under v (v included) that shows the text. */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button (android.R.id.button1, 2 or 3) of the dialog shown last. */
    protected static void dialogButton(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under v (v included) of the type. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = first(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The list's row i as laid out on screen. */
    protected static View row(android.widget.AbsListView list, int i) {
        shadowOf(list).populateItems();
        View v = list.getChildAt(i);
        assertNotNull("no row " + i, v);
        return v;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
