/*
 * Shows five input-volume sliders and loads their current readings from MainActivity.getVal on a
 * background thread. It turns each slider position into a mixer XML element held in a static
 * string. onActivityCreated does all the wiring. It shows a blocking progress dialog and starts
 * the loader, which posts the readings to the UI thread to set or disable each slider and then
 * dismisses the dialog. It also attaches listeners that rebuild the strings on every change.
 * Static flags record which sliders the user has released since the last reset, and every instance
 * shares these flags and strings.
 */
package com.dalvirex.ysoundtweaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Inputs.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Inputs#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Inputs extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

     /**
      * Each flag is set true only in its slider's onStopTrackingTouch, so setProgress calls made
      * while loading never mark a slider as changed. unsavedremove clears all five flags together.
      */
     static Boolean musicchanged=false;
    static   Boolean extinchanged=false;
    static   Boolean voiceinchanged=false;
    static   Boolean mic1changed=false;
    static   Boolean mic2changed=false;

    /**
     * Raw readings are written by the loading thread and read by the posted UI runnable. A reading
     * of "666" disables the matching slider instead of being parsed.
     */
    String musicbarval;
    SeekBar musicbar;
    String extinbarval;
    SeekBar extinbar;
    String voiceinbarval;
    SeekBar voiceinbar;
    String mic1barval;
    SeekBar mic1bar;
    String mic2barval;
    SeekBar mic2bar;

    /**
     * prepareforapply rebuilds these mixer elements and the static ret getters expose them. They
     * stay null until prepareforapply first runs. Being static, they hold whatever the most recent
     * instance wrote.
     */
    static String music;
    static String extin;
    static String voicein;
    static String mic1;
    static String mic2;

    /**
     * Assigned just before the loading thread starts. That thread dismisses it after posting its
     * UI work, and onDetach dismisses it again.
     */
    ProgressDialog progress;
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public Inputs() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Inputs.
     */
    // TODO: Rename and change types and number of parameters
    public static Inputs newInstance(String param1, String param2) {
        // Arguments go into a Bundle so the framework can recreate the fragment through the
        // no-argument constructor and restore them. onCreate reads them back.
        Inputs fragment = new Inputs();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the constructor instead of
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_inputs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout. The title labels are kept as finals so the posted runnable can disable them.
        final TextView musict = (TextView) getView().findViewById(R.id.music);
        final TextView extint = (TextView) getView().findViewById(R.id.extin);
        final TextView voiceint = (TextView) getView().findViewById(R.id.voicein);
        final TextView mic1t = (TextView) getView().findViewById(R.id.mic1);
        final TextView mic2t = (TextView) getView().findViewById(R.id.mic2);
        musicbar = (SeekBar) getView().findViewById(R.id.musicbar);
        // This local TextView shadows the static music string inside onActivityCreated and its
        // listeners. prepareforapply lies outside this scope and still writes the static field.
        final TextView music = (TextView) getView().findViewById(R.id.musicprogress);
        extinbar = (SeekBar) getView().findViewById(R.id.extinbar);
        final TextView extin = (TextView) getView().findViewById(R.id.extinprogress);
        voiceinbar = (SeekBar) getView().findViewById(R.id.voiceinbar);
        final TextView voicein = (TextView) getView().findViewById(R.id.voiceinprogress);
        mic1bar = (SeekBar) getView().findViewById(R.id.mic1bar);
        final TextView mic1 = (TextView) getView().findViewById(R.id.mic1progress);
        mic2bar = (SeekBar) getView().findViewById(R.id.mic2bar);
        final TextView mic2 = (TextView) getView().findViewById(R.id.mic2progress);

        // The five readings are fetched off the UI thread, and every view change is posted back
        // through runOnUiThread.
        // The thread keeps this activity, because getActivity() is null once the screen is left.
        final Activity activity = getActivity();
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                // The five getVal calls run one after another on this worker thread, so the dialog
                // stays up for their combined time.
                musicbarval = MainActivity.getVal("Music Input Volume");
                extinbarval = MainActivity.getVal("Ext Input Volume");
                voiceinbarval = MainActivity.getVal("Voice Input Volume");
                mic1barval = MainActivity.getVal("Mic1 Volume");
                mic2barval = MainActivity.getVal("Mic2 Volume");

                // runOnUiThread queues this runnable because the caller is not the UI thread. As a
                // result, progress.dismiss below can run before or after the views are filled in.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Once the screen is left the fragment has no views left to fill.
                        if (getView() == null) {
                            return;
                        }

                        Log.e("TH2", "Start");
                        // Views are looked up again from the current view hierarchy rather than
                        // taken from the outer locals.
                        final SeekBar musicbar = (SeekBar) getView().findViewById(R.id.musicbar);
                        final TextView music = (TextView) getView().findViewById(R.id.musicprogress);
                        final SeekBar extinbar = (SeekBar) getView().findViewById(R.id.extinbar);
                        final TextView extin = (TextView) getView().findViewById(R.id.extinprogress);
                        final SeekBar voiceinbar = (SeekBar) getView().findViewById(R.id.voiceinbar);
                        final TextView voicein = (TextView) getView().findViewById(R.id.voiceinprogress);
                        final SeekBar mic1bar = (SeekBar) getView().findViewById(R.id.mic1bar);
                        final TextView mic1 = (TextView) getView().findViewById(R.id.mic1progress);
                        final SeekBar mic2bar = (SeekBar) getView().findViewById(R.id.mic2bar);
                        final TextView mic2 = (TextView) getView().findViewById(R.id.mic2progress);

                        // A reading of exactly "666" greys out the slider, its percentage label
                        // and its title. Any other reading must parse as a decimal integer, or
                        // parseInt throws. For example, "40" sets progress 40 and shows "40 %".
                        // That change fires onProgressChanged, which rebuilds the strings without
                        // setting musicchanged.
                        if (musicbarval.equals("666")) {
                            musicbar.setEnabled(false);
                            music.setEnabled(false);
                            musict.setEnabled(false);
                        } else {
                            musicbar.setProgress(Integer.parseInt(musicbarval));
                            music.setText(musicbarval + " %");
                        }
                        if (extinbarval.equals("666")) {
                            extinbar.setEnabled(false);
                            extin.setEnabled(false);
                            extint.setEnabled(false);
                        } else {

                            extinbar.setProgress(Integer.parseInt(extinbarval));
                            extin.setText(extinbarval + " %");
                        }
                        if (voiceinbarval.equals("666")) {
                            voiceinbar.setEnabled(false);
                            voicein.setEnabled(false);
                            voiceint.setEnabled(false);
                        } else {
                            voiceinbar.setProgress(Integer.parseInt(voiceinbarval));
                            voicein.setText(voiceinbarval + " %");
                        }
                        if (mic1barval.equals("666")) {
                            mic1bar.setEnabled(false);
                            mic1.setEnabled(false);
                            mic1t.setEnabled(false);
                        } else {
                            mic1bar.setProgress(Integer.parseInt(mic1barval));
                            mic1.setText(mic1barval + " %");
                        }
                        if (mic2barval.equals("666")) {
                            mic2bar.setEnabled(false);
                            mic2.setEnabled(false);
                            mic2t.setEnabled(false);
                        } else {
                            mic2bar.setProgress(Integer.parseInt(mic2barval));
                            mic2.setText(mic2barval + " %");
                        }
                        // Runs once more after all five checks. This builds strings even for
                        // sliders whose progress never changed, and so never fired
                        // onProgressChanged, including disabled ones, which keep their default
                        // progress.
                        prepareforapply();
                    }
                });
                progress.dismiss();
            }
        });
        // Shown before t.start() so the field is assigned before the thread can reach
        // progress.dismiss. The dialog is indeterminate and cannot be cancelled.
        progress = ProgressDialog.show(getActivity(), "Loading..",
                "Please Wait..", true, false);
        t.start();



        // onActivityCreated runs on the UI thread, so the posted runnable cannot run until it
        // returns. The listeners are therefore in place in time to see the runnable's setProgress
        // calls.
        musicbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Fires for user drags and for programmatic setProgress alike. This label reads
                // "N%", while the loader writes "N %".
                prepareforapply();
                music.setText(String.valueOf(i)+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release of a touch marks the slider as changed. The value itself is
                // already in the static string from onProgressChanged.
                musicchanged=true;
            }
        });
        extinbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                prepareforapply();
                extin.setText(String.valueOf(i)+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                extinchanged=true;

            }
        });
        voiceinbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                prepareforapply();
                voicein.setText(String.valueOf(i)+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                voiceinchanged=true;

            }
        });
        mic1bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                prepareforapply();
                mic1.setText(String.valueOf(i)+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mic1changed=true;
            }
        });
        mic2bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                mic2.setText(String.valueOf(i)+"%");
                prepareforapply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mic2changed=true;
            }
        });


    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards to the host activity only while attached; mListener is null after onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with the
            // activity's name, so the crash names the class that lacks it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * True when any of the five sliders has been released since the last unsavedremove. Each
     * Boolean is unboxed for the ||, which stops at the first true.
     */
    public static boolean unsaved() {
        return  (retmusicchanged() || retextinchanged() || retvoiceinchanged() || retmic1changed() || retmic2changed());
    }
    /**
     * Resets all five flags at once. The static strings are untouched and keep their last built
     * values.
     */
    public static void unsavedremove() {
        musicchanged=false;
        extinchanged=false;
        voiceinchanged=false;
        mic1changed=false;
        mic2changed=false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // A "Loading.." dialog still showing would outlive the activity's window.
        progress.dismiss();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Returns the last element built by prepareforapply, or null if no instance has run it yet.
     */
    public static String retmusic() {
        return music;
    }

    public static String retextin() {
        return extin;
    }
    public static String retvoicein() {
        return voicein;
    }

    public static String retmic1() {
        return mic1;
    }
    public static String retmic2() {
        return mic2;
    }
    /**
     * Returns the boxed flag as is; callers such as unsaved unbox it.
     */
    public static Boolean retmusicchanged() {
        return musicchanged;
    }

    public static Boolean retextinchanged() {
        return extinchanged;
    }

    public static Boolean retvoiceinchanged() {
        return voiceinchanged;
    }
    public static Boolean retmic1changed() {
        return mic1changed;
    }

    public static Boolean retmic2changed() {
        return mic2changed;
    }
    /**
     * Reads all five sliders and rebuilds every element, so one slider's change refreshes all five
     * strings. It needs the slider fields assigned in onActivityCreated. A mic2 progress of
     * exactly 3 is first moved to 4. That setProgress fires the mic2 listener, which calls this
     * method again, sees 4 and builds the strings; the outer call then rebuilds them with the same
     * values.
     */
    public void prepareforapply() {
        if(mic2bar.getProgress() == 3){mic2bar.setProgress(4);}
// The three stereo controls repeat one progress in value0 and value1. For example, progress 40
// gives value0="40" value1="40" under the Music Input Volume name. The two mic elements carry
// value0 only.
music = "<mixer name=\"Music Input Volume\" value0=\"" + String.valueOf(musicbar.getProgress()) + "\" value1=\"" + String.valueOf(musicbar.getProgress()) + "\" />";
        extin = "<mixer name=\"Ext Input Volume\" value0=\"" + String.valueOf(extinbar.getProgress()) + "\" value1=\"" + String.valueOf(extinbar.getProgress()) + "\" />";
        voicein = "<mixer name=\"Voice Input Volume\" value0=\"" + String.valueOf(voiceinbar.getProgress()) + "\" value1=\"" + String.valueOf(voiceinbar.getProgress()) + "\" />";
        mic1 = "<mixer name=\"Mic1 Volume\" value0=\"" + String.valueOf(mic1bar.getProgress()) + "\" />";
        mic2 = "<mixer name=\"Mic2 Volume\" value0=\"" + String.valueOf(mic2bar.getProgress()) + "\" />";
        Log.e("TAG", extin+voicein);
    }

}
