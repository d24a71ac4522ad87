/*
 * Exercises the weekly class editor reached from the day's class list: editing a class's capacity,
 * inactivating it, creating a new class, cloning one, and saving its profiles and live stream
 * link. Each test starts from openTheDaysClasses, which logs in and opens the list through
 * ClassesTest. It then opens the editor with openEditor, saves, waits for the editor to finish and
 * calls refresh so the list is read again. Results are checked both in the list rows and in the
 * test server's tables.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** The weekly class editor (VirtualGymEditGroupClassConfiguration), opened from the day's list. */
@RunWith(RobolectricTestRunner.class)
public class ClassesEditorTest extends AppTestBase {

    private MainActivity main;
    private VirtualGymListClassesActivity list;

    @Before
    public void openTheDaysClasses() {
        // Sets up Picasso's content provider under Robolectric before any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = login("ana", "ana123");
        list = ClassesTest.openClasses(main);
    }

    @Test
    public void anEditedClassShowsItsNewCapacityAndAnInactivatedOneLeavesTheList() {
        ClassesTest.row(list, "Body Pump").findViewById(R.id.imageViewEditClass).performClick();
        VirtualGymEditGroupClassConfiguration e = openEditor();
        // The editor first shows the stored values of the class: a capacity of 20 and a duration
        // of 45.
        assertEquals("20", text(e, R.id.editTextLotacaoTotal));
        assertEquals("45", text(e, R.id.editTextDuracao));
        type(e, R.id.editTextLotacaoTotal, "25");
        e.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor("the save", e::isFinishing);
        refresh();
        // The row's sequence is read back after the refresh; with the capacity saved as 25 it must
        // show 0/25.
        waitFor("the new capacity", () -> "0/25".equals(sequence("Body Pump")));

        ClassesTest.row(list, "Body Pump").findViewById(R.id.imageViewEditClass).performClick();
        VirtualGymEditGroupClassConfiguration again = openEditor();
        shadowOf(again).clickMenuItem(R.id.inativate_group_class);
        // Inactivating asks for confirmation, and the button labelled with R.string.inativar
        // confirms it.
        clickDialogText(again.getString(R.string.inativar));
        waitFor("the inactivation", again::isFinishing);
        refresh();
        // An inactive class is dropped from the adapter's items rather than shown in the list.
        waitFor("the list without it", () -> list.adapter.items.stream().noneMatch(i -> i.nomeAtividade.equals("Body Pump")));
    }

