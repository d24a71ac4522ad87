package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksTest extends AppTestBase {

    /** Logs in and opens the tasks section from the drawer; waits for its first page. */
    private VirtualGymListTasksActivity openTasks(String user, String pass) {
        MainActivity main = login(user, pass);
        main.onNavigationDrawerItemSelected(MainActivity.SECTION_TASKS);
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymListTasksActivity tasks = (VirtualGymListTasksActivity) main.getCurrentFragment();
        waitFor("the task list", () -> tasks.items != null && !tasks.isLoadingMoreItems);
        return tasks;
    }

    private static ListView list(VirtualGymListTasksActivity tasks) {
        return tasks.rootView.findViewById(R.id.listTasksListView);
    }

    /** The rows as the list shows them: "type | member | responsible". */
    private static List<String> rows(VirtualGymListTasksActivity tasks) {
        ListView l = list(tasks);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            r.add(((TextView) v.findViewById(R.id.textViewTipoTarefa)).getText() + " | " + ((TextView) v.findViewById(R.id.textViewSocio)).getText()
                    + " | " + ((TextView) v.findViewById(R.id.textViewFunc)).getText());
        }
        return r;
    }

    @Test
    public void theTasksSectionListsTheTasksOfThePredefinedFilter() {
        VirtualGymListTasksActivity tasks = openTasks("ana", "ana123");
        // predefined saved filter "Tarefas abertas": open, not archived
        assertEquals(List.of("Treino personalizado | Carla Mendes | Rui", "Contacto telefónico | João Pereira | Ana"), rows(tasks));
        assertEquals("2", ((TextView) tasks.rootView.findViewById(R.id.textViewTypeHistory2)).getText().toString());
    }
}
