/*
 * Tests the entry screens that receive files from other apps and route them by first-run and login
 * state. They go to the guide when it has never been shown, to login when there is no cookie, and
 * to main when there is one. Each route keeps the original intent's data, extras or action. The
 * tests then follow main, which opens SaveFileActivity with the file once the page first finishes.
 * They also follow the full first-run path through guide and login. Clearing the quqi_preference
 * file puts the app back to a fresh install.
 */
package com.alranix.quqibg.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alranix.quqibg.AppTest;
import com.alranix.quqibg.R;
import com.alranix.quqibg.util.PreferenceHelper;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.alranix.quqibg.activity.MainActivityTest.finishPage;
import static com.alranix.quqibg.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProcessShareActivityTest extends AppTest {
    private static final Uri FILE = Uri.parse("content://com.example.files/doc/a.pdf");

    /** Hands the intent to the routing screen, which closes; returns what it started. */
    private static Intent route(Class<? extends Activity> router, Intent intent) {
        assertTrue(Robolectric.buildActivity(router, intent).setup().get().isFinishing());
        return nextStarted();
    }

    /**
     * Compares by class name, since the started intent names its target by component.
     */
    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aSharedFileReachesMainWhichOpensSaveFileOnItsFirstPage() {
        PreferenceHelper.getInstance().setGuideShown();
        PreferenceHelper.getInstance().setUserCookie("quqiid=7;qsession=abc;");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, FILE);
        for (Intent sent : new Intent[]{share, new Intent(Intent.ACTION_VIEW).setDataAndType(FILE, "application/pdf")}) {
            // Both a SEND carrying the file as EXTRA_STREAM and a VIEW of a PDF must resolve to
            // ProcessShareActivity, which checks the manifest's intent filters.
            assertEquals(ProcessShareActivity.class.getName(),
                    app().getPackageManager().resolveActivity(sent, 0).activityInfo.name);
        }
        Intent main = route(ProcessShareActivity.class, share);
        assertOpens(MainActivity.class, main);
        // The action reaches main unchanged.
        assertEquals(Intent.ACTION_SEND, main.getAction());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main);
        SystemWebView view = start(controller);
        // SaveFileActivity is not opened before the page has finished.
        assertNull(nextStarted());
        finishPage(view);
        Intent save = nextStarted();
        assertOpens(SaveFileActivity.class, save);
        assertEquals(FILE, save.getData());
        // A second page finish opens nothing, so the file is handed on only once.
        finishPage(view);
        assertNull(nextStarted());

        Uri other = Uri.parse("file:///sdcard/b.txt");
        // A new intent to the running main starts a screen with the new file straight away,
        // without another page finish.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, other));
        assertEquals(other, nextStarted().getData());
    }

    @Test
    public void allThreeEntriesRouteToGuideFirstThenMainWithACookieElseLoginKeepingTheIntent() {
        for (Class<? extends Activity> router : new Class[]{ProcessShareActivity.class, HandleOpenPage.class, HandleSharePage.class}) {
            // Clearing the preference file puts each router back to a first run.
            app().getSharedPreferences("quqi_preference", 0).edit().clear().commit();
            Intent started = route(router, new Intent(Intent.ACTION_VIEW, FILE));
            assertOpens(GuidePageActivity.class, started);
            // The guide receives the VIEW intent's data unchanged.
            assertEquals(FILE, started.getData());

            PreferenceHelper.getInstance().setGuideShown();
            started = route(router, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, FILE));
            assertOpens(LoginActivity.class, started);
            // The login intent keeps the file as the SEND extra.
            assertEquals(FILE, started.getParcelableExtra(Intent.EXTRA_STREAM));

            // Any stored cookie is enough to reach main, even this one with no quqiid.
            PreferenceHelper.getInstance().setUserCookie("qsession=abc;");
            started = route(router, new Intent(Intent.ACTION_VIEW, FILE));
            assertOpens(MainActivity.class, started);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    @Test
    public void onTheFirstRunTheFileGoesThroughGuideAndLoginToSaveFile() {
        server.addAccount("13800000001", "abc123", "云");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, FILE);
        for (Intent sent : new Intent[]{share, new Intent(Intent.ACTION_VIEW, FILE)}) {
            // Each pass starts from a fresh install so that the guide appears again.
            app().getSharedPreferences("quqi_preference", 0).edit().clear().commit();
            Intent guide = route(ProcessShareActivity.class, sent);
            assertOpens(GuidePageActivity.class, guide);
            // The close button is used, not start, and it leads to login because no cookie is
            // stored yet.
            Robolectric.buildActivity(GuidePageActivity.class, guide).setup().get().findViewById(R.id.iv_close).performClick();
            Intent login = nextStarted();
            assertOpens(LoginActivity.class, login);
            // logInOnScreen is expected to return the intent the login screen started after
            // signing in.
            Intent main = logInOnScreen(login, "13800000001", "abc123");
            assertOpens(MainActivity.class, main);

            SystemWebView view = start(Robolectric.buildActivity(MainActivity.class, main));
            finishPage(view);
            Intent save = nextStarted();
            assertOpens(SaveFileActivity.class, save);
            // The file survives the trip through guide, login and main to SaveFileActivity, for
            // both SEND and VIEW.
            assertEquals(FILE, save.getData());
        }
    }
}