    @Test
    public void aNewClassAndACloneAreCreated() {
        // The row count before saving lets the test check that exactly one class is added.
        int before = server.table("groupClasses").size();
        shadowOf(main).clickMenuItem(R.id.calendar_add);
        VirtualGymEditGroupClassConfiguration e = openEditor();
        e.findViewById(R.id.buttonActivity).performClick();
        // Item 1 of the activity dialog is Yoga, as the next assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Yoga", text(e, R.id.buttonActivity));
        e.findViewById(R.id.editTextHora).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker t = picker.findViewById(R.id.time_picker);
        // The time set to 7:15 in the picker dialog must later appear in the list row as 07:15.
        t.setHour(7);
        t.setMinute(15);
        picker.findViewById(R.id.date_time_set).performClick();
        type(e, R.id.editTextDuracao, "30");
        type(e, R.id.editTextLotacaoTotal, "10");
        e.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor("the creation", e::isFinishing);
        assertEquals(before + 1, server.table("groupClasses").size());
        refresh();
        waitFor("the new class", () -> "0/10".equals(sequence("Yoga")));
        assertEquals("07:15", ((TextView) ClassesTest.row(list, "Yoga").findViewById(R.id.itemTextViewData)).getText().toString());

        ClassesTest.row(list, "Body Pump").findViewById(R.id.imageViewCloneClass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cloning asks for confirmation and then opens the editor already filled, so saving it
        // unchanged adds a second Body Pump.
        clickDialogText(main.getString(R.string.clonar_aula));
        VirtualGymEditGroupClassConfiguration clone = openEditor();
        clone.findViewById(R.id.buttonSaveClassData).performClick();
        waitFor("the clone", clone::isFinishing);
        refresh();
        waitFor("two Body Pump", () -> list.adapter.items.stream().filter(i -> i.nomeAtividade.equals("Body Pump")).count() == 2);
    }

    @Test
    public void theProfilesAndALiveStreamOfAClassAreSaved() {
        ClassesTest.row(list, "Body Pump").findViewById(R.id.imageViewEditClass).performClick();
        VirtualGymEditGroupClassConfiguration e = openEditor();
        // Tab 1 holds the profiles, and their RecyclerView must be laid out before its view
        // holders exist.
        tab(e, 1);
        RecyclerView profiles = e.findViewById(R.id.recyclerViewProfiles);
        layout(profiles);
        profiles.findViewHolderForAdapterPosition(1).itemView.performClick();
        e.findViewById(R.id.buttonSaveProfileData).performClick();
        // Tapping position 1 selects that profile, so after saving the class's perfis must read
        // [1, 2].
        waitFor("the profiles", () -> klass().get("perfis").toString().equals("[1, 2]"));

        // Tab 2 holds the live stream: item 0 of the platform dialog is chosen, the link is typed
        // and added, then saved into a new groupClassWeeks row.
        tab(e, 2);
        e.findViewById(R.id.buttonPlatform).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type(e, R.id.editTextLink, "https://zoom.example/bodypump");
        e.findViewById(R.id.imageViewAddLink).performClick();
        e.findViewById(R.id.buttonSaveLiveData).performClick();
        waitFor("the live stream", () -> !server.table("groupClassWeeks").isEmpty());
        List<?> streams = (List<?>) server.table("groupClassWeeks").get(0).get("liveStreams");
        assertEquals("https://zoom.example/bodypump", ((Map<?, ?>) streams.get(0)).get("link"));

        refresh();
        // After a refresh, the list item carries the saved link in its liveLinks.
        waitFor("the link in the list", () -> list.adapter.items.stream().anyMatch(i -> i.liveLinks.contains("https://zoom.example/bodypump")));
    }

    // ---- helpers

    private static VirtualGymEditGroupClassConfiguration openEditor() {
        VirtualGymEditGroupClassConfiguration e = follow(VirtualGymEditGroupClassConfiguration.class);
        // Waits for the studio button to have text, which is taken here as the sign that the class
        // has been loaded.
        waitFor("the class", () -> ((TextView) e.findViewById(R.id.buttonStudio)).getText().length() > 0);
        return e;
    }

    /** The list's refresh item. */
    private void refresh() {
        // The refresh replaces the adapter, so comparing references detects the reload; if the
        // same adapter object were kept, the wait would not be satisfied.
        Object before = list.adapter;
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        waitFor("the list again", () -> list.adapter != before);
    }

    /**
     * The adapter is searched first, so a missing class gives null instead of calling
     * ClassesTest.row, and waitFor keeps polling.
     */
    private String sequence(String name) {
        for (VirtualGymListClassesActivity.ClassesItem i : list.adapter.items)
            if (i.nomeAtividade.equals(name)) return ((TextView) ClassesTest.row(list, name).findViewById(R.id.itemTextViewSequence)).getText().toString();
        return null;
    }

    private static Map<String, Object> klass() {
        // Finds today's Body Pump row; ids are compared as strings so that a Long and an Integer
        // with the same value match.
        long id = ClassesTest.bodyPumpToday();
        for (Map<String, Object> c : server.table("groupClasses"))
            if (String.valueOf(id).equals(String.valueOf(c.get("id_funcionariosAtividadesGrupo")))) return c;
        return null;
    }

    private static void tab(VirtualGymEditGroupClassConfiguration e, int position) {
        RecyclerView tabs = e.findViewById(R.id.listViewFilterCategories);
        layout(tabs);
        // The tab strip is laid out first, because findViewHolderForAdapterPosition finds nothing
        // in a RecyclerView that has not been laid out.
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView r) {
        // Exact 2000 by 2000 pixel specs give the items room to be laid out and bound to view
        // holders.
        r.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 2000, 2000);
    }
}
