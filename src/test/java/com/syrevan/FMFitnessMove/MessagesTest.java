package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Notifications and messages: the conversations section, a conversation, a new message, push notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class MessagesTest extends AppTestBase {

    @Test
    public void notificationsSectionListsConversationsAndSearchesByNameAndSubject() {
        Fragment list = openNotifications();
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        assertEquals("[Carla Mendes: Dúvida sobre a aula, Marta: Horário de férias, Rui (3): Plano da Carla]", rows(rv).toString());

        search(list, R.id.inputSearch, "2");
        assertEquals("[Rui (3): Plano da Carla]", rows(rv).toString());
        search(list, R.id.inputSearch, "");
        search(list, R.id.inputSearchSubject, "férias");
        assertEquals("[Marta: Horário de férias]", rows(rv).toString());
    }

    // ---- helpers

    private Fragment openNotifications() {
        MainActivity main = login("ana", "ana123");
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getCurrentFragment();
        RecyclerView rv = f.getView().findViewById(R.id.listNotifications);
        waitFor("the conversations", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return f;
    }

    /** Types into a search field and presses Enter, then waits for the list to load again. */
    private void search(Fragment list, int field, String text) {
        RecyclerView rv = list.getView().findViewById(R.id.listNotifications);
        RecyclerView.Adapter<?> old = rv.getAdapter();
        EditText e = list.getView().findViewById(field);
        e.setText(text);
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the search", () -> rv.getAdapter() != old);
    }

    /** The rows the list shows: "title: subject". */
    private static List<String> rows(RecyclerView rv) {
        layout(rv);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            l.add(((TextView) v.findViewById(R.id.itemTextViewTitle)).getText() + ": " + ((TextView) v.findViewById(R.id.itemTextViewAssunto)).getText());
        }
        return l;
    }

    private static void layout(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
