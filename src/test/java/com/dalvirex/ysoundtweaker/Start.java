/*
 * Runs the app against a chosen mixer file and prints each caption with its progress label, and
 * supplies the launch and loading helpers that MainActivityTest uses. launch resolves the launcher
 * activity from the manifest's launch intent, builds it with Robolectric, then alternates short
 * sleeps with main-looper idling while loading reports a shown dialog.
 */
package com.dalvirex.ysoundtweaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric and prints what each screen shows:
 * mvn -q test -Dtest=Start [-Dmixer=FILE]. Without -Dmixer it reads a fresh copy of
 * stubs/mixer_paths.xml. The default test run leaves this out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String mixer = System.getProperty("mixer");
        if (mixer == null || mixer.isEmpty()) {
            // The stub is copied into target so the run works on a copy; REPLACE_EXISTING lets
            // repeated runs overwrite it.
            mixer = "target/mixer_paths.xml";
            Files.copy(new File("stubs/mixer_paths.xml").toPath(), new File(mixer).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        MainActivity.mixerpaths = mixer;
        Activity activity = launch();
        System.out.println("Mixer file: " + mixer);
        // Captions and labels are parallel arrays; they differ only for the dac entry, whose
        // caption id is dac0 and whose label id is dacprogress.
        String[] captions = {"music", "extin", "voicein", "mic1", "mic2", "voice", "dac0", "ext", "speaker"};
        String[] labels = {"music", "extin", "voicein", "mic1", "mic2", "voice", "dac", "ext", "speaker"};
        for (int i = 0; i < captions.length; i++) {
            // getIdentifier looks the id up by name at run time and returns 0 for an unknown name.
            TextView caption = activity.findViewById(id(activity, captions[i]));
            TextView label = activity.findViewById(id(activity, labels[i] + "progress"));
            System.out.println(caption.getText() + ": " + label.getText()
                    + (caption.isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("[" + ((TextView) activity.findViewById(R.id.apply)).getText() + "]");
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Starts the launcher activity from the launch intent that the manifest gives, and waits
     * until both screens have loaded and closed their "Loading.." dialogs.
     */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // At most 500 rounds of 10 ms, about 5 seconds; after that it returns with the dialog
        // still showing, so callers check loading themselves.
        for (int i = 0; i < 500 && loading(); i++) {
            Thread.sleep(10);
            // Runs the tasks posted to the main looper in the meantime, so dialogs can be closed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were later dismissed, so only one still
            // showing counts as loading.
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
