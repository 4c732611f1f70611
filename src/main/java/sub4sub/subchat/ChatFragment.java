/*
 * Shows the newest chat messages stored under one language node and lets the signed-in user post a
 * new one. onCreateView builds a language list for the spinner from the device's available
 * locales, sets selectedLanguage to the device language and calls loadMessages. Picking a spinner
 * entry, pulling to refresh and sending a message each call loadMessages again. loadMessages reads
 * the five newest children once, rebuilds the VideoAdapter, and binds each row through showMessage
 * into MessageViewHolder.bind. lastLoadTime is set on every load and lets onRefresh drop pulls
 * that come too soon.
 */
package sub4sub.subchat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.ServerValue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import sub4sub.subchat.model.ChatMessage;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ChatFragment.OnFragmentInteractionListener} interface.
 */
public class ChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Swipe-to-refresh callbacks land in onRefresh(), which throttles them using lastLoadTime.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Wall-clock milliseconds of the last loadMessages call, whatever triggered it; the initial 0
     * lets the first pull through.
     */
    private long lastLoadTime = 0;
    /**
     * Language code used as the child node for both reading and posting. onCreateView replaces it
     * with the device code before the first load, and it becomes "all" when that spinner entry is
     * picked.
     */
    private String selectedLanguage = "all";
    /**
     * Pairs of (display name, code) in the same order as languageNames, so spinner position i maps
     * to languages.get(i).
     */
    ArrayList<Pair<String, String>> languages;
    ArrayList<String> languageNames;
    String deviceLanguageName;
    String deviceLanguageCode;
    private RecyclerView recyclerView;
    // cai nay dung de hien thi view
    VideoAdapter adapter;
    private ProgressDialog progressDialog;
    private Dialog messageDialog;

    // bien nay chua data tu may chu tra ve
    private ArrayList<ChatMessage> messages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Pair equality compares both fields, so locales that share a display name and a code
        // collapse into one entry; entries with a blank name or a blank code are skipped.
        Locale[] locales = Locale.getAvailableLocales();
        languages = new ArrayList<>();
        for (Locale l : locales) {
            Pair<String, String> language = new Pair<>(l.getDisplayLanguage(), l.getLanguage());
            if (language.first.trim().length() > 0 && language.second.trim().length() > 0 && !languages.contains(language)) {
                languages.add(language);
            }
        }

        // Sorted by display name with plain String.compareTo, which is case-sensitive and ignores
        // locale rules.
        Collections.sort(languages, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                return o1.first.compareTo(o2.first);
            }
        });

        String languageForAll = getString(R.string.all_language);
        if (languageForAll == null || languageForAll.length() == 0) {
            languageForAll = "All language";
        }

        // Inserted after sorting so it stays above the sorted names, then the device language is
        // inserted above it. The device language therefore comes first and may appear again at its
        // sorted place, with "all" second.
        languages.add(0, new Pair<>(languageForAll, "all"));
        deviceLanguageName = getActivity().getResources().getConfiguration().locale.getDisplayLanguage();
        deviceLanguageCode = getActivity().getResources().getConfiguration().locale.getLanguage();
        languages.add(0, new Pair<>(deviceLanguageName, deviceLanguageCode));

        selectedLanguage = deviceLanguageCode;
        languageNames = new ArrayList<>();
        for (Pair<String, String> l : languages) {
            languageNames.add(l.first);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, languageNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner languageSpinner = (Spinner) rootView.findViewById(R.id.spiner);
        languageSpinner.setAdapter(spinnerArrayAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // Only an entry with a non-empty code switches the node and reloads; otherwise the
                // selection is just logged.
                if (languages.get(i).second != null && languages.get(i).second.length() > 0) {
                    selectedLanguage = languages.get(i).second;
                    loadMessages();
                }
                Log.d("alex", "selected: " + languages.get(i).first + " / " + languages.get(i).second);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showMessageDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        progressDialog = new ProgressDialog(getContext());
        messageDialog = new Dialog(getContext());
        messageDialog.setContentView(R.layout.dialog_create_message);

        messages = new ArrayList<>();
        loadMessages();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRefresh() {
        // reload at most once every 10 seconds
        if (System.currentTimeMillis() - lastLoadTime > 10000) {
            loadMessages();
        } else {
            // A pull within 10 s of the last load only stops the spinner. For example, with a load
            // at 0 ms, a pull at 4000 ms is dropped and a pull at 12000 ms reloads.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, an interface with no
        // methods, or attaching throws a RuntimeException.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * lastLoadTime is set before the read starts, so the refresh throttle counts from the request
     * rather than from its result.
     */
    private void loadMessages() {
        lastLoadTime = System.currentTimeMillis();
        showProgress();
        swipeRefreshLayout.setRefreshing(true);
        DatabaseHelper.getMessageReference()
                .child(selectedLanguage)
                .orderByKey().limitToLast(5).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgress();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messages.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Children arrive in ascending key order and each is inserted at index 0, so
                    // the list ends up newest first: keys k1..k5 become [k5, k4, k3, k2, k1]. With
                    // the reversed layout, the newest message sits at the bottom.
                    messages.add(0, ds.getValue(ChatMessage.class));
                }
                adapter = new VideoAdapter(messages, new VideoAdapter.VideoBindListener() {
                    @Override
                    public void onBind(MessageViewHolder viewHolder, ChatMessage message) {
                        showMessage(viewHolder, message);
                    }
                });
                adapter.setActivity(getActivity());
                recyclerView.setAdapter(adapter);
                // Scrolls to the highest position, which holds the oldest of the loaded messages
                // and is drawn at the top of the reversed list.
                recyclerView.scrollToPosition(messages.size()-1);
                dismissProgress();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void showMessage(MessageViewHolder viewHolder, ChatMessage videoItem) {
        // Skips null entries so bind is never handed null.
        if (videoItem != null) {
            viewHolder.bind(videoItem);
        }
    }

    /**
     * Unlike the campaign screen's dialog, this one posts under selectedLanguage, which may be
     * "all", and reloads the list after sending.
     */
    private void showMessageDialog() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(messageDialog.getWindow()
                .getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // set to full screen width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        messageDialog.show();
        messageDialog.getWindow().setAttributes(lp);
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText videoLinkEdit = (EditText) messageDialog.findViewById(R.id.message_video_link);
        final EditText messageText = (EditText) messageDialog.findViewById(R.id.message_text);
        final TextView totalCoinView = (TextView) messageDialog.findViewById(R.id.message_total_coin);

        Button cancelButton = (Button) messageDialog.findViewById(R.id.btnCancel);
        Button sendButton = (Button) messageDialog.findViewById(R.id.btnSend);
        // Read from remote config on each opening, where a key with no value gives 0; the value is
        // both shown and stored in the message.
        final long costMessage = FirebaseRemoteConfig.getInstance().getLong("subchat_message_cost");
        totalCoinView.setText(String.format(getString(R.string.message_cost), costMessage));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        // Checks run in order: an empty link gets a toast, then newlines are stripped and the ID
        // is extracted. A MalformedURLException or a null ID shows Wrong link and keeps the dialog
        // open.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoLinkEdit.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.not_input_video_link), Toast.LENGTH_SHORT).show();
                } else {
                    String videoId = null;
                    try {
                        videoId = IntentExtras.extractVideoId(videoLinkEdit.getText().toString().replace("\n", ""));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if (videoId == null) {
                        Toast.makeText(getActivity(), "Wrong link", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // With no signed-in user nothing happens and the dialog stays open. Otherwise
                    // the dialog closes and the list reloads right after the write starts, without
                    // waiting for it to finish.
                    if (user != null) {
                        ChatMessage message = new ChatMessage(user.getUid(), user.getDisplayName(), videoId, messageText.getText().toString(), costMessage, ServerValue.TIMESTAMP);
                        DatabaseHelper.getMessageReference().child(selectedLanguage).push().setValue(message);
                        messageDialog.dismiss();
                        loadMessages();
                    }
                }

            }
        });
    }
}
