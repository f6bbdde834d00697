/*
 * A preferences screen that stores a gender and an age-group choice and lets the user switch three
 * push-messaging topics on or off with Firebase Cloud Messaging. Everything is kept in the
 * "giPolisPref" shared preferences, and each topic's on/off flag is stored under the topic name
 * itself. onCreate must run before onCreateView: it copies the application's function mode into
 * functionMode, which manageMessagingTopics uses to choose production or development topic names
 * from manifest meta-data. Those names must be set before the switches read their flags. Flipping
 * a switch stores the new flag first. topicSubscription then reads that flag back, calls Firebase
 * and reports the result in a Snackbar.
 */
package com.renlavio.gipolis;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

public class fragmentPreferences extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Each unsuffixed field holds the Production or Development variant chosen by
     * manageMessagingTopics. They stay null until that method runs.
     */
    private String messagingTopicGi, messagingTopicGiProduction, messagingTopicGiDevelopment, messagingTopicGiPolis, messagingTopicGiPolisProduction, messagingTopicGiPolisDevelopment, messagingTopicPenteliSOS, messagingTopicPenteliSOSProduction, messagingTopicPenteliSOSDevelopment;
    private String messagingTopicChalandri, messagingTopicChalandriProduction, messagingTopicChalandriDevelopment, messagingTopicThira, messagingTopicThiraProduction, messagingTopicThiraDevelopment;

    private View view;
    /**
     * Static, so every instance shares it, and the last onCreate to run wins. Its value picks the
     * topic set in manageMessagingTopics.
     */
    public static String functionMode;
    public boolean subscriptionPenteliSOS;
    public Spinner spinnerGender1, spinnerAgeGroup1;
    public Switch switchPenteliSOS, switchChalandri, switchThira;
    /**
     * Both are created in onCreateView. One editor is shared by every listener and by the
     * asynchronous Firebase callbacks.
     */
    public SharedPreferences pref;
    public SharedPreferences.Editor prefeditor;
    public boolean subscriptionChalandri, subscriptionThira;


    /**
     * Set in onAttach to the hosting context and cleared in onDetach, so onButtonPressed does
     * nothing while detached.
     */
    private OnFragmentInteractionListener mListener;

    public fragmentPreferences() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment fragmentPreferences.
     */
    public static fragmentPreferences newInstance(String param1, String param2) {
        // The strings go into the arguments bundle, so they survive a recreation of the fragment;
        // onCreate reads them back from there.
        fragmentPreferences fragment = new fragmentPreferences();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Requires the app's Application class to be MyApplication, otherwise this cast throws
        // ClassCastException.
        MyApplication myApp = (MyApplication) getActivity().getApplication();
        functionMode = myApp.getFunctionMode();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_fragment_preferences, container, false);

        // MODE_PRIVATE keeps the file readable only by this app. The application context is used
        // so the preferences are not tied to the activity.
        pref = getActivity().getApplicationContext().getSharedPreferences("giPolisPref", Context.MODE_PRIVATE); // 0 - for private mode
        prefeditor = pref.edit();

        spinnerAgeGroup1 = view.findViewById(R.id.spinnerAgeGroup1);
        spinnerGender1 = view.findViewById(R.id.spinnerGender1);
        switchPenteliSOS = view.findViewById(R.id.switchPenteliSOS1);
        switchChalandri = view.findViewById(R.id.switchChalandri1);
        switchThira = view.findViewById(R.id.switchThira1);

        // The stored value is a spinner position, not a label. The default of 0 selects the first
        // item when nothing has been stored yet.
        int selectedGender = pref.getInt("selectedGender", 0);
        spinnerGender1.setSelection(selectedGender);

        spinnerGender1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // apply writes in the background, and the in-memory preferences update at once.
                prefeditor.putInt("selectedGender", position); // Storing integer
                prefeditor.apply();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same position-based storage as gender, under its own key, defaulting to the first item.
        int selectedAgeGroup = pref.getInt("selectedAgeGroup", 0);
        spinnerAgeGroup1.setSelection(selectedAgeGroup);

        spinnerAgeGroup1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefeditor.putInt("selectedAgeGroup", position); // Storing integer
                prefeditor.apply();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Must come before the getBoolean calls below, which use the topic names this method fills
        // in as preference keys.
        manageMessagingTopics();

        // With no stored flag the switch starts on. Showing this default does not subscribe to
        // anything by itself.
        subscriptionPenteliSOS = pref.getBoolean(messagingTopicPenteliSOS, true);
        Log.d("Constraints", "----subscriptionPenteliSOS=" + subscriptionPenteliSOS);

        // The state is shown before this method attaches its listener, so restoring it does not
        // call topicSubscription.
        switchPenteliSOS.setChecked(subscriptionPenteliSOS);
        switchPenteliSOS.setOnCheckedChangeListener(null);

        switchPenteliSOS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton pSoSbuttonView, boolean isChecked) {

                // The flag is stored before topicSubscription runs because that method decides
                // from the stored value, not from isChecked.
                prefeditor.putBoolean(messagingTopicPenteliSOS, isChecked); // Storing boolean - true/false
                prefeditor.apply();

                // Because apply updates memory immediately, this reads back the value just
                // written, for example false right after switching off.
                subscriptionPenteliSOS = pref.getBoolean(messagingTopicPenteliSOS, true);
                Log.d("Constraints", "----subscriptionPenteliSOS=" + subscriptionPenteliSOS);

                Log.d("Constraints", "isChecked=" + isChecked);
                // Runs on every toggle, so switching quickly on and off starts two Firebase
                // requests whose Snackbars may appear in either order.
                topicSubscription(messagingTopicPenteliSOS);

            }
        });

        // The same pattern as the PenteliSOS switch: read the flag with a default of true, show
        // it, then attach the listener that stores it and calls topicSubscription.
        subscriptionChalandri = pref.getBoolean(messagingTopicChalandri, true);
        Log.d("Constraints", "----subscriptionChalandri=" + subscriptionChalandri);
        switchChalandri.setChecked(subscriptionChalandri);
        switchChalandri.setOnCheckedChangeListener(null);

        switchChalandri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton Chalandributton, boolean isChecked) {

                prefeditor.putBoolean(messagingTopicChalandri, isChecked); // Storing boolean - true/false
                prefeditor.apply();

                subscriptionChalandri = pref.getBoolean(messagingTopicChalandri, true);
                Log.d("Constraints", "----subscriptionChalandri=" + subscriptionChalandri);

                Log.d("Constraints", "isChecked=" + isChecked);
                topicSubscription(messagingTopicChalandri);

            }
        });

        // The same pattern again, for the Thira topic.
        subscriptionThira = pref.getBoolean(messagingTopicThira, true);
        Log.d("Constraints", "----subscriptionChalandri=" + subscriptionThira);
        switchThira.setChecked(subscriptionThira);
        switchThira.setOnCheckedChangeListener(null);

        switchThira.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton Thirabutton, boolean isChecked) {

                prefeditor.putBoolean(messagingTopicThira, isChecked); // Storing boolean - true/false
                prefeditor.apply();

                subscriptionThira = pref.getBoolean(messagingTopicThira, true);
                Log.d("Constraints", "----subscriptionThira=" + subscriptionThira);

                Log.d("Constraints", "isChecked=" + isChecked);
                topicSubscription(messagingTopicThira);

            }
        });

        return view;
    }

    /**
     * Forwards the URI to the host only while attached; after onDetach the call is ignored.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other host makes attaching fail with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to the activity after it is
        // detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The stored flag, not the switch, decides whether to subscribe or unsubscribe. A topic with
     * no stored flag is treated as subscribe. The result arrives asynchronously and is reported
     * with a Snackbar on the activity's content view, which stays in place when the user leaves
     * this screen before the result arrives.
     */
    public void topicSubscription(String messagingTopic) {
        // Captured before the asynchronous call so the callbacks have a parent view for the
        // Snackbar.
        View snackbarParent = getActivity().findViewById(android.R.id.content);

        // Reads the flag the switch listener has just applied. For example, switching off stores
        // false, so this takes the unsubscribe branch.
        boolean messagingTopicSubscribe = pref.getBoolean(messagingTopic, true);
        Log.d("Constraints", "Subscription= " + messagingTopicSubscribe);
        if (messagingTopicSubscribe) {
            // subscribeToTopic returns a Task, and the listener runs once it finishes, whether it
            // succeeded or failed.
            FirebaseMessaging.getInstance().subscribeToTopic(messagingTopic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg;
                            if (task.isSuccessful()) {
                                // This only stages the value on the shared editor. It is saved by
                                // the next apply on prefeditor, for example the next toggle.
                                prefeditor.putBoolean(messagingTopic, true); // Storing boolean - true/false
                                Log.d("Constraints", "Subscribed to topic " + messagingTopic + " !");
                                msg = "Προγραμματοποιήθηκε η εγγραφή στο θέμα";
                            } else {
                                Log.d("Constraints", "Couldn't unsubscribe from topic " + messagingTopic + " !");
                                msg = "Η εγγραφή στο θέμα απέτυχε!";
                            }
                            Snackbar.make(snackbarParent, msg, Snackbar.LENGTH_LONG).show();
                        }
                    });
        } else {
            // The unsubscribe path mirrors the subscribe path: one Task, one completion listener,
            // and one Snackbar for either outcome.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(messagingTopic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg;
                            if (task.isSuccessful()) {
                                // As in the subscribe branch, this is only staged; nothing here
                                // calls apply.
                                prefeditor.putBoolean(messagingTopic, false); // Storing boolean - true/false
                                Log.d("Constraints", "Unubscribed from topic " + messagingTopic + " !");
                                msg = "Προγραμματοποιήθηκε η διαγραφή από το θέμα";
                            } else {
                                Log.d("Constraints", "Couldn't unsubscribe from topic " + messagingTopic + " !");
                                msg = "Η διαγραφή από το θέμα απέτυχε!";
                            }
                            Snackbar.make(snackbarParent, msg, Snackbar.LENGTH_LONG).show();
                        }
                    });
        }
    }

    public void manageMessagingTopics() {

        // Each name comes from a manifest meta-data entry with exactly this key. A missing entry
        // leaves the field null.
        messagingTopicGiProduction = getMetadata(getContext(), "messagingTopicGiProduction");
        messagingTopicGiDevelopment = getMetadata(getContext(), "messagingTopicGiDevelopment");
        messagingTopicGiPolisProduction = getMetadata(getContext(), "messagingTopicGiPolisProduction");
        messagingTopicGiPolisDevelopment = getMetadata(getContext(), "messagingTopicGiPolisDevelopment");
        messagingTopicPenteliSOSProduction = getMetadata(getContext(), "messagingTopicPenteliSOSProduction");
        messagingTopicPenteliSOSDevelopment = getMetadata(getContext(), "messagingTopicPenteliSOSDevelopment");

        messagingTopicChalandriProduction = getMetadata(getContext(), "messagingTopicChalandriProduction");
        messagingTopicChalandriDevelopment = getMetadata(getContext(), "messagingTopicChalandriDevelopment");
        messagingTopicThiraProduction = getMetadata(getContext(), "messagingTopicThiraProduction");
        messagingTopicThiraDevelopment = getMetadata(getContext(), "messagingTopicThiraDevelopment");

        Log.d("Constraints", "functionMode= " + functionMode);

        // Chooses which variant fills the unsuffixed topic fields. For example, "development"
        // makes messagingTopicThira equal messagingTopicThiraDevelopment.
        switch (functionMode) {
            case "production":
                messagingTopicGi = messagingTopicGiProduction;
                messagingTopicGiPolis = messagingTopicGiPolisProduction;
                messagingTopicPenteliSOS = messagingTopicPenteliSOSProduction;
                messagingTopicChalandri = messagingTopicChalandriProduction;
                messagingTopicThira = messagingTopicThiraProduction;
                break;
            case "development":
                messagingTopicGi = messagingTopicGiDevelopment;
                messagingTopicGiPolis = messagingTopicGiPolisDevelopment;
                messagingTopicPenteliSOS = messagingTopicPenteliSOSDevelopment;
                messagingTopicChalandri = messagingTopicChalandriDevelopment;
                messagingTopicThira = messagingTopicThiraDevelopment;
                break;
            // Any other mode string falls back to the production topics, the same as "production".
            default:

                messagingTopicGi = messagingTopicGiProduction;
                messagingTopicGiPolis = messagingTopicGiPolisProduction;
                messagingTopicPenteliSOS = messagingTopicPenteliSOSProduction;
                messagingTopicChalandri = messagingTopicChalandriProduction;
                messagingTopicThira = messagingTopicThiraProduction;

        }

    }

    private String getMetadata(Context context, String key) {
        try {
            // GET_META_DATA is required; without it, metaData is not filled in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Returns null when the key is absent or its value is not a string.
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // if we can't find it in the manifest, just return null
        }
        return null;
    }


}
