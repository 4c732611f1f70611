/*
 * Lists the campaigns read once from the campaign index in the database, and lets the user start a
 * new sub, view or like campaign or post a paid chat message. onCreateView builds the two dialogs
 * and the ID lists, then calls loadCampaigns. Its callback builds a CampaignAdapter, and as the
 * adapter binds each row it calls back into addCampaignItem, which fills the row and collects
 * video IDs into videoIds and likeIds. The add button opens showCampaignOptions only after loading
 * has finished and while the list is under the limit. The chosen option launches ChonVideoActivity
 * with request code 1234, and a successful result runs loadCampaigns again.
 */
package sub4sub.subchat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.List;

import sub4sub.subchat.model.Campaign;
import sub4sub.subchat.model.CampaignIndex;
import sub4sub.subchat.model.ChatMessage;
import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.ServerClock;

/**
 * A simple {@link Fragment} subclass.
 */
public class CampaignFragment extends Fragment {
    private RecyclerView recyclerView;
    // cai nay dung de hien thi view
    CampaignAdapter adapter;
    private ProgressDialog progressDialog;
    private RelativeLayout noCampaignLayout;
    /**
     * Created once with its layout and reused, so text typed into its fields stays between
     * openings, and showMessageDialog registers the button listeners again on each show.
     */
    private Dialog messageDialog;
    /**
     * Picker for the four campaign kinds, built once in onCreateView and shown again by each call
     * to showCampaignOptions.
     */
    private Dialog accountDialog;

    // video ids of sub and like campaigns, passed on to the video picker
    private ArrayList<String> videoIds;
    /**
     * Both lists are filled only from the adapter's bind callbacks, so they hold IDs only for rows
     * the adapter has bound; both are cleared at the start of each successful load.
     */
    private ArrayList<String> likeIds;

