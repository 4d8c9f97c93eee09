/*
 * Robolectric tests that write a small mixer file into a temporary folder, point the static
 * MainActivity.mixerpaths at it and launch the app through Start.launch. They check what the
 * Inputs and Outputs screens show, how moving a bar rebuilds its line and sets the unsaved flags,
 * and what Apply writes back. The static path and the static unsaved flags of Inputs and Outputs
 * outlive a test, so setUp resets all three before each one.
 */
package com.dalvirex.ysoundtweaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Loading, moving bars and applying, through MainActivity started from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Voice Input Volume and Ext Output Volume are left out.
    private static final String MIXER = "<mixer_paths>\n"
            + "    <mixer name=\"Music Input Volume\" value0=\"40\" value1=\"40\" />\n"
            + "    <mixer name=\"Ext Input Volume\" value0=\"20\" value1=\"20\" />\n"
            + "    <mixer name=\"Mic1 Volume\" value0=\"30\" />\n"
            + "    <mixer name=\"Mic2 Volume\" value0=\"35\" />\n"
            + "    <mixer name=\"Voice Output Volume\" value0=\"65\" value1=\"65\" />\n"
            + "\t<mixer name=\"Dac0 Output Volume\" value0=\"75\" value1=\"75\" />\n"
            + "    <mixer name=\"Dac1 Output Volume\" value0=\"75\" value1=\"75\" />\n"
            + "    <mixer name=\"Speaker Volume\" value0=\"85\" value1=\"85\" />\n"
            + "    <path name=\"speaker\">\n        <ctl name=\"RX1 MIX1\" value=\"1\" />\n    </path>\n"
            + "</mixer_paths>\n";

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so a write made
     * by apply never reaches the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;

    @Before
    public void setUp() throws Exception {
        file = folder.newFile("mixer_paths.xml");
        Files.write(file.toPath(), MIXER.getBytes(StandardCharsets.UTF_8));
        // mixerpaths is static, so a path changed by an earlier test stays until it is set again
        // here.
        MainActivity.mixerpaths = file.getPath();
        // A test that moves a bar without a successful apply, such as
        // applyThatCannotWriteKeepsTheFlags, leaves the flags set; clearing them keeps the unsaved
        // assertions independent of test order.
        Inputs.unsavedremove();
        Outputs.unsavedremove();
    }

    @Test
    public void startShowsBothScreensAndApply() throws Exception {
        FragmentActivity activity = (FragmentActivity) Start.launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.inputs) instanceof Inputs);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.outputs) instanceof Outputs);
        assertEquals("Apply", ((TextView) activity.findViewById(R.id.apply)).getText().toString());
    }

    @Test
    public void inputsShowTheFileAndDisableAMissingControl() throws Exception {
        Activity activity = Start.launch();
        // Start.launch gives up after about 5 seconds without failing, so this checks that loading
        // really finished.
        assertFalse(Start.loading());
        assertShows(activity, R.id.musicbar, R.id.musicprogress, 40);
        assertShows(activity, R.id.extinbar, R.id.extinprogress, 20);
        assertShows(activity, R.id.mic1bar, R.id.mic1progress, 30);
        assertShows(activity, R.id.mic2bar, R.id.mic2progress, 35);
        // MIXER has no Voice Input Volume line, so getVal returns its "666" fallback for it, and
        // the test expects the bar, its label and its caption to be disabled.
        assertDisabled(activity, R.id.voiceinbar, R.id.voiceinprogress, R.id.voicein);
    }

    @Test
    public void outputsShowTheFileAndDisableAMissingControl() throws Exception {
        Activity activity = Start.launch();
        assertFalse(Start.loading());
        assertShows(activity, R.id.voicebar, R.id.voiceprogress, 65);
        assertShows(activity, R.id.dacbar, R.id.dacprogress, 75);
        assertShows(activity, R.id.speakerbar, R.id.speakerprogress, 85);
        assertDisabled(activity, R.id.extbar, R.id.extprogress, R.id.ext);
    }

    @Test
    public void unreadableFileDisablesEveryControl() throws Exception {
        // The file is never created, so read throws and getVal returns "666" for every name.
        MainActivity.mixerpaths = new File(folder.getRoot(), "missing.xml").getPath();
        Activity activity = Start.launch();
        assertDisabled(activity, R.id.musicbar, R.id.musicprogress, R.id.music);
        assertDisabled(activity, R.id.speakerbar, R.id.speakerprogress, R.id.speaker);
    }

    @Test
    public void leavingWhileLoadingNeitherCrashesNorLeavesTheDialog() throws Exception {
        // A FIFO holds each reading until the test opens it, so the screen is gone first.
        File fifo = new File(folder.getRoot(), "fifo.xml");
        // Opening a FIFO for reading blocks until something opens it for writing, which holds the
        // loading threads until the loop below.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        MainActivity.mixerpaths = fifo.getPath();
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that escape the loading threads after the activity is destroyed are collected
        // here instead of ending the run; the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The activity is created and destroyed while its loading threads are still blocked on
            // the FIFO.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            assertFalse(Start.loading());
            // workers() finds threads whose stacks are still inside Inputs or Outputs inner
            // classes; each read-write open gives a blocked reader a writer, and the loop repeats
            // until none are left.
            while (!workers().isEmpty()) {
                new RandomAccessFile(fifo, "rw").close();
                Thread.sleep(10);
            }
            // Runs whatever the finished threads posted to the main looper, now that the activity
            // is gone.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // List equality compares elements, so an empty CopyOnWriteArrayList equals List.of().
        assertEquals(List.of(), crashes);
    }

    @Test
    public void movingAnInputBarRebuildsItsLineAndMarksItUnsaved() throws Exception {
        Activity activity = Start.launch();
        SeekBar music = activity.findViewById(R.id.musicbar);
        // setProgress alone updates the label and the rebuilt line but leaves the unsaved flag
        // clear, as the next assertions show.
        music.setProgress(30);
        assertEquals("30%", text(activity, R.id.musicprogress));
        assertEquals("<mixer name=\"Music Input Volume\" value0=\"30\" value1=\"30\" />", Inputs.retmusic());
        // A bar that was not moved keeps the value read from the file.
        assertEquals("<mixer name=\"Ext Input Volume\" value0=\"20\" value1=\"20\" />", Inputs.retextin());
        assertFalse(Inputs.unsaved());
        // Only the end of a touch marks the screen unsaved.
        shadowOf(music).getOnSeekBarChangeListener().onStopTrackingTouch(music);
        assertTrue(Inputs.unsaved());

        // The bar is set to 3 but the test expects it, its label and its line to read 4.
        move(activity, R.id.mic2bar, 3);
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.mic2bar)).getProgress());
        assertEquals("4%", text(activity, R.id.mic2progress));
        assertEquals("<mixer name=\"Mic2 Volume\" value0=\"4\" />", Inputs.retmic2());
    }

    @Test
    public void theDacBarGivesBothDacLines() throws Exception {
        Activity activity = Start.launch();
        // One dac bar drives both the Dac0 and the Dac1 line.
        move(activity, R.id.dacbar, 50);
        assertEquals("50%", text(activity, R.id.dacprogress));
        assertEquals("<mixer name=\"Dac0 Output Volume\" value0=\"50\" value1=\"50\" />", Outputs.retdac0());
        assertEquals("<mixer name=\"Dac1 Output Volume\" value0=\"50\" value1=\"50\" />", Outputs.retdac1());
        assertTrue(Outputs.unsaved());
    }

    @Test
    public void applyWritesTheMovedLinesAndClearsTheFlags() throws Exception {
        Activity activity = Start.launch();
        move(activity, R.id.musicbar, 30);
        move(activity, R.id.dacbar, 50);
        activity.findViewById(R.id.apply).performClick();

        // Only the three moved value pairs change; the tab before the Dac0 line and the path block
        // must survive, since the mixer pattern replaces only the text from "<mixer" to its ">".
        String expected = MIXER
                .replace("\"Music Input Volume\" value0=\"40\" value1=\"40\"", "\"Music Input Volume\" value0=\"30\" value1=\"30\"")
                .replace("\"Dac0 Output Volume\" value0=\"75\" value1=\"75\"", "\"Dac0 Output Volume\" value0=\"50\" value1=\"50\"")
                .replace("\"Dac1 Output Volume\" value0=\"75\" value1=\"75\"", "\"Dac1 Output Volume\" value0=\"50\" value1=\"50\"");
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(Inputs.unsaved() || Outputs.unsaved());
        assertEquals("Applied", ShadowToast.getTextOfLatestToast());

        // A second launch reads the written file again, showing the new values are what the
        // screens load.
        Activity again = Start.launch();
        assertShows(again, R.id.musicbar, R.id.musicprogress, 30);
        assertShows(again, R.id.dacbar, R.id.dacprogress, 50);
    }

    @Test
    public void applyWithNothingUnsavedLeavesTheFileAlone() throws Exception {
        Activity activity = Start.launch();
        activity.findViewById(R.id.apply).performClick();
        // With no flag set, apply returns before reading or writing the file.
        assertEquals(MIXER, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Nothing to apply", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applyThatCannotWriteKeepsTheFlags() throws Exception {
        Activity activity = Start.launch();
        move(activity, R.id.speakerbar, 10);
        // Pointing the path at a directory makes read throw, so apply shows the "Not applied"
        // toast and returns before unsavedremove.
        MainActivity.mixerpaths = folder.getRoot().getPath();
        activity.findViewById(R.id.apply).performClick();
        assertTrue(Outputs.unsaved());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not applied"));
    }

    /** The fragments' loading threads that are still running. */
    private static Set<Thread> workers() {
        Set<Thread> workers = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Matches inner or anonymous classes such as Inputs$1; one such frame anywhere in
                // a stack counts the thread.
                if (frame.getClassName().matches(".*\\.(Inputs|Outputs)\\$.*")) {
                    workers.add(thread.getKey());
                }
            }
        }
        return workers;
    }

    /** Moves a bar as a user does: the progress changes, then the touch ends. */
    private static void move(Activity activity, int bar, int progress) {
        SeekBar seekBar = activity.findViewById(bar);
        seekBar.setProgress(progress);
        // Calls the listener directly, since setProgress does not end a touch.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShows(Activity activity, int bar, int label, int value) {
        assertEquals(value, ((SeekBar) activity.findViewById(bar)).getProgress());
        // startsWith lets a label such as "40%" match the value 40.
        assertTrue(text(activity, label).startsWith(String.valueOf(value)));
    }

    private static void assertDisabled(Activity activity, int bar, int label, int caption) {
        // A missing control disables the bar, its progress label and its caption together.
        assertFalse(activity.findViewById(bar).isEnabled());
        assertFalse(activity.findViewById(label).isEnabled());
        assertFalse(activity.findViewById(caption).isEnabled());
    }
}
