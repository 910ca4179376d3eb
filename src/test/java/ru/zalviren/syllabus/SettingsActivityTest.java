/*
 * Tests SettingsActivity under Robolectric against a local HTTPS process started from
 * stubs/ScheduleServer.java and kept in the static server field while it runs. Each test opens the
 * activity through open(), which runs the lifecycle and then polls until the progress bar is no
 * longer VISIBLE, draining the main looper between polls so that results posted from the
 * background load reach the views. Helpers read every spinner item, click a view by its string
 * label and read the "settings" SharedPreferences. The tests cover defaults, preselection from
 * saved settings, saving, the raw reply shown by about, back without saving, a failed load and
 * doGet on an unserved path.
 */
package ru.zalviren.syllabus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Static because JUnit makes a new test instance per test; null means no process is running,
     * so startServer launches a new one after a test stops it.
     */
    private static Process server;

    /**
     * Runs before every test but launches the process only when none is running, then waits for
     * port 443 to accept connections, since the child JVM compiles and starts the source file
     * asynchronously.
     */
    @Before
    public void startServer() throws Exception {
        if (server != null) return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScheduleServer.java")
                .inheritIO().start();
        // Polls every 100 ms; on attempt 300, after about 30 s, the last connection error is
        // rethrown and the test fails.
        for (int i = 0; ; i++) {
            // A successful connect only proves the port is bound; try-with-resources closes the
            // socket at once.
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * destroy followed by waitFor releases the port before the next start; resetting to null lets
     * a test call this mid-run and still get a server in later tests.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * Robolectric gives each test a fresh application, so these preferences start empty unless a
     * test seeds them.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static SettingsActivity open() throws Exception {
        // setup() drives the activity through create, start and resume before the list is awaited.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitForList(activity);
        return activity;
    }

    private static void waitForList(SettingsActivity activity) throws Exception {
        // After 200 polls of 50 ms, about 10 s, the assertion fails; idling the main looper runs
        // posted callbacks so the visibility can change.
        for (int i = 0; activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            assertTrue("list did not load", i < 200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<Object> list(SettingsActivity activity) {
        Spinner spinner = activity.findViewById(R.id.spinner_select);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i));
        return items;
    }

    private static void click(SettingsActivity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        // get(0) takes the first view showing the label and throws IndexOutOfBoundsException if
        // none does.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void opensWithDefaultsAndLoadsGroupsThenTeachers() throws Exception {
        SettingsActivity activity = open();
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertEquals(List.of("ИВТ-101", "ИВТ-102"), list(activity));

        ((Spinner) activity.findViewById(R.id.spinner_group_or_teacher)).setSelection(1);
        // Idling delivers the selection callback; the progress bar then being VISIBLE shows a new
        // load began.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        waitForList(activity);
        assertEquals(List.of("Иванов И. И.", "Петрова А. С."), list(activity));
    }

    @Test
    public void opensWithSavedSettingsAndPreselectsSavedTeacher() throws Exception {
        // Seeded before the activity is created so it reads them on start; isteacher is a string,
        // notify an int.
        prefs().edit().putString("group", "Петрова А. С.").putString("isteacher", "1")
                .putInt("notify", 0).putBoolean("showselectweek", true).commit();
        SettingsActivity activity = open();
        // Position 1 follows from the saved isteacher value "1".
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_group_or_teacher)).getSelectedItemPosition());
        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertEquals("Петрова А. С.", ((Spinner) activity.findViewById(R.id.spinner_select)).getSelectedItem());
    }

    @Test
    public void saveStoresChoicesAndFinishes() throws Exception {
        SettingsActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner_select)).setSelection(1);
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(false);
        ((Switch) activity.findViewById(R.id.switch2)).setChecked(true);
        click(activity, R.string.save);

        // Index 1 of the group list is the second group; isteacher is "0" because the type spinner
        // stays on its default.
        assertEquals("ИВТ-102", prefs().getString("group", null));
        assertEquals("0", prefs().getString("isteacher", null));
        // Unchecking switch1 is stored as notify 0, the same value that left it unchecked in the
        // previous test.
        assertEquals(0, prefs().getInt("notify", -1));
        assertTrue(prefs().getBoolean("showselectweek", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsServerReply() throws Exception {
        SettingsActivity activity = open();
        TextView debug = activity.findViewById(R.id.textView_debug);
        assertEquals(View.GONE, debug.getVisibility());
        click(activity, R.string.about);
        assertEquals(View.VISIBLE, debug.getVisibility());
        // The debug view shows the server's JSON body for the group list unchanged.
        assertEquals("{\"list\":[\"ИВТ-101\",\"ИВТ-102\"]}", debug.getText().toString());
    }

    @Test
    public void backStoresNothing() throws Exception {
        SettingsActivity activity = open();
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The unchecked switch must not reach the preferences when leaving by back.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void failedLoadKeepsPlaceholderAndShowsError() throws Exception {
        // With the port closed the load fails with a refused connection; the next test starts a
        // new server.
        stopServer();
        SettingsActivity activity = open();
        // The spinner keeps its single placeholder item, and the debug text begins with the
        // exception class name.
        assertEquals(List.of("1"), list(activity));
        String debug = ((TextView) activity.findViewById(R.id.textView_debug)).getText().toString();
        assertTrue(debug, debug.startsWith("java.net.ConnectException"));
    }

    @Test
    public void doGetThrowsOnUnservedPath() {
        // doGet is static, so no activity is needed; HttpURLConnection raises
        // FileNotFoundException when reading a 404 reply.
        assertThrows(java.io.FileNotFoundException.class,
                () -> SettingsActivity.doGet("https://schedule-server.example/api/v1/unknown.get"));
    }
}
