/*
 * Shows four output-volume sliders and loads their current readings from MainActivity.getVal on a
 * background thread. It turns slider positions into five mixer XML elements held in static
 * strings. onActivityCreated shows a blocking progress dialog and starts the loader, which posts
 * the readings to the UI thread to set or disable each slider and then dismisses the dialog. It
 * also attaches listeners that rebuild the strings on each change. Static flags note which sliders
 * the user has released; unsaved reports whether any is set and unsavedremove clears them, shared
 * by every instance.
 */
package com.dalvirex.ysoundtweaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link Outputs.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link Outputs#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Outputs extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Each flag is set only in its slider's onStopTrackingTouch, so loading never marks a slider
     * as changed.
     */
    static Boolean voicechanged=false;
    static   Boolean dacchanged=false;
    static   Boolean extchanged=false;
    static   Boolean speakerchanged=false;

    /**
     * Raw readings are written by the loading thread and consumed by the posted UI runnable. "666"
     * disables a slider instead of being parsed.
     */
    String voicebarval;
    SeekBar voicebar;
    String dacbarval;
    SeekBar dacbar;
    String extbarval;
    SeekBar extbar;
    String speakerbarval;
    SeekBar speakerbar;

    /**
     * Five elements come from four sliders, because dac0 and dac1 are both built from dacbar. Each
     * stays null until prepareforapply first runs.
     */
    static  String dac0;
    static  String dac1;
    static  String voiceout;
    static  String extout;
    static  String speaker;

    /**
     * Assigned before the loader starts and dismissed by the loader thread, then again in
     * onDetach.
     */
    ProgressDialog progress;
    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public Outputs() {
        // Required empty public constructor



    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Outputs.
     */
    // TODO: Rename and change types and number of parameters
    public static Outputs newInstance(String param1, String param2) {
        // Arguments travel in a Bundle so the framework can recreate the fragment through the
        // empty constructor and restore them.
        Outputs fragment = new Outputs();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without newInstance there are no arguments, and both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_outputs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TextView voicet = (TextView) getView().findViewById(R.id.voice);
        final TextView extt = (TextView) getView().findViewById(R.id.ext);
        // dact is the one title label for dacbar and is disabled along with it.
        final TextView dact = (TextView) getView().findViewById(R.id.dac0);
        final TextView speakert = (TextView) getView().findViewById(R.id.speaker);

        voicebar = (SeekBar) getView().findViewById(R.id.voicebar);
        final TextView voice = (TextView) getView().findViewById(R.id.voiceprogress);
        extbar = (SeekBar) getView().findViewById(R.id.extbar);
        final TextView ext = (TextView) getView().findViewById(R.id.extprogress);
        dacbar = (SeekBar) getView().findViewById(R.id.dacbar);
        final TextView dac = (TextView) getView().findViewById(R.id.dacprogress);
        speakerbar = (SeekBar) getView().findViewById(R.id.speakerbar);
        // This local shadows the static speaker string in onActivityCreated and its listeners.
        // prepareforapply still writes the static field.
        final TextView speaker = (TextView) getView().findViewById(R.id.speakerprogress);

        // The four readings are fetched off the UI thread, and the results reach the views through
        // runOnUiThread.
        // The thread keeps this activity, because getActivity() is null once the screen is left.
        final Activity activity = getActivity();
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                // Readings are fetched one at a time, so the dialog lasts for their sum. No
                // reading is fetched for Dac1, whose element just follows dacbar.
                voicebarval = MainActivity.getVal("Voice Output Volume");
                dacbarval = MainActivity.getVal("Dac0 Output Volume");
                extbarval = MainActivity.getVal("Ext Output Volume");
                speakerbarval = MainActivity.getVal("Speaker Volume");
                    // The runnable is queued for the UI thread, so progress.dismiss below may run
                    // before or after it.
                    activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Once the screen is left the fragment has no views left to fill.
                        if (getView() == null) {
                            return;
                        }


                        // Views are found again from the current hierarchy rather than from the
                        // outer locals.
                        final SeekBar voicebar = (SeekBar) getView().findViewById(R.id.voicebar);
                        final TextView voice = (TextView) getView().findViewById(R.id.voiceprogress);
                        final SeekBar extbar = (SeekBar) getView().findViewById(R.id.extbar);
                        final TextView ext = (TextView) getView().findViewById(R.id.extprogress);
                        final SeekBar dacbar = (SeekBar) getView().findViewById(R.id.dacbar);
                        final TextView dac = (TextView) getView().findViewById(R.id.dacprogress);
                        final SeekBar speakerbar = (SeekBar) getView().findViewById(R.id.speakerbar);
                        final TextView speaker = (TextView) getView().findViewById(R.id.speakerprogress);

                        // Exactly "666" greys out the slider, its label and its title. Otherwise
                        // the reading must be a decimal integer. For example, "55" shows "55 %"
                        // and sets progress 55, and that change fires the listener, which rebuilds
                        // the strings without setting voicechanged.
                        if (voicebarval.equals("666")) {
                            voicebar.setEnabled(false);
                            voice.setEnabled(false);
                            voicet.setEnabled(false);
                        } else{
                            voice.setText(voicebarval + " %");
                            voicebar.setProgress(Integer.parseInt(voicebarval));
                        }
                        if (dacbarval.equals("666")) {
                            dacbar.setEnabled(false);
                            dac.setEnabled(false);
                            dact.setEnabled(false);
                        }
                        else{
                            dac.setText(dacbarval + " %");
                            dacbar.setProgress(Integer.parseInt(dacbarval));
                        }
                        if (extbarval.equals("666")) {
                            extbar.setEnabled(false);
                            ext.setEnabled(false);
                            extt.setEnabled(false);
                        }
                        else{
                            ext.setText(extbarval + " %");
                            extbar.setProgress(Integer.parseInt(extbarval));
                        }
                        // After this last check prepareforapply runs once more. This builds
                        // elements even for sliders whose progress never changed and so never
                        // fired their listener.
                        if (speakerbarval.equals("666")) {
                            speakerbar.setEnabled(false);
                            speaker.setEnabled(false);
                            speakert.setEnabled(false);
                        }
                        else{
                            speakerbar.setProgress(Integer.parseInt(speakerbarval));
                            speaker.setText(speakerbarval + " %");
                        }prepareforapply();
                    }
                });
                progress.dismiss();
            }
        });
        // Shown before t.start() so progress is assigned before the thread can dismiss it. The
        // dialog is indeterminate and cannot be cancelled.
        progress = ProgressDialog.show(getActivity(), "Loading..",
                "Please Wait..", true, false);
        t.start();

        // These listeners are attached on the UI thread before the posted runnable can run, so
        // they see its setProgress calls.
        voicebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                prepareforapply();
                voice.setText(String.valueOf(i)+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing a touch counts as a change to save; the string itself was already
                // rebuilt while dragging.
                voicechanged=true;

            }
        });

        extbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                ext.setText(String.valueOf(i)+"%");
                prepareforapply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                extchanged=true;

            }
        });
        // Both the Dac0 and Dac1 strings change with this one slider.
        dacbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                dac.setText(String.valueOf(i)+"%");
                prepareforapply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dacchanged=true;

            }
        });
        speakerbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                speaker.setText(String.valueOf(i)+"%");
                prepareforapply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speakerchanged=true;
            }
        });
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards only while attached; mListener is null after onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener. A failed cast is rethrown naming the activity
            // that lacks it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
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
     * retdac0 and retdac1 always carry the same numbers and differ only in the mixer name.
     */
    public static String retdac0() {
        return dac0;
    }
    public static String retdac1() {
        return dac1;
    }
    public static String retvoiceout() {
        return voiceout;
    } public static String retextout() {
        return extout;
    } public static String retspeaker() {
        return speaker;
    }
    /**
     * Returns the boxed flag; unsaved unboxes it.
     */
    public static Boolean retdacchanged() {
        return dacchanged;
    }

    public static Boolean retvoicechanged() {
        return voicechanged;
    }
    public static Boolean retspeakerchanged() {
        return speakerchanged;
    }
    public static Boolean retextchanged() {
        return extchanged;
    }
    /**
     * True when any of the four sliders was released since the last unsavedremove. The || stops at
     * the first true flag.
     */
    public static boolean unsaved() {
        return  (retdacchanged() || retvoicechanged() || retspeakerchanged() || retextchanged());
    }

    /**
     * Clears all four flags together but leaves the built strings as they are.
     */
    public static void unsavedremove() {
       dacchanged=false;
        voicechanged=false;
        speakerchanged=false;
        extchanged=false;

    }
    /**
     * Rebuilds all five elements from the current slider positions, so any one change refreshes
     * every string. It needs the slider fields set in onActivityCreated. Each element repeats one
     * progress in value0 and value1. For example, dacbar at 70 gives value0="70" value1="70" under
     * both the Dac0 and Dac1 names. Unlike the input screen, no progress value is adjusted first.
     */
    public  void prepareforapply() {
        dac0 = "<mixer name=\"Dac0 Output Volume\" value0=\"" + String.valueOf(dacbar.getProgress()) + "\" value1=\"" + String.valueOf(dacbar.getProgress()) + "\" />";
        dac1 = "<mixer name=\"Dac1 Output Volume\" value0=\"" + String.valueOf(dacbar.getProgress()) + "\" value1=\"" + String.valueOf(dacbar.getProgress()) + "\" />";
        voiceout = "<mixer name=\"Voice Output Volume\" value0=\"" + String.valueOf(voicebar.getProgress()) + "\" value1=\"" + String.valueOf(voicebar.getProgress()) + "\" />";
        extout = "<mixer name=\"Ext Output Volume\" value0=\"" + String.valueOf(extbar.getProgress()) + "\" value1=\"" + String.valueOf(extbar.getProgress()) + "\" />";
        speaker = "<mixer name=\"Speaker Volume\" value0=\"" + String.valueOf(speakerbar.getProgress()) + "\" value1=\"" + String.valueOf(speakerbar.getProgress()) + "\" />";
    }
}
