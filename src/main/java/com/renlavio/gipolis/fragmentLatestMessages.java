/*
 * Shows up to five recent messages that other code stores in the giPolisPref shared preferences,
 * with one fixed group of views per slot. The fragment reads optional string arguments and the
 * application-wide function mode in onCreate, binds five identical sets of views in onCreateView
 * and then fills them through updateMessagesList, which can be called again to refresh the slots.
 * Each slot is filled from six keys ending in its slot number and is shown only when its stored
 * timestamp is non-zero. Its date text comes from convertTimestampToDate and its sender line from
 * verbalizedSender. The hosting activity must implement OnFragmentInteractionListener, and
 * onAttach checks this.
 */
package com.renlavio.gipolis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class fragmentLatestMessages extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two arguments and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so one value is shared by every instance of this fragment; each onCreate overwrites
     * it with the application's current function mode.
     */
    public static String functionMode;

    private String mParam1;
    private String mParam2;
    /**
     * The host activity as listener: set in onAttach, cleared in onDetach, so it is null whenever
     * the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Views of message slot 1. Like the other four groups, these are null until onCreateView binds
     * them, and updateMessagesList needs all of them bound.
     */
    public ConstraintLayout layoutMessage1;
    public TextView textviewTitle1;
    public TextView textviewContentText1;
    public TextView textviewWhen1;
    public TextView textviewSubText1;
    public TextView textviewURL1;
    public TextView textviewSender1;

    /**
     * Slot 2 views, bound and filled the same way as slot 1.
     */
    public ConstraintLayout layoutMessage2;
    public TextView textviewTitle2;
    public TextView textviewContentText2;
    public TextView textviewWhen2;
    public TextView textviewSubText2;
    public TextView textviewURL2;
    public TextView textviewSender2;

    public ConstraintLayout layoutMessage3;
    public TextView textviewTitle3;
    public TextView textviewContentText3;
    public TextView textviewWhen3;
    public TextView textviewSubText3;
    public TextView textviewURL3;
    public TextView textviewSender3;

    public ConstraintLayout layoutMessage4;
    public TextView textviewTitle4;
    public TextView textviewContentText4;
    public TextView textviewWhen4;
    public TextView textviewSubText4;
    public TextView textviewURL4;
    public TextView textviewSender4;

    public ConstraintLayout layoutMessage5;
    public TextView textviewTitle5;
    public TextView textviewContentText5;
    public TextView textviewWhen5;
    public TextView textviewSubText5;
    public TextView textviewURL5;
    public TextView textviewSender5;


    public fragmentLatestMessages() {
        // Required empty public constructor
    }

    /**
     * Passes the values through an arguments Bundle rather than constructor parameters, because
     * the framework recreates fragments through the empty constructor and restores only that
     * Bundle. Either value may be null, and onCreate then reads null back.
     */
    public static fragmentLatestMessages newInstance(String param1, String param2) {
        fragmentLatestMessages fragment = new fragmentLatestMessages();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was created with the plain constructor; both
        // parameters then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The cast requires the application object to be a MyApplication. The activity is
        // available here because onCreate runs after onAttach.
        functionMode = ((MyApplication) getActivity().getApplication()).getFunctionMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_fragment_latest_messages, container, false);

        // Each slot has a container plus six text views. The containers are what
        // updateMessagesList shows or hides; the text views receive the slot's values.
        layoutMessage1 = rootview.findViewById(R.id.layoutMessage1);

        textviewTitle1 = rootview.findViewById(R.id.textviewTitle1);
        textviewContentText1 = rootview.findViewById(R.id.textviewContentText1);
        textviewWhen1 = rootview.findViewById(R.id.textviewWhen1);
        textviewSubText1 = rootview.findViewById(R.id.textviewSubText1);
        textviewURL1 = rootview.findViewById(R.id.textviewURL1);
        textviewSender1 = rootview.findViewById(R.id.textviewSender1);

        layoutMessage2 = rootview.findViewById(R.id.layoutMessage2);

        textviewTitle2 = rootview.findViewById(R.id.textviewTitle2);
        textviewContentText2 = rootview.findViewById(R.id.textviewContentText2);
        textviewWhen2 = rootview.findViewById(R.id.textviewWhen2);
        textviewSubText2 = rootview.findViewById(R.id.textviewSubText2);
        textviewURL2 = rootview.findViewById(R.id.textviewURL2);
        textviewSender2 = rootview.findViewById(R.id.textviewSender2);

        layoutMessage3 = rootview.findViewById(R.id.layoutMessage3);

        textviewTitle3 = rootview.findViewById(R.id.textviewTitle3);
        textviewContentText3 = rootview.findViewById(R.id.textviewContentText3);
        textviewWhen3 = rootview.findViewById(R.id.textviewWhen3);
        textviewSubText3 = rootview.findViewById(R.id.textviewSubText3);
        textviewURL3 = rootview.findViewById(R.id.textviewURL3);
        textviewSender3 = rootview.findViewById(R.id.textviewSender3);

        layoutMessage4 = rootview.findViewById(R.id.layoutMessage4);

        textviewTitle4 = rootview.findViewById(R.id.textviewTitle4);
        textviewContentText4 = rootview.findViewById(R.id.textviewContentText4);
        textviewWhen4 = rootview.findViewById(R.id.textviewWhen4);
        textviewSubText4 = rootview.findViewById(R.id.textviewSubText4);
        textviewURL4 = rootview.findViewById(R.id.textviewURL4);
        textviewSender4 = rootview.findViewById(R.id.textviewSender4);

        layoutMessage5 = rootview.findViewById(R.id.layoutMessage5);

        textviewTitle5 = rootview.findViewById(R.id.textviewTitle5);
        textviewContentText5 = rootview.findViewById(R.id.textviewContentText5);
        textviewWhen5 = rootview.findViewById(R.id.textviewWhen5);
        textviewSubText5 = rootview.findViewById(R.id.textviewSubText5);
        textviewURL5 = rootview.findViewById(R.id.textviewURL5);
        textviewSender5 = rootview.findViewById(R.id.textviewSender5);



        // This must run after every field above is bound, since it writes into all five slots.
        // Showing newer stored messages later requires calling it again.
        updateMessagesList();
        return rootview;
    }

    /**
     * Forwards the URI to the host. While the fragment is detached the listener is null, and the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time exposes a host that lacks the interface at once, rather than at
        // the first onButtonPressed.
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
        // Dropping the reference stops the fragment from calling into, or holding on to, an
        // activity it is no longer attached to.
        mListener = null;
    }

    /**
     * Reads five slots of six values each from preferences and renders them. It can run repeatedly
     * because every shown slot rewrites all of its text views, its subtext and its URL click
     * handler.
     */
    public void updateMessagesList() {

        String latestMessageBody1;
        Long latestMessageWhen1;
        String latestMessageTitle1;
        String latestMessageURL1;
        Integer latestMessagePriority1;
        String latestMessageSender1;

        String latestMessageBody2;
        Long latestMessageWhen2;
        String latestMessageTitle2;
        String latestMessageURL2;
        Integer latestMessagePriority2;
        String latestMessageSender2;

        String latestMessageBody3;
        Long latestMessageWhen3;
        String latestMessageTitle3;
        String latestMessageURL3;
        Integer latestMessagePriority3;
        String latestMessageSender3;

        String latestMessageBody4;
        Long latestMessageWhen4;
        String latestMessageTitle4;
        String latestMessageURL4;
        Integer latestMessagePriority4;
        String latestMessageSender4;

        String latestMessageBody5;
        Long latestMessageWhen5;
        String latestMessageTitle5;
        String latestMessageURL5;
        Integer latestMessagePriority5;
        String latestMessageSender5;


        // The code that stores the messages must use the same file name and mode, or every read
        // below returns its default.
        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("giPolisPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor;
        prefEditor = settings.edit();

        // Missing keys fall back to empty strings and zero. A slot that was never written
        // therefore reads as timestamp 0 and is hidden below.
        latestMessageTitle1 = settings.getString("latestMessageTitle1", "");
        latestMessageBody1 = settings.getString("latestMessageBody1", "");
        latestMessageURL1 = settings.getString("latestMessageURL1", "");
        latestMessageWhen1 = settings.getLong("latestMessageWhen1", 0);
        latestMessagePriority1 = settings.getInt("latestMessagePriority1", 0);
        latestMessageSender1 = settings.getString("latestMessageSender1", "");

        latestMessageTitle2 = settings.getString("latestMessageTitle2", "");
        latestMessageBody2 = settings.getString("latestMessageBody2", "");
        latestMessageURL2 = settings.getString("latestMessageURL2", "");
        latestMessageWhen2 = settings.getLong("latestMessageWhen2", 0);
        latestMessagePriority2 = settings.getInt("latestMessagePriority2", 0);
        latestMessageSender2 = settings.getString("latestMessageSender2", "");

        latestMessageTitle3 = settings.getString("latestMessageTitle3", "");
        latestMessageBody3 = settings.getString("latestMessageBody3", "");
        latestMessageURL3 = settings.getString("latestMessageURL3", "");
        latestMessageWhen3 = settings.getLong("latestMessageWhen3", 0);
        latestMessagePriority3 = settings.getInt("latestMessagePriority3", 0);
        latestMessageSender3 = settings.getString("latestMessageSender3", "");

        latestMessageTitle4 = settings.getString("latestMessageTitle4", "");
        latestMessageBody4 = settings.getString("latestMessageBody4", "");
        latestMessageURL4 = settings.getString("latestMessageURL4", "");
        latestMessageWhen4 = settings.getLong("latestMessageWhen4", 0);
        latestMessagePriority4 = settings.getInt("latestMessagePriority4", 0);
        latestMessageSender4 = settings.getString("latestMessageSender4", "");

        latestMessageTitle5 = settings.getString("latestMessageTitle5", "");
        latestMessageBody5 = settings.getString("latestMessageBody5", "");
        latestMessageURL5 = settings.getString("latestMessageURL5", "");
        latestMessageWhen5 = settings.getLong("latestMessageWhen5", 0);
        latestMessagePriority5 = settings.getInt("latestMessagePriority5", 0);
        latestMessageSender5 = settings.getString("latestMessageSender5", "");

        // The Long is unboxed for the comparison, so this is a numeric test. A value of 0, the
        // default for a missing key, marks an empty slot.
        if (latestMessageWhen1 != 0) {
            layoutMessage1.setVisibility(View.VISIBLE);
            // The stored sender code goes through verbalizedSender; an unknown or empty code
            // yields the fallback label.
            textviewSender1.setText(verbalizedSender(latestMessageSender1));
            textviewTitle1.setText(latestMessageTitle1);
            textviewContentText1.setText(latestMessageBody1);
            textviewURL1.setText(latestMessageURL1);
            // The stored value is treated as epoch milliseconds and shown in the device's time
            // zone.
            textviewWhen1.setText(convertTimestampToDate(latestMessageWhen1));
            // PRIORITY_HIGH shows the high-priority subtext and PRIORITY_NORMAL the normal one. Any
            // other value, including the default 0, blanks the subtext so text from an earlier call
            // is not left behind.
            if (latestMessagePriority1==RemoteMessage.PRIORITY_HIGH){
                textviewSubText1.setText(R.string.messageSubTextHigh);
            }
            else if (latestMessagePriority1==RemoteMessage.PRIORITY_NORMAL){
                textviewSubText1.setText(R.string.messageSubTextNormal);
            }
            else{
                textviewSubText1.setText("");
            }

            // Clearing first matters because the same view is reused across calls. If this slot
            // now has no URL, a listener attached for an earlier message would otherwise still
            // open the old address.
            textviewURL1.setOnClickListener( null );
            // An empty URL, the default for a missing key, leaves the text view with no click
            // action.
            if (!"".equals(latestMessageURL1)) {
                // The listener captures this call's URL value. A click therefore opens the address
                // stored when the list was last refreshed, not one written afterwards. Whatever
                // app resolves ACTION_VIEW for that URI handles the link.
                textviewURL1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(latestMessageURL1));
                        startActivity(i);
                    }
                });
            }

        }
        else{
            // INVISIBLE rather than GONE keeps the empty slot's space in the layout, so the
            // remaining slots do not shift position.
            layoutMessage1.setVisibility(View.INVISIBLE);
        }

        // Slots 2 to 5 repeat slot 1's logic with their own keys and views, so a change to how one
        // slot is handled has to be made in all five blocks.
        if (latestMessageWhen2 != 0) {
            layoutMessage2.setVisibility(View.VISIBLE);
            textviewSender2.setText(verbalizedSender(latestMessageSender2));
            textviewTitle2.setText(latestMessageTitle2);
            textviewContentText2.setText(latestMessageBody2);
            textviewURL2.setText(latestMessageURL2);
            textviewWhen2.setText(convertTimestampToDate(latestMessageWhen2));
            // The Integer is unboxed before ==, so this compares numeric values, not object
            // identity.
            if (latestMessagePriority2==RemoteMessage.PRIORITY_HIGH){
                textviewSubText2.setText(R.string.messageSubTextHigh);
            }
            else if (latestMessagePriority2==RemoteMessage.PRIORITY_NORMAL){
                textviewSubText2.setText(R.string.messageSubTextNormal);
            }
            else{
                textviewSubText2.setText("");
            }

            // Same reset-then-attach order as slot 1, so an earlier slot-2 URL never survives a
            // refresh that stored none.
            textviewURL2.setOnClickListener( null );
            if (!"".equals(latestMessageURL2)) {
                textviewURL2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(latestMessageURL2));
                        startActivity(i);
                    }
                });
            }

        }
        else{
            layoutMessage2.setVisibility(View.INVISIBLE);
        }

        if (latestMessageWhen3 != 0) {
            layoutMessage3.setVisibility(View.VISIBLE);
            textviewSender3.setText(verbalizedSender(latestMessageSender3));
            textviewTitle3.setText(latestMessageTitle3);
            textviewContentText3.setText(latestMessageBody3);
            textviewURL3.setText(latestMessageURL3);
            textviewWhen3.setText(convertTimestampToDate(latestMessageWhen3));
            if (latestMessagePriority3==RemoteMessage.PRIORITY_HIGH){
                textviewSubText3.setText(R.string.messageSubTextHigh);
            }
            else if (latestMessagePriority3==RemoteMessage.PRIORITY_NORMAL){
                textviewSubText3.setText(R.string.messageSubTextNormal);
            }
            else{
                textviewSubText3.setText("");
            }

            textviewURL3.setOnClickListener( null );
            if (!"".equals(latestMessageURL3)) {
                textviewURL3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(latestMessageURL3));
                        startActivity(i);
                    }
                });
            }

        }
        else{
            layoutMessage3.setVisibility(View.INVISIBLE);
        }

        if (latestMessageWhen4 != 0) {
            layoutMessage4.setVisibility(View.VISIBLE);
            textviewSender4.setText(verbalizedSender(latestMessageSender4));
            textviewTitle4.setText(latestMessageTitle4);
            textviewContentText4.setText(latestMessageBody4);
            textviewURL4.setText(latestMessageURL4);
            textviewWhen4.setText(convertTimestampToDate(latestMessageWhen4));
            if (latestMessagePriority4==RemoteMessage.PRIORITY_HIGH){
                textviewSubText4.setText(R.string.messageSubTextHigh);
            }
            else if (latestMessagePriority4==RemoteMessage.PRIORITY_NORMAL){
                textviewSubText4.setText(R.string.messageSubTextNormal);
            }
            else{
                textviewSubText4.setText("");
            }
            textviewURL4.setOnClickListener( null );
            if (!"".equals(latestMessageURL4)) {
                textviewURL4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(latestMessageURL4));
                        startActivity(i);
                    }
                });
            }
        }
        else{
            // Hidden slots keep whatever text they last showed; only the visibility changes until
            // a later refresh finds a non-zero timestamp.
            layoutMessage4.setVisibility(View.INVISIBLE);
        }

        if (latestMessageWhen5 != 0) {
            layoutMessage5.setVisibility(View.VISIBLE);
            textviewSender5.setText(verbalizedSender(latestMessageSender5));
            textviewTitle5.setText(latestMessageTitle5);
            textviewContentText5.setText(latestMessageBody5);
            textviewURL5.setText(latestMessageURL5);
            textviewWhen5.setText(convertTimestampToDate(latestMessageWhen5));
            if (latestMessagePriority5==RemoteMessage.PRIORITY_HIGH){
                textviewSubText5.setText(R.string.messageSubTextHigh);
            }
            else if (latestMessagePriority5==RemoteMessage.PRIORITY_NORMAL){
                textviewSubText5.setText(R.string.messageSubTextNormal);
            }
            else{
                textviewSubText5.setText("");
            }

            textviewURL5.setOnClickListener( null );
            if (!"".equals(latestMessageURL5)) {
                textviewURL5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(latestMessageURL5));
                        startActivity(i);
                    }
                });
            }

        }
        else{
            layoutMessage5.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The argument is read as milliseconds since the epoch and formatted in the device's default
     * time zone on a 24-hour clock. For example, a value larger by 3600000 shows an HH field one
     * hour later. A new formatter is built on each call.
     */
    public String convertTimestampToDate(long timestamp) {
        Date date = new Date(timestamp);
        Format format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return format.format(date);
    }

    public String verbalizedSender(String messageSender) {
        // Maps the code in two steps. The first switch turns one of five known strings into an
        // index from 0 to 4, and any other string leaves -1. The second switch turns the index
        // into a label, so -1 reaches the default. For example, the code in the third case gives
        // index 2 and the third label. A null argument makes the String switch throw
        // NullPointerException. The preference defaults used by updateMessagesList supply an empty
        // string instead, which ends at the default label.
        int result = -1;
        String returnvalue;
        switch (messageSender) {
            case "0201": result = 0; break;
            case "0202": result = 1; break;
            case "0204": result = 2; break;
            case "0205": result = 3; break;
            case "0206": result = 4; break;
        }

        switch (result) {
            case 0: returnvalue = "Από Example Company"; break;
            case 1: returnvalue = "Από Example App"; break;
            case 2: returnvalue = "Από Δήμο Άλφα"; break;
            case 3: returnvalue = "Από Δήμο Βήτα"; break;
            case 4: returnvalue = "Από Δήμο Γάμμα"; break;
            default: returnvalue = "Από Ακαθόριστο"; break;
        }
        return returnvalue;
    }

    /**
     * Implemented by the host activity; onAttach rejects any host that does not implement it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
