package com.dalvirex.ysoundtweaker;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the Inputs and the Outputs screen and the Apply button, which writes the moved volumes
 * into the device's mixer configuration file.
 */
public class MainActivity extends FragmentActivity
        implements Inputs.OnFragmentInteractionListener, Outputs.OnFragmentInteractionListener {

    /** The mixer configuration file that getVal reads and apply writes. */
    static String mixerpaths = "/system/etc/mixer_paths.xml";

    private static final Pattern VALUE0 = Pattern.compile("\\svalue0=\"(\\d+)\"");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A re-created activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.inputs, Inputs.newInstance(null, null))
                    .add(R.id.outputs, Outputs.newInstance(null, null))
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Returns the value0 of the mixer line called name, or "666" when the file has no such line
     * or can't be read.
     */
    public static String getVal(String name) {
        try {
            Matcher line = mixer(name).matcher(read());
            if (line.find()) {
                Matcher value = VALUE0.matcher(line.group());
                if (value.find()) {
                    return value.group(1);
                }
            }
        } catch (IOException e) {
            Log.e("getVal", e.toString());
        }
        return "666";
    }

    /** The Apply button: writes the lines of the bars that were let go since the last apply. */
    public void apply(View view) {
        if (!Inputs.unsaved() && !Outputs.unsaved()) {
            Toast.makeText(this, R.string.nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> lines = new ArrayList<String>();
        if (Inputs.retmusicchanged()) lines.add(Inputs.retmusic());
        if (Inputs.retextinchanged()) lines.add(Inputs.retextin());
        if (Inputs.retvoiceinchanged()) lines.add(Inputs.retvoicein());
        if (Inputs.retmic1changed()) lines.add(Inputs.retmic1());
        if (Inputs.retmic2changed()) lines.add(Inputs.retmic2());
        if (Outputs.retvoicechanged()) lines.add(Outputs.retvoiceout());
        if (Outputs.retdacchanged()) {
            lines.add(Outputs.retdac0());
            lines.add(Outputs.retdac1());
        }
        if (Outputs.retextchanged()) lines.add(Outputs.retextout());
        if (Outputs.retspeakerchanged()) lines.add(Outputs.retspeaker());
        try {
            String text = read();
            for (String line : lines) {
                Matcher name = NAME.matcher(line);
                name.find();
                text = mixer(name.group(1)).matcher(text).replaceAll(Matcher.quoteReplacement(line));
            }
            Writer writer = new FileWriter(mixerpaths);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.notapplied, e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        Inputs.unsavedremove();
        Outputs.unsavedremove();
        Toast.makeText(this, R.string.applied, Toast.LENGTH_SHORT).show();
    }

    /** Matches the whole mixer line called name, from "<mixer" to its ">". */
    private static Pattern mixer(String name) {
        return Pattern.compile("<mixer\\s+name=\"" + Pattern.quote(name) + "\"[^>]*>");
    }

    private static String read() throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new FileReader(mixerpaths);
        try {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
