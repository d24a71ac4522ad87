/*
 * Robolectric tests of the body image screens for client 101. They add a frontal and a profile
 * photo through a simulated camera result, then return to the comparison screen and pick two
 * records side by side, and they also check that a save with one photo is refused. photo answers
 * the image chooser with the camera entry and hands back a bitmap. pick chooses a record on one
 * side, and start keeps the ActivityController so the comparison can be paused and resumed to
 * reload.
 */
package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhysicalImagesTest extends AppTestBase {

    @Test
    public void addImagesThenCompareThemWithTheFirstRecord() {
        VirtualGymPhysicalEvaluationActivity list = PhysicalEvaluationTest.openEvaluations(login("ana", "ana123"));
        shadowOf(list).clickMenuItem(R.id.itemBodyImages);
        ActivityController<VirtualGymCompareImages> screen = start(VirtualGymCompareImages.class);
        VirtualGymCompareImages compare = screen.get();
        // The chooser button gets its click listener only once the records have loaded, so the
        // test waits for that listener.
        waitFor("the records", () -> shadowOf((android.view.View) compare.findViewById(R.id.buttonSelectImage1)).getOnClickListener() != null);

        shadowOf(compare).clickMenuItem(R.id.itemAddImage);
        VirtualGymAddImages add = follow(VirtualGymAddImages.class);
        photo(add, R.id.imageViewFrontal);
        photo(add, R.id.imageViewPerfil);
        type(add, R.id.editTextObservacoes, "Após 3 meses");
        click(add, R.id.buttonGuardar);
        // The test waits for the success message before it confirms it; the confirm tap closes the
        // add screen.
        waitFor("the saved message", () -> add.getString(R.string.add_images_success).equals(dialogMessage()));
        PhysicalEvaluationTest.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        List<Map<String, Object>> saved = server.table("bodyImages");
        // One seeded record plus the new one, which is at index 1.
        assertEquals(2, saved.size());
        // Stored paths combine the client number with the image kind and a running number, and the
        // observation is kept as typed.
        assertEquals("101/frontal_1 101/perfil_2 Após 3 meses", saved.get(1).get("path_imagemFrontal") + " " + saved.get(1).get("path_imagemPerfil") + " " + saved.get(1).get("observacoes"));

        // back on the comparison, which reloads: the first record on the left, the new one on the right
        screen.pause().resume();
        // the reload's answer read by the screen, not only the call received by the server
        waitFor("the reload", () -> ((List<?>) org.robolectric.util.ReflectionHelpers.getField(compare, "dates")).size() == 2);
        // Entry 0 on the left is the first record and entry 1 on the right is the one just added.
        String first = pick(compare, R.id.buttonSelectImage1, 0), second = pick(compare, R.id.buttonSelectImage2, 1);
        // A side's button shows the registo label with the record number, then the record's date
        // on a second line.
        assertEquals(compare.getString(R.string.registo) + " 1\n2025-03-02 10:30:00", first);
        assertTrue(second, second.startsWith(compare.getString(R.string.registo) + " 2\n"));
        // Tapping the right side's observation box opens a dialog with that record's text.
        compare.findViewById(R.id.linearLayoutObs2).performClick();
        assertEquals("Após 3 meses", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        // Tapping an image opens a zoom dialog containing imageViewZoom.
        compare.findViewById(R.id.imageViewFrontal1).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imageViewZoom));
    }

    @Test
    public void bothImagesAreNeeded() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymAddImages.class).putExtra("numSocio", 101);
        login("ana", "ana123");
        // The add screen is started directly with only the client number as an int extra.
        VirtualGymAddImages add = Robolectric.buildActivity(VirtualGymAddImages.class, i).setup().get();
        photo(add, R.id.imageViewFrontal);
        click(add, R.id.buttonGuardar);
        assertEquals(add.getString(R.string.add_images_missing), dialogMessage());
        // With one photo missing, no image file reaches the server.
        assertEquals(0, server.table("bodyImageFiles").size());
    }

    /** The user takes a photo with the camera for that image. */
    static void photo(VirtualGymAddImages add, int image) {
        click(add, image);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 of the chooser is the camera option, as the captured intent's action confirms
        // next.
        shadowOf(chooser.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 60×80 bitmap in the "data" extra and has no file.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
    }

    /** Chooses a record on one side; the button then names it. */
    static String pick(VirtualGymCompareImages compare, int button, int which) {
        click(compare, button);
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf(((AlertDialog) d).getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
        return ((Button) compare.findViewById(button)).getText().toString();
    }

    /** Like follow, but keeps the controller (to pause and resume the screen). */
    static <T extends Activity> ActivityController<T> start(Class<T> expected) {
        // A one-element array lets the polling lambda hand the found intent back out.
        final Intent[] next = new Intent[1];
        waitFor("start of " + expected.getSimpleName(), () -> {
            // Each poll takes the next started intent off the queue, so intents for other
            // activities are dropped while waiting.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(expected.getName());
        });
        // setup runs the activity through create, start and resume, and the controller is kept for
        // later lifecycle calls.
        return Robolectric.buildActivity(expected, next[0]).setup();
    }
}
