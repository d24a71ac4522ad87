package com.syrevan.FMFitnessMove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensTheMainScreenWithTheEmployeesGym() {
        MainActivity main = login("ana", "ana123");
        assertEquals("1", prefs().getString("numFuncionario", ""));
        assertEquals("Ginásio Centro", prefs().getString("ginasioActual", ""));
        assertFalse(main.isFinishing());
    }
}
