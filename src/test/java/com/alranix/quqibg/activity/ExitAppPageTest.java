/*
 * Checks that ExitAppPage is already finishing once setup has taken it through create, start and
 * resume.
 */
package com.alranix.quqibg.activity;

import com.alranix.quqibg.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class ExitAppPageTest extends AppTest {

    @Test
    public void closesAtOnce() {
        assertTrue(Robolectric.buildActivity(ExitAppPage.class).setup().get().isFinishing());
    }
}