    /**
     * Stays false until half a second after a successful load; while it is false the add button
     * only shows a please-wait toast.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sub_campaign, container, false);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!loaded) {
                    Toast.makeText(getActivity(), getString(R.string.please_wait_loading_campaign), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cap on listed campaigns is 5, or 10 when MyChannelApplication.isVip is set.
                // For example, a non-VIP user with 5 rows gets the limitation dialog, with 5
                // filled into its text, instead of the options.
                int limitCampaign = 5;
                if (MyChannelApplication.isVip) {
                    limitCampaign = 10;
                }
                // A null adapter means no load has finished yet, so the count check is skipped.
                if (adapter != null && adapter.getItemCount() >= limitCampaign) {
                    try {
                        IntentExtras.showDialog(getContext(), getString(R.string.campaign_limitation), String.format(getString(R.string.campaign_limitation_details), limitCampaign));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    showCampaignOptions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Both dialogs get their content views only here; showMessageDialog and
        // showCampaignOptions look up their child views each time they open.
        messageDialog = new Dialog(getContext());
        messageDialog.setContentView(R.layout.dialog_create_message);
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        progressDialog = new ProgressDialog(getContext());
        noCampaignLayout = (RelativeLayout) rootView.findViewById(R.id.no_campaign_layout);
        accountDialog = new Dialog(getContext());
        accountDialog.setContentView(R.layout.dialog_chose_account_layout);

        videoIds = new ArrayList<>();
        likeIds = new ArrayList<>();

        // Starts the first asynchronous read; the list, the empty-state view and loaded are set
        // only in its callback.
        loadCampaigns();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // recyclerView must already be assigned here, which onCreateView does before this callback
        // runs.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws adapter position 0 at the bottom and later positions above it.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void dismissProgress() {
        try {
            // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity has gone away; it is caught and logged so a
            // late database callback does not crash.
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
        // 1234 is the request code used by all three picker launches in showCampaignOptions. Only
        // RESULT_OK reloads, so a cancelled picker leaves the list as it is.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            loadCampaigns();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnCampaignInteractionListener or attaching fails with a
        // RuntimeException; the interface declares no methods, so implementing it is the whole
        // requirement.
        if (!(context instanceof OnCampaignInteractionListener)) {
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

    public interface OnCampaignInteractionListener {
    }

    /**
     * Reads the campaign index once, without following later changes, and keeps the progress
     * dialog up during the read. On success it rebuilds the adapter from scratch rather than
     * updating the old one.
     */
    private void loadCampaigns() {
        ServerClock.getInstance().getServerTime().getTime();
        showProgress();
        // A failed read hides the progress dialog but leaves loaded false, so the add button keeps
        // asking the user to wait.
        DatabaseHelper.getCampaignIndexRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgress();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared before the new adapter is set because its binds refill them; without
                // this, a reload would keep IDs of campaigns that no longer exist.
                videoIds.clear();
                likeIds.clear();
                List<Pair<String, CampaignIndex>> campaigns = new ArrayList<Pair<String, CampaignIndex>>();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    CampaignIndex index = postSnapshot.getValue(CampaignIndex.class);
                    // Entries that fail to parse are dropped, as are entries whose key is empty or
                    // exactly "wrongkey". Each pair keeps the snapshot's own key next to the
                    // parsed index, and the list keeps the database child order.
                    if (index != null && !index.getKey().equals("") && !index.getKey().equals("wrongkey")) {
                        campaigns.add(new Pair<>(postSnapshot.getKey(), index));
                    }
                }
                // The adapter hands each bound row to onCampaignBind with its holder and campaign
                // objects, and this fragment fills the row in addCampaignItem.
                adapter = new CampaignAdapter(campaigns, new CampaignAdapter.OnCampaignClickListener() {
                    @Override
                    public void onCampaignBind(CampaignViewHolder holder, SubCampaign subCampaign, VideoOrder videoOrder, Campaign campaign) {
                        addCampaignItem(holder, subCampaign, videoOrder, campaign);
                    }
                });
                adapter.setContext(getActivity());
                recyclerView.setAdapter(adapter);
                // The empty-state layout shows only when no index entry passed the filter.
                if (adapter.getItemCount() == 0) {
                    noCampaignLayout.setVisibility(View.VISIBLE);
                } else {
                    noCampaignLayout.setVisibility(View.GONE);
                }
                dismissProgress();
                // loaded turns true 500 ms after the list is set, so add-button taps in that
                // window still get the please-wait toast.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        loaded = true;
                    }
                }, 500);


            }
        });
    }

    /**
     * At most one branch runs, tested in the order sub, view, like; if all three objects are null
     * the row is left untouched. Each branch builds the thumbnail address by putting the video ID
     * into a fixed image path. It then passes the current count, the ordered count and the
     * matching type constant from DatabaseHelper.
     */
    private void addCampaignItem(CampaignViewHolder viewHolder, SubCampaign subCampaign, VideoOrder videoOrder, Campaign campaign) {
        if (subCampaign != null) {
            // Only sub campaigns with isIp true are recorded. View campaigns never add to either
            // list, and like campaigns go into likeIds under the same isIp test.
            if (subCampaign.isIp()) {
                videoIds.add(subCampaign.getVideoId());
            }
            viewHolder.bindThumbnail("https://img.youtube.com/vi/" + subCampaign.getVideoId() + "/0.jpg", DatabaseHelper.subCampaignType, getContext());
            viewHolder.bindStats(subCampaign.getCurSub(), subCampaign.getOrder(), DatabaseHelper.subCampaignType);
        } else if (videoOrder != null) {
            viewHolder.bindThumbnail("https://img.youtube.com/vi/" + videoOrder.getVideoId() + "/0.jpg", DatabaseHelper.viewCampaignType, getContext());
            viewHolder.bindStats(videoOrder.getCurView(), videoOrder.getOrder(), DatabaseHelper.viewCampaignType);
        } else if (campaign != null) {
            if (campaign.isIp()) {
                likeIds.add(campaign.getVideoId());
            }
            viewHolder.bindThumbnail("https://img.youtube.com/vi/" + campaign.getVideoId() + "/0.jpg", DatabaseHelper.likeCampaignType, getContext());
            viewHolder.bindStats(campaign.getCurLike(), campaign.getOrder(), DatabaseHelper.likeCampaignType);
        }
    }

    /**
     * Shows the kind picker at full screen width with a transparent background, then sets
     * listeners on its cancel button and its four option rows, replacing those set on earlier
     * openings.
     */
    private void showCampaignOptions() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(accountDialog.getWindow()
                .getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // set to full screen width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        accountDialog.show();
        accountDialog.getWindow().setAttributes(lp);
        accountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout subTypeLayout = (LinearLayout) accountDialog.findViewById(R.id.sub_type);
        LinearLayout viewTypeLayout = (LinearLayout) accountDialog.findViewById(R.id.view_type);
        LinearLayout likeTypeLayout = (LinearLayout) accountDialog.findViewById(R.id.like_type);
        LinearLayout messageTypeLayout = (LinearLayout) accountDialog.findViewById(R.id.message_type);

        Button cancelButton = (Button) accountDialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountDialog.dismiss();
            }
        });

        // The sub and like options pass the IDs collected from bound rows as EXTRA_SELECTED_VIDEOS
        // along with the mode, while the view option sends only the mode. Each option dismisses
        // the picker after starting the activity, and the result returns to onActivityResult with
        // code 1234.
        subTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                if (videoIds != null) {
                    intent.putStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS, videoIds);
                }
                intent.putExtra(IntentExtras.EXTRA_MODE, IntentExtras.MODE_SUB);
                startActivityForResult(intent, 1234);
                accountDialog.dismiss();
            }
        });

        viewTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                intent.putExtra(IntentExtras.EXTRA_MODE, IntentExtras.MODE_VIEW);
                startActivityForResult(intent, 1234);
                accountDialog.dismiss();
            }
        });

        likeTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChonVideoActivity.class);
                if (likeIds != null) {
                    intent.putStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS, likeIds);
                }
                intent.putExtra(IntentExtras.EXTRA_MODE, IntentExtras.MODE_LIKE);
                startActivityForResult(intent, 1234);
                accountDialog.dismiss();
            }
        });

        // The message option leaves the picker open and shows the message dialog on top of it.
        messageTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog();
            }
        });
    }

    /**
     * Same form as the chat screen, but the message is pushed under the device's language node, a
     * success toast is shown, and nothing is reloaded.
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
        // The cost comes from the remote config key subchat_message_cost, and the library returns
        // 0 for a long key that has no value. The same number is shown in the dialog and stored in
        // the message.
        final long costMessage = FirebaseRemoteConfig.getInstance().getLong("subchat_message_cost");
        totalCoinView.setText(String.format(getString(R.string.message_cost), costMessage));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        // Send runs its checks in order. An empty link shows a toast. Otherwise newlines are
        // stripped and the ID is extracted, and either a MalformedURLException or a null ID ends
        // with the Wrong link toast while the dialog stays open.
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
                    // With no signed-in user nothing is written and the dialog stays open with no
                    // feedback. push() adds a child under a generated key, and
                    // ServerValue.TIMESTAMP is replaced with the server's time when the write
                    // lands. The success toast appears at once, without waiting for the write to
                    // finish.
                    if (user != null) {
                        ChatMessage message = new ChatMessage(user.getUid(), user.getDisplayName(), videoId, messageText.getText().toString(), costMessage, ServerValue.TIMESTAMP);
                        DatabaseHelper.getMessageReference().child(getResources().getConfiguration().locale.getLanguage()).push().setValue(message);
                        Toast.makeText(getActivity(), getString(R.string.send_message_success), Toast.LENGTH_SHORT).show();
                        messageDialog.dismiss();
                    }
                }

            }
        });
    }
}
