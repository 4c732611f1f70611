/*
 * Runs the Like tab's loop of pick, show, check and reward. onCreateView loads this account's
 * finished video ids from Prefs, then queryDatabase reads the single campaign at the front of a
 * language queue, moves it to the back and shows it if eligible. The action button opens
 * YoutubeCheckerActivity with request 1004, and onActivityResult either rewards or offers a retry
 * before querying again. The protected hooks give the database branch, result codes, texts, prefs
 * keys and counting, so a subclass can reuse the loop for another campaign type.
 */
package sub4sub.subchat.subviewlike;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import sub4sub.subchat.MyChannelApplication;
import sub4sub.subchat.R;
import sub4sub.subchat.model.Campaign;
import sub4sub.subchat.model.LikeReward;
import sub4sub.subchat.model.VideoStats;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;
import sub4sub.subchat.webview.YoutubeCheckerActivity;

/**
 * The Like tab: shows like campaigns one by one, opens each in the checker and rewards coins for
 * each like. ViewVideoFragment runs the View tab through the same steps for view campaigns.
 */
public class LikeFragment extends Fragment implements View.OnClickListener {
    private LikeFragmentListener listener;
    private RelativeLayout contentLayout;
    private RelativeLayout noCampaignLayout;
    private ImageView videoThumb;
    /**
     * currentTarget, currentRef and currentKey are set together when a campaign is picked;
     * currentKey has the same language/pushKey form as a CampaignIndex key.
     */
    private Campaign currentTarget;
    private DatabaseReference currentRef;
    private String currentKey;
    /**
     * The last video shown, so the same video is never offered twice in a row.
     */
    private String lastVideoId = "";
    private ArrayList<String> doneVideos;
    /**
     * Misses in the current search; it resets to 0 in queryNextVideo.
     */
    private int failCount = 0;
    /**
     * Flips after every miss, so the search alternates between the device language's queue and
     * "all".
     */
    private boolean useLocale = true;

    // what differs between the Like and the View tab
    protected DatabaseReference campaignsRef() {
        return DatabaseHelper.getLikeCampaignsRef();
    }

    protected int campaignType() {
        return IntentExtras.CAMPAIGN_TYPE_LIKE;
    }

    protected int successResult() {
        return IntentExtras.RESULT_LIKED;
    }

    protected int failedResult() {
        return IntentExtras.RESULT_NOT_LIKED;
    }

    // action button, instruction, and the failure dialog's title, message and retry button
    protected int[] texts() {
        // Index order is fixed: onCreateView reads 0 and 1, and the failure dialog reads 2 to 4.
        return new int[]{R.string.like_video, R.string.like_instruction, R.string.chua_thich, R.string.like_not_liked_message, R.string.thich_lai};
    }

    protected String historyKey() {
        return Prefs.KEY_LIKE_HISTORY;
    }

    protected String rateKey() {
        // A Remote Config key; until a fetch completes, the value comes from the defaults set in
        // MyChannelApplication.
        return "subchat_like_coin_rate";
    }

    /**
     * Counts one more like; at the campaign's order it is finished and moves to the back for good.
     */
    protected void countDone(MutableData mutableData) {
        // Null when the campaign node no longer exists, and then nothing is written.
        Campaign campaign = mutableData.getValue(Campaign.class);
        if (campaign == null) {
            return;
        }
        campaign.setCurLike(campaign.getCurLike() + 1);
        campaign.setLasTime(ServerValue.TIMESTAMP);
        // With an order of 10, the ninth like already counted becomes 10 here, which finishes the
        // campaign.
        if (campaign.getCurLike() >= campaign.getOrder()) {
            campaign.setFinTime(ServerValue.TIMESTAMP);
            campaign.setIp(false);
            campaign.setLasTime(Long.MAX_VALUE);
        }
        // Writes the whole model back; the ServerValue placeholders are replaced with server time
        // when the write is stored.
        mutableData.setValue(campaign);
    }

    protected void saveReward(String campaignKey, long coins) {
        // Pushes the reward under the rewards branch at language/pushKey. The channel id is stored
        // as null while it is still "no".
        DatabaseHelper.getLikeRewardsRef().child(campaignKey).push().setValue(new LikeReward(DatabaseHelper.getUserId(),
                MyChannelApplication.channelId.equals("no") ? null : MyChannelApplication.channelId, coins, ServerValue.TIMESTAMP));
    }

    protected void countToday(VideoStats stats) {
        stats.setLike(stats.getLike() + 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub4sub, container, false);
        contentLayout = rootView.findViewById(R.id.page_like_content_layout);
        noCampaignLayout = rootView.findViewById(R.id.no_campaign_layout);
        videoThumb = rootView.findViewById(R.id.video_thumb);
        Button actionButton = rootView.findViewById(R.id.btnLike);
        actionButton.setText(texts()[0]);
        ((TextView) rootView.findViewById(R.id.txt_instruction)).setText(texts()[1]);
        rootView.findViewById(R.id.channel_logo).setVisibility(View.GONE);
        rootView.findViewById(R.id.txtChannelName).setVisibility(View.GONE);
        rootView.findViewById(R.id.countdown_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_earn_coin).setVisibility(View.GONE);
        actionButton.setOnClickListener(this);
        rootView.findViewById(R.id.btnSeeOther).setOnClickListener(this);
        rootView.findViewById(R.id.btn_earn_coin_no_channel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_reload).setOnClickListener(this);

        // The key includes the user id, so each account keeps its own list. The ids are joined by
        // "~", so "a~b" loads as [a, b].
        String history = Prefs.getString(historyKey() + DatabaseHelper.getUserId(), "");
        doneVideos = new ArrayList<>(Arrays.asList(history.split("~")));
        queryNextVideo();
        return rootView;
    }

    private void queryNextVideo() {
        // Clears the current pick and the miss count so a fresh search starts.
        currentTarget = null;
        failCount = 0;
        queryDatabase();
    }

    /**
     * Takes the campaign at the front of the device language's queue, else of "all"; a shown
     * campaign moves to the back. After 8 misses the no-campaign view shows.
     */
    private void queryDatabase() {
        // Up to 8 reads, 4 on each queue because useLocale flips after every miss; with nothing
        // found, currentTarget stays null and the no-campaign view shows.
        if (failCount >= 8) {
            showCurrentVideo();
            return;
        }
        String lang = "all";
        // getActivity is checked before getResources; an empty language code falls back to "all".
        if (useLocale && getActivity() != null && getResources().getConfiguration().locale.getLanguage().length() > 0) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        final String language = lang;
        // limitToFirst(1) fetches only the child with the lowest ORDER_FIELD value.
        campaignsRef().child(language).orderByChild(DatabaseHelper.ORDER_FIELD).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // a view order holds the same fields that are read here
                    Campaign campaign = child.getValue(Campaign.class);
                    // The order field is rewritten before the eligibility check, so even a skipped
                    // campaign moves to the back. A finished one gets Long.MAX_VALUE and stays
                    // last.
                    child.getRef().child(DatabaseHelper.ORDER_FIELD).setValue(campaign.isIp() ? ServerValue.TIMESTAMP : Long.MAX_VALUE);
                    // A campaign is eligible only if it is running, has a video, is not in this
                    // account's history and is not the video just shown.
                    if (campaign.isIp() && campaign.getVideoId() != null && !doneVideos.contains(campaign.getVideoId())
                            && !lastVideoId.equals(campaign.getVideoId())) {
                        currentTarget = campaign;
                        currentRef = child.getRef();
                        currentKey = language + "/" + child.getKey();
                        lastVideoId = campaign.getVideoId();
                        showCurrentVideo();
                        return;
                    }
                }
                // An empty queue or an ineligible front campaign counts as a miss, and the search
                // then tries the other queue.
                failCount++;
                useLocale = !useLocale;
                queryDatabase();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showCurrentVideo() {
        // Null after 8 misses or before any pick.
        if (currentTarget != null) {
            noCampaignLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            Picasso.get().load("https://img.youtube.com/vi/" + currentTarget.getVideoId() + "/0.jpg").into(videoThumb);
        } else {
            noCampaignLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void openVideo() {
        if (currentTarget == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), YoutubeCheckerActivity.class);
        // The checker receives the campaign type, the video and timeR as its timer.
        intent.putExtra("youtube_checker_campaign_type_extra", campaignType());
        intent.putExtra(IntentExtras.EXTRA_VIDEO_ID, currentTarget.getVideoId());
        intent.putExtra("youtube_checker_timer_extra", currentTarget.getTimeR());
        // 1004 is the request code that onActivityResult accepts.
        startActivityForResult(intent, 1004);
    }

    private void rewardCurrent() {
        // The history is saved before the transaction, so the video is not offered again even if
        // the count write fails.
        doneVideos.add(currentTarget.getVideoId());
        Prefs.putString(historyKey() + DatabaseHelper.getUserId(), TextUtils.join("~", doneVideos));
        // The transaction reruns countDone on the latest server value, so likes counted at the
        // same time by other users are not lost.
        currentRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                countDone(mutableData);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
        // reward as the Sub tab computes it: the campaign's time plus the type's rate
        long coins = currentTarget.getTimeR() + FirebaseRemoteConfig.getInstance().getLong(rateKey());
        saveReward(currentKey, coins);
        // todayStats is null until the Sub tab loads it, and then the day's count is skipped.
        if (MyChannelApplication.todayStats != null) {
            countToday(MyChannelApplication.todayStats);
        }
        if (listener != null) {
            listener.onCoinsEarned(coins);
        }
        Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), coins), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // btnSeeOther and btn_reload fall to the default case and move to the next campaign.
        switch (v.getId()) {
            case R.id.btnLike:
                openVideo();
                break;
            case R.id.btn_earn_coin_no_channel:
                if (listener != null) {
                    // Handing the action to the host activity, since this fragment does not handle
                    // it itself.
                    listener.onAction(3);
                }
                break;
            default:
                queryNextVideo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request are ignored.
        if (requestCode != 1004) {
            return;
        }
        if (resultCode == successResult()) {
            rewardCurrent();
            queryNextVideo();
        } else if (resultCode == failedResult()) {
            // The retry button reopens the same video, and the other button moves to the next one.
            new AlertDialog.Builder(getContext())
                    .setTitle(texts()[2])
                    .setMessage(texts()[3])
                    .setPositiveButton(texts()[4], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openVideo();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.xem_cai_khac, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            queryNextVideo();
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (resultCode == IntentExtras.RESULT_RETRY) {
            queryNextVideo();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once.
        if (context instanceof LikeFragmentListener) {
            listener = (LikeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LikeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the null checks skip host callbacks that arrive afterwards.
        listener = null;
    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface LikeFragmentListener {
        void onCoinsEarned(long coins);

        void onAction(int action);
    }
}
