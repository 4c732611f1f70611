/*
 * Drives the subscribe-for-coins screen. It loads today's counts and the user's subscribed ids,
 * picks one active campaign from the database, shows it, and after a confirmed subscription pays
 * coins and moves on. Control runs from initTodayStats to loadSubscribedChannels, SubCountCallback
 * and possibly SubListCallback, then from queryNextVideo to queryDatabase and showCurrentVideo;
 * the package-visible fields are the state those callbacks share with this class. The checker
 * activity's result arrives in onActivityResult, which leads to onSubscribeSuccess and
 * rewardSubscription. A remote-config daily limit, a cooldown after each subscription and a
 * periodic check by UnsubscribeCheckTask control what the user may do.
 */
package sub4sub.subchat.subviewlike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import sub4sub.subchat.MuaHangActivity;
import sub4sub.subchat.MyChannelApplication;
import sub4sub.subchat.R;
import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.model.SubReward;
import sub4sub.subchat.model.VideoStats;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;
import sub4sub.subchat.util.ServerClock;
import sub4sub.subchat.webview.YoutubeCheckerActivity;

/**
 * Shows subscribe campaigns one by one and rewards coins for each subscription.
 */
public class SubscribeFragment extends Fragment implements View.OnClickListener {
    /**
     * Wait between retries of queryDatabase after an unusable campaign or an empty language
     * bucket.
     */
    private static int retryDelayMs = 400;
    /**
     * Cooldown timer started by startCooldownTimer; cancelled in onDestroy so it cannot touch
     * views after the fragment is gone.
     */
    private CountDownTimer subscribeTimer;
    /**
     * Countdown to the end of the daily limit window; startLimitTimer cancels any earlier one
     * before replacing it.
     */
    private CountDownTimer limitTimer;
    /**
     * Context captured in onCreate and used to build alert dialogs from database callbacks.
     */
    private Context fragmentContext;
    private TextView instructionText;
    private RelativeLayout instructionLayout;
    private RelativeLayout countdownLayout;
    private TextView countdownText;
    private LinearLayout likeButtonLayout;
    private CardView channelInfoCard;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Number of consecutive unusable query results; queryDatabase stops retrying when it reaches
     * 8, and a usable campaign or queryNextVideo sets it back to 0.
     */
    private int failCount = 0;
    RelativeLayout contentLayout;
    RelativeLayout noCampaignLayout;
    TextView noPageText;

    TextView noChannelExtraText;
    private boolean resumed = false;
    private boolean instructionShown = false;
    /**
     * Length of the cooldown after a non-VIP subscription, in seconds; multiplied by 1000 wherever
     * it meets millisecond times.
     */
    private int countdownSeconds = 10;
    private View rootView;

    /**
     * The user's own channel id; UnsubscribeCheckTask skips this id when it samples the subscribed
     * list.
     */
    private String ownChannelId;

    private ProgressDialog checkingDialog;
    private Button earnCoinButton;

    private void loadSubscribedChannels() {
        // Both preference keys end in the user id, so different accounts on one device keep
        // separate lists.
        subListString = Prefs.getString(Prefs.KEY_SUB_LIST + DatabaseHelper.getUserId(), "");
        subscribedString = Prefs.getString(Prefs.KEY_SUB_HISTORY + DatabaseHelper.getUserId(), "");
        // An empty string would split into one empty element, so it is mapped to an empty list
        // instead. The result is copied into an ArrayList because Arrays.asList gives a fixed-size
        // list and onSubscribeSuccess later adds to it.
        subscribedChannels = new ArrayList<>(subListString.isEmpty() ? new ArrayList<String>() : Arrays.asList(subListString.split("~")));
        Log.d("Lorin", "sub list:  " + subListString);
        // More than 2000 local ids shows the limit screen at once, with no server read; the same
        // ceiling is applied to the server count in SubCountCallback.
        if (subscribedChannels.size() > 2000) {
            Log.d("Lorin", "Reached Limit Sub: " + subscribedChannels.size());
            currentTarget = null;
            noCampaignLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            noPageText.setText(getString(R.string.subscribe_limitation));

            reloadButton.setVisibility(View.GONE);

            noChannelExtraText.setText(getString(R.string.subscribe_limitation_extra));
        } else {
            // Otherwise the server's total is read once, and SubCountCallback decides whether the
            // local list is enough.
            DatabaseReference countRef = DatabaseHelper.getSubCountRef();
            countRef.addListenerForSingleValueEvent(new SubCountCallback(this, countRef));
        }
    }

    private void initTodayStats() {
        // Without a signed-in user the host is asked to log out via onLogoutRequested, and nothing
        // is loaded.
        if (DatabaseHelper.getCurrentUser() == null) {
            notifyChannelChosen(null);
        } else {
            // Today's stats live in a static application field, so they are fetched once and later
            // calls go straight to the list load.
            if (MyChannelApplication.todayStats == null) {
                DatabaseHelper.getTodayStatsRef().addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("lorin_check", "getTodaySubCount error: " + databaseError.getDetails());
                        // A failed read starts from all-zero stats rather than blocking the
                        // screen, so the user can still subscribe.
                        MyChannelApplication.todayStats = new VideoStats(0L, 0L, 0L, 0L, 0L);
                        loadSubscribedChannels();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //count stats
                        if (dataSnapshot.exists()) {
                            MyChannelApplication.todayStats = dataSnapshot.getValue(VideoStats.class);
                            Log.d("lorin", "subCheo countToday: " + MyChannelApplication.todayStats);
                            //this count is not today: reset it after 20 hours
                            if (ServerClock.getInstance().getServerTime().getTime() - (long) MyChannelApplication.todayStats.getTime() > 20 * 3600 * 1000) {
                                MyChannelApplication.todayStats = new VideoStats(0L, 0L, 0L, ServerClock.getInstance().getServerTime().getTime(), 0L);
                                Log.d("lorin", "refresh countToday: " + MyChannelApplication.todayStats);
                            }
                        } else {
                            // No stored record means zeros with a zero time; startLimitTimer
                            // treats that as an unknown start.
                            MyChannelApplication.todayStats = new VideoStats(0L, 0L, 0L, 0L, 0L);
                        }
                        Log.d("lorin_check", "getTodaySubCount Done: " + MyChannelApplication.todayStats.toString());
                        // Every path ends by loading the subscribed list, which in turn leads to
                        // queryNextVideo.
                        loadSubscribedChannels();

                    }
                });
            } else {
                loadSubscribedChannels();
            }
        }

    }

    /**
     * Request code used to restart the unsubscribe check's authorization flow from a recoverable
     * auth error.
     */
    private static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * Request code passed to the Play Services error dialog shown from UnsubscribeCheckTask.
     */
    private static final int REQUEST_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    private ProgressDialog loadingDialog;
    private TextView channelDescText;

    private SubscribeListener listener;
    private TextView channelNameText;
    private ImageView channelLogo;
    private ImageView videoThumb;
    private Button likeButton;
    private Button seeOtherButton;
    private Button earnCoinNoChannelButton;
    /**
     * Package-visible so SubCountCallback can hide it; queryNextVideo relabels it as an upgrade
     * button when a non-VIP user reaches the limit.
     */
    Button reloadButton;
    /**
     * Ids taken from campaigns' getVideoId; null until loadSubscribedChannels runs, then rebuilt
     * by SubListCallback or extended by onSubscribeSuccess.
     */
    ArrayList<String> subscribedChannels = null;
    /**
     * Campaign currently on screen; null whenever no campaign should be shown, which openVideo and
     * showCurrentVideo both check.
     */
    SubCampaign currentTarget = null;
    /**
     * Becomes true once the list has been matched against the server, either by SubCountCallback
     * or SubListCallback; until then queryNextVideo reloads the list instead of querying.
     */
    boolean listLoaded = false;
    /**
     * The subscribed ids joined by "~", with the most recently added id first; saved to
     * preferences after every change.
     */
    String subListString = "";
    /**
     * Id of the last campaign accepted, so the same campaign is never offered twice in a row.
     */
    private String lastVideoId = "";
    /**
     * Time of the last accepted queryNextVideo call, used to drop calls that come less than a
     * second later.
     */
    private long lastQueryTime = 0;
    /**
     * Local history of rewarded ids, joined by "~" like subListString but stored under the history
     * key.
     */
    private String subscribedString = "";
    /**
     * Chooses between the device-language campaign bucket and "all"; each failed query flips it,
     * so retries alternate between the two.
     */
    private boolean useLocale = true;

    /**
     * Any exception from dismissing the dialog is caught, so calls from late callbacks cannot
     * crash the screen.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startCooldownTimer() {
        // The time saved by onSubscribeSuccess; zero after a finished cooldown, which makes the
        // elapsed time huge and skips the timer.
        Long startTime = Prefs.getLong("time_counter_subscribed", 0L);
        long spentMillis = System.currentTimeMillis() - startTime;
        // Example: 3,000 ms since the last subscription runs a timer for the remaining 7,000 ms; a
        // time 10 seconds or more old, or in the future, starts nothing.
        if (spentMillis > 0 && spentMillis < countdownSeconds * 1000) {

            subscribeTimer = new CountDownTimer(countdownSeconds * 1000 - spentMillis, 1000) {
                public void onFinish() {
                    earnCoinButton.setVisibility(View.INVISIBLE);
                    countdownLayout.setVisibility(View.INVISIBLE);
                    likeButtonLayout.setVisibility(View.VISIBLE);
                    instructionLayout.setVisibility(View.VISIBLE);

                    // nextInt(99) yields 0 to 98, so 50 of the 99 values trigger the step-2
                    // notification, about half of all cooldowns.
                    if (new Random().nextInt(99) < 50) {
                        notifyListenerStep(2);
                    }
                    // Cleared so the next call, for example when the view is recreated, does not
                    // restart a finished cooldown.
                    Prefs.putLong("time_counter_subscribed", 0L);
                }

                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds left, rounded down: 6,400 ms shows 6.
                    countdownText.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                }
            }.start();

            // While the countdown runs, the earn-coin button and counter replace the subscribe
            // controls.
            earnCoinButton.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            likeButtonLayout.setVisibility(View.INVISIBLE);
            instructionLayout.setVisibility(View.INVISIBLE);
        }

    }

    private void startLimitTimer() {
        // Time left in the 20-hour window that began at todayStats' time. Example: a start 5 hours
        // ago leaves 15 hours.
        long millis = 20 * 3600 * 1000 - ServerClock.getInstance().getServerTime().getTime() + (Long) MyChannelApplication.todayStats.getTime();
        // With a zero start time, or a window already over, the difference is negative; clamping
        // to 0 makes the timer finish almost at once.
        if (millis < 0) {
            millis = 0;
        }
        // Cancelled first so two timers never update the same text.
        if (limitTimer != null) {
            limitTimer.cancel();
        }
        limitTimer = new CountDownTimer(millis, 1000) {
            public void onFinish() {
                try {
                    // The timer can outlive the fragment's activity; with no activity there is
                    // nothing to update.
                    if (getActivity() == null) {
                        return;
                    }
                    noChannelExtraText.setText(getActivity().getString(R.string.no_channel_extra));
                    noPageText.setText(getActivity().getString(R.string.no_channel));
                    // the 20 hours since a known start of the count are over: it starts again
                    if ((Long) MyChannelApplication.todayStats.getTime() > 0) {
                        MyChannelApplication.todayStats = new VideoStats(0L, 0L, 0L, ServerClock.getInstance().getServerTime().getTime(), 0L);
                    }
                    // Re-checks the limit and, if the user is now under it, loads a campaign.
                    queryNextVideo();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onTick(long millisUntilFinished) {
                try {
                    // Splits the remaining time: 3,723,000 ms gives 1 hour, 2 minutes, 3 seconds.
                    long Hours = millisUntilFinished / 1000 / 3600;
                    long Minutes = millisUntilFinished / 1000 % 3600 / 60;
                    long Seconds = (millisUntilFinished / 1000 % 3600) % 60;
                    String limitText;
                    if (getActivity() == null) {
                        return;
                    }
                    if (MyChannelApplication.isVip) {
                        limitText = String.format(getActivity().getString(R.string.subscribe_daily_limitation_extra_for_vip),
                                MyChannelApplication.todayStats.getSub(), (int) Hours, (int) Minutes, (int) Seconds);
                    } else {
                        limitText = String.format(getActivity().getString(R.string.subscribe_daily_limitation_extra),
                                MyChannelApplication.todayStats.getSub(), (int) Hours, (int) Minutes, (int) Seconds);
                    }

                    SpannableString spannable = new SpannableString(limitText);
                    // Draws the last nine characters of the formatted text at twice the normal
                    // size.
                    spannable.setSpan(new RelativeSizeSpan(2f), limitText.length() - 9, limitText.length(), 0);

                    noChannelExtraText.setText(spannable);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    private Boolean isSubscribed(String vId) {
        // Linear search through the list by string equality; it needs subscribedChannels to be
        // loaded.
        for (int i = 0; i < subscribedChannels.size(); i++) {
            if (subscribedChannels.get(i).equals(vId)) {
                return true;
            }
        }
        return false;
    }

    final void queryNextVideo() {
        // Without today's stats the load chain runs first; it ends in loadSubscribedChannels,
        // which leads back here.
        if (MyChannelApplication.todayStats == null) {
            initTodayStats();
            return;
        }

        Log.d("Lorin_test", "queryDatabase begin");
        // Calls within 1,000 ms of the last accepted one are ignored, so rapid taps on the
        // see-other button start only one query.
        if (System.currentTimeMillis() - lastQueryTime < 1000) {
            Log.d("Lorin", "query too fast");
            return;
        }
        lastQueryTime = System.currentTimeMillis();
        try {

            Log.d("Lorin", "Sub Today: " + MyChannelApplication.todayStats.toString() + " / " + FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub"));

            //different limit by subscribe package:
            long limitSub = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub");
            // VIP users may subscribe 10 more times a day than the remote-config limit.
            if (MyChannelApplication.isVip) {
                limitSub += 10;
            }
            if (MyChannelApplication.todayStats != null && MyChannelApplication.todayStats.getSub() < limitSub) {
                // The campaign query needs the subscribed list so it can skip channels the user
                // already has; without it the list is loaded first.
                if (listLoaded) {
                    currentTarget = null;
                    failCount = 0;
                    queryDatabase();
                } else {
                    loadSubscribedChannels();
                }
            } else {
                // At or over the limit the countdown to the next window starts and the no-campaign
                // layout shows the limit message.
                startLimitTimer();
                Log.d("Lorin", "Reached Limit Sub Today: " + MyChannelApplication.todayStats.getSub());
                if (MyChannelApplication.isVip) {
                    reloadButton.setVisibility(View.GONE);
                } else {
                    reloadButton.setText(getString(R.string.upgrade));
                }
                currentTarget = null;
                noCampaignLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                noPageText.setText(getString(R.string.subscribe_limitation));
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void onSubscribeSuccess() {
        if (currentTarget != null) {
            // The list may not be loaded yet, so an empty one is created before the id is added.
            if (subscribedChannels == null) {
                subscribedChannels = new ArrayList<>();
            }
            // Added in memory straight away, so isSubscribed rejects this campaign in the query
            // that follows.
            subscribedChannels.add(currentTarget.getVideoId());
            //reward and load next campaign
            rewardSubscription(currentTarget);

            // The next campaign is requested before the cooldown below starts.
            queryNextVideo();
        } else {
            //this shouldn't happen
            Toast.makeText(getActivity(), getString(R.string.subscribe_failed_message), Toast.LENGTH_SHORT).show();

        }
        // Only non-VIP users get the cooldown; the time is saved so startCooldownTimer can resume
        // it after the view is recreated.
        if (!MyChannelApplication.isVip) {
            // the cool-down counts from this subscription
            Prefs.putLong("time_counter_subscribed", System.currentTimeMillis());
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms later, when the saved time is about 500 ms old, so the timer
                    // shows roughly the full ten seconds.
                    startCooldownTimer();
                }
            }, 500);

        }

    }

    private void queryDatabase() {
        Log.d("Lorin", "numerQueryFail: " + failCount);
        showLoading();
        // After 8 unusable results in a row the search stops, and showCurrentVideo with no target
        // shows the no-campaign layout.
        if (failCount >= 8) {
            //when campaign return illegal 8 times, stop checking, show no campaign message.
            currentTarget = null;
            showCurrentVideo();
            return;
        }
        long curTime = ServerClock.getInstance().getServerTime().getTime();
        String sublang = "all";
        // An empty language code falls back to "all", as does the state in which useLocale is
        // false.
        if (useLocale) {
            if (getActivity() != null) {
                if (getActivity().getResources().getConfiguration().locale.getLanguage().length() > 0)
                    sublang = getActivity().getResources().getConfiguration().locale.getLanguage();
            }
        }
        DatabaseReference subRef = DatabaseHelper.getSubCampaignsRef();
        // Only the first campaign in ORDER_FIELD order within the language bucket is read, so each
        // query looks at exactly one campaign.
        subRef.child(sublang).orderByChild(DatabaseHelper.ORDER_FIELD).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissLoading();
                if (databaseError == null) {
                    return;
                }
                // Only a permission error gets a reaction: a dialog that cannot be dismissed and
                // that closes the activity. Other errors just hide the loading dialog.
                if (databaseError.getMessage().equals("Permission denied")) {
                    try {
                        AlertDialog maintainAlert = new AlertDialog.Builder(fragmentContext).setTitle(getString(R.string.app_under_maintain)).setMessage(getString(R.string.app_under_maintain_message)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finish();
                            }
                        }).create();
                        maintainAlert.setCancelable(false);
                        maintainAlert.show();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot onechild : dataSnapshot.getChildren()) {
                        SubCampaign mCampaign = null;
                        try {
                            // A child that cannot be mapped to SubCampaign is skipped; the loop
                            // then ends and showCurrentVideo runs with whatever target is set.
                            mCampaign = onechild.getValue(SubCampaign.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mCampaign != null) {
                            Log.d("lorin", "querry: " + onechild.getRef());
                            Log.d("Lorin", "querry: key:" + mCampaign.getKey() + " /cursub: " + mCampaign.getCurSub() + " /oder" + mCampaign.getOrder() + " /ownID: " + mCampaign.getOwnId() + " / videoId: " + mCampaign.getVideoId());
                            //update key if key does not match
                            String key = onechild.getRef().toString();
                            // Takes the part of the child's URL after the last SUB_CAMPAIGNS_PATH
                            // plus slash, so a URL ending in SUB_CAMPAIGNS_PATH/en/k1 yields
                            // en/k1.
                            key = key.substring(key.lastIndexOf(DatabaseHelper.SUB_CAMPAIGNS_PATH + "/") + (DatabaseHelper.SUB_CAMPAIGNS_PATH + "/").length());
                            // The stored key is rewritten only when the campaign already has a
                            // key, the derived one is longer than 3 characters and the two differ;
                            // the whole object is then written back.
                            if (mCampaign.getKey() != null && key.length() > 3 && !mCampaign.getKey().equals(key)) {
                                mCampaign.setKey(key);
                                mCampaign.setLasTime(ServerValue.TIMESTAMP);
                                final SubCampaign captured = mCampaign;
                                DatabaseHelper.getSubCampaignsRef().child(mCampaign.getKey()).runTransaction(new Transaction.Handler() {
                                    @Override
                                    public Transaction.Result doTransaction(MutableData mutableData) {
                                        mutableData.setValue(captured);
                                        return Transaction.success(mutableData);
                                    }

                                    @Override
                                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                                    }

                                });
                            }
                            // A campaign needs both a key and a non-empty video id to be used;
                            // otherwise the else branch deletes it from the database.
                            if (mCampaign.getKey() != null && mCampaign.getVideoId() != null && !mCampaign.getVideoId().equals("")) {
                                DatabaseReference targetRef = DatabaseHelper.getSubCampaignsRef().child(mCampaign.getKey());

                                //validate this campaign
                                if (!mCampaign.isIp()) {
                                    //increase queryFail count and move the campaign to the end of the query order
                                    targetRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            // A node deleted in the meantime reads as null and is
                                            // committed unchanged, so the transaction does not
                                            // recreate it.
                                            SubCampaign campaign = mutableData.getValue(SubCampaign.class);
                                            if (campaign == null) {
                                                return Transaction.success(mutableData);
                                            }

                                            // Long.MAX_VALUE sorts after every real timestamp, so
                                            // this inactive campaign is no longer the first
                                            // result.
                                            campaign.setLasTime(Long.MAX_VALUE);
                                            mutableData.setValue(campaign);

                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                                        }

                                    });

                                    // Each failure counts toward the limit of 8, and flipping
                                    // useLocale makes the retry query the other language bucket.
                                    failCount++;
                                    useLocale = !useLocale;
                                    //retry the query shortly
                                    retryQueryLater();
                                    return;
                                } else {
                                    //change campaign's query time
                                    targetRef.runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            SubCampaign campaign = mutableData.getValue(SubCampaign.class);
                                            if (campaign == null) {
                                                return Transaction.success(mutableData);
                                            }
                                            // The server time replaces the old time, so the next
                                            // query returns another campaign while this one is on
                                            // screen.
                                            campaign.setLasTime(ServerValue.TIMESTAMP);
                                            mutableData.setValue(campaign);

                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                                        }

                                    });

                                    // Accepted only if the user has not subscribed to it and it is
                                    // not the campaign just shown; continue ends the loop, since
                                    // only one child was read.
                                    if (!isSubscribed(mCampaign.getVideoId()) && !lastVideoId.equals(mCampaign.getVideoId())) {
                                        currentTarget = mCampaign;
                                        failCount = 0;
                                        lastVideoId = mCampaign.getVideoId();
                                        continue;
                                    } else {
                                        Log.d("Lorin", "subscribed or repeated: " + mCampaign.getVideoId());
                                        //campaign already subscribed or repeated: switch locale and retry
                                        failCount++;
                                        useLocale = !useLocale;
                                        retryQueryLater();
                                        return;
                                    }

                                }
                            } else {
                                //remove invalid campaign
                                onechild.getRef().removeValue();
                                failCount++;
                                useLocale = !useLocale;
                                retryQueryLater();
                                return;
                            }
                        }

                    }
                    // Reached after a campaign is accepted, or when no child could be used;
                    // showCurrentVideo then shows the campaign or the no-campaign layout.
                    showCurrentVideo();
                } else {
                    // An empty bucket also counts as a failure and flips the language. Example:
                    // the device-language bucket is empty, so the next try queries "all".
                    failCount++;
                    useLocale = !useLocale;
                    retryQueryLater();
                }
            }


        });

    }

    private void retryQueryLater() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Calls queryDatabase directly, without the throttle, limit check and failCount
                // reset in queryNextVideo, so failures keep counting toward 8.
                queryDatabase();
            }
        }, retryDelayMs);
    }

    private void rewardSubscription(SubCampaign mCampaign) {
        //increase subCheo's money
        if (mCampaign == null) {
            return;
        }
        // An empty key or the key "wrongkey" gives no reward and no database writes.
        if (mCampaign.getKey().equals("")) {
            return;
        }
        if (mCampaign.getKey().equals("wrongkey")) {
            return;
        }

        //update number of order done in Campaign.
        DatabaseReference targetRef = DatabaseHelper.getSubCampaignsRef().child(mCampaign.getKey());
        targetRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                SubCampaign campaign = mutableData.getValue(SubCampaign.class);
                if (campaign == null) {
                    return Transaction.success(mutableData);
                }
                // The campaign counts one more subscriber. Example: order 100 with curSub 99
                // becomes 100, so the campaign is marked finished, made inactive and moved last in
                // query order.
                campaign.setCurSub(campaign.getCurSub() + 1);
                campaign.setLasTime(ServerValue.TIMESTAMP);
                if (campaign.getCurSub() >= campaign.getOrder()) {
                    campaign.setFinTime(ServerValue.TIMESTAMP);
                    campaign.setIp(false);
                    campaign.setLasTime(Long.MAX_VALUE);
                }
                mutableData.setValue(campaign);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }

        });

        //reward amount
        long mTimeReward = mCampaign.getTimeR() + FirebaseRemoteConfig.getInstance().getLong("subchat_sub_coin_rate");
        //add record to campaign's reward list
        saveRewardRecord(mCampaign, mTimeReward);

        VideoStats stats = MyChannelApplication.todayStats;
        long limitSub = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub");
        if (MyChannelApplication.isVip) {
            limitSub += 10;
        }

        //update count sub of today
        stats.setSub(stats.getSub() + 1);

        //save sub list
        if (mCampaign.getVideoId() != null && !mCampaign.getVideoId().equals("")) {
            // Every rewarded id gets its own pushed child in the server's history node.
            DatabaseHelper.getSubHistoryRef().push().setValue(mCampaign.getVideoId());
        }
        //local sub list and count today - sub
        if (subscribedString.equals("")) {
            subscribedString = mCampaign.getVideoId();
        } else {
            subscribedString = mCampaign.getVideoId() + "~" + subscribedString;
        }
        // The history string is stored under its own per-user key, separate from the subscribed
        // list.
        Prefs.putString(Prefs.KEY_SUB_HISTORY + DatabaseHelper.getUserId(), subscribedString);

        DatabaseHelper.getSuccessCountRef().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A missing counter starts at 1 instead of failing on a null value.
                if (mutableData.getValue() != null) {
                    mutableData.setValue(mutableData.getValue(Integer.class) + 1);
                    return Transaction.success(mutableData);
                } else {
                    mutableData.setValue(1);
                    return Transaction.success(mutableData);
                }
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });

        //increase count done of subCheo
        DatabaseHelper.getDoneCountRef().runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() != null) {
                    mutableData.setValue(mutableData.getValue(Integer.class) + 1);
                    return Transaction.success(mutableData);
                } else {
                    mutableData.setValue(1);
                    return Transaction.success(mutableData);
                }
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });


        // Prepended the same way SubListCallback builds the string, so both produce newest-first
        // order.
        if (subListString.equals("")) {
            subListString = mCampaign.getVideoId();
        } else {
            subListString = mCampaign.getVideoId() + "~" + subListString;
        }

        Prefs.putString(Prefs.KEY_SUB_LIST + DatabaseHelper.getUserId(), subListString);

        // A pushed child on the subscribed-channels node is what SubListCallback later downloads.
        DatabaseReference subRef = DatabaseHelper.getSubscribedChannelsRef().push();
        subRef.setValue(mCampaign.getVideoId());

        //increase total sub count
        DatabaseReference subCountRef = DatabaseHelper.getSubCountRef();
        // Keeps the total that SubCountCallback compares with the local list size, starting at 1
        // when the node is missing or unreadable as Integer.
        subCountRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() != null) {
                    Integer count = (mutableData.getValue(Integer.class));
                    if (count != null) {
                        mutableData.setValue(count + 1);
                    } else {
                        mutableData.setValue(1);
                    }
                    return Transaction.success(mutableData);
                } else {
                    mutableData.setValue(1);
                    return Transaction.success(mutableData);
                }
            }

            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });

        // getString throws once the fragment is detached, so the notification and toast are
        // guarded together.
        try {
            notifyCoins(mTimeReward);
            Toast.makeText(getContext(), String.format(getString(R.string.nhan_duoc_coin), mTimeReward), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared here; onActivityResult sets it when the checker reports a failed attempt.
        Prefs.putBoolean(Prefs.KEY_SUB_FAILED, false);
    }

    private void saveRewardRecord(SubCampaign mCampaign, long val) {
        if (mCampaign == null) {
            return;
        }
        // Same key checks as rewardSubscription, so a reward record is written only for a campaign
        // that was rewarded.
        if (mCampaign.getKey().equals("")) {
            return;
        }

        if (mCampaign.getKey().equals("wrongkey")) {
            return;
        }

        // No signed-in user means no record, since the record holds the user's uid.
        FirebaseUser mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mFirebaseUser == null) {
            return;
        }
        DatabaseReference rewardsRef = DatabaseHelper.getSubRewardsRef().child(mCampaign.getKey());

        // The channel id "no" is stored as a null channel in the reward record.
        if (MyChannelApplication.channelId.equals("no")) {
            rewardsRef.push().setValue(new SubReward(mFirebaseUser.getUid(), null, val, ServerValue.TIMESTAMP));
        } else {
            rewardsRef.push().setValue(new SubReward(mFirebaseUser.getUid(), MyChannelApplication.channelId, val, ServerValue.TIMESTAMP));

        }
    }

    private void notifyListenerStep(int action) {
        // The host may already be detached, which onDetach marks by clearing the listener.
        if (listener != null) {
            listener.onAction(action);
        }
    }

    private void showInstructionDialog() {

        // Set first, so the openVideo call at the end of the steps launches the checker instead of
        // opening this dialog again.
        instructionShown = true;
        // A one-element array lets both click listeners read and change the current step, which
        // runs from 1 to 3.
        final int step[] = {1};
        Dialog dialog = new Dialog(getContext());

        dialog.setContentView(R.layout.dialog_show_instruction);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Width and height are copied into fresh layout params and applied after show, so the
        // dialog fills the screen's width.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        final LinearLayout layout1 = (LinearLayout) dialog.findViewById(R.id.layout1);
        final LinearLayout layout2 = (LinearLayout) dialog.findViewById(R.id.layout2);
        final LinearLayout layout3 = (LinearLayout) dialog.findViewById(R.id.layout3);
        final Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        final Button sendButton = (Button) dialog.findViewById(R.id.btnSend);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button works as a back button; on the first step it does nothing, and
                // going back to step 1 hides it again.
                switch (step[0]) {
                    case 1:
                        break;
                    case 2:
                        cancelButton.setVisibility(View.GONE);
                        layout1.setVisibility(View.VISIBLE);
                        layout2.setVisibility(View.GONE);
                        layout3.setVisibility(View.GONE);
                        step[0]--;
                        break;
                    case 3:
                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);
                        layout3.setVisibility(View.GONE);
                        sendButton.setText(getString(R.string.tiep));
                        step[0]--;
                        break;
                    default:
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button moves forward a step; on the last step it opens the campaign
                // video with its timer and closes the dialog.
                switch (step[0]) {
                    case 1:
                        cancelButton.setVisibility(View.VISIBLE);
                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);
                        layout3.setVisibility(View.GONE);
                        sendButton.setText(getString(R.string.tiep));
                        step[0]++;
                        break;
                    case 2:
                        layout1.setVisibility(View.GONE);
                        layout2.setVisibility(View.GONE);
                        layout3.setVisibility(View.VISIBLE);
                        sendButton.setText(getString(R.string.ket_thuc));
                        step[0]++;
                        break;
                    case 3:
                        openVideo(true);
                        dialog.dismiss();
                    default:
                }
            }
        });

    }

    private void showLoading() {
        try {
            // The loading dialog is never shown on top of the checking dialog, so at most one
            // progress dialog is visible.
            if (loadingDialog != null && !loadingDialog.isShowing() && (checkingDialog == null || !checkingDialog.isShowing()))
                loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openVideo(boolean showInstructionDialog) {
        // Nothing to open while no campaign is shown.
        if (currentTarget == null) {
            return;
        }

        // The instruction dialog appears before the first video unless the user chose to skip it.
        if (Prefs.getBoolean(Prefs.KEY_SKIP_INSTRUCTION, false) || instructionShown) {
            Intent intent = new Intent(getActivity(), YoutubeCheckerActivity.class);
            intent.putExtra("youtube_checker_campaign_type_extra", IntentExtras.CAMPAIGN_TYPE_SUB);
            intent.putExtra(IntentExtras.EXTRA_VIDEO_ID, currentTarget.getVideoId());
            // true passes the campaign's timeR as the checker's timer; the retry from the failure
            // dialog passes false, giving 0.
            if (showInstructionDialog) {
                intent.putExtra("youtube_checker_timer_extra", currentTarget.getTimeR());
            } else {
                intent.putExtra("youtube_checker_timer_extra", 0);
            }

            // The result comes back to onActivityResult under request code 1004.
            startActivityForResult(intent, 1004);
        } else {
            showInstructionDialog();
        }
    }

    private void showCurrentVideo() {
        try {
            showLoading();

            // Only an active campaign is shown; a null or inactive target shows the no-campaign
            // layout instead.
            if (currentTarget != null && currentTarget.isIp()) {
                dismissLoading();
                if (noCampaignLayout.getVisibility() == View.VISIBLE) {
                    noCampaignLayout.setVisibility(View.GONE);
                }
                if (contentLayout.getVisibility() != View.VISIBLE) {
                    contentLayout.setVisibility(View.VISIBLE);
                }

                Random rand = new Random();
                // nextInt(10) % 2 is even for 5 of the 10 values, so each instruction text appears
                // about half the time.
                if (rand.nextInt(10) % 2 == 0) {
                    instructionText.setText(getString(R.string.sub_instruction));
                } else {
                    instructionText.setText(getString(R.string.sub_instruction2));
                }

                videoThumb.setVisibility(View.VISIBLE);
                channelLogo.setVisibility(View.GONE);
                channelNameText.setVisibility(View.GONE);
                try {
                    if (currentTarget.getVideoId() != null && !currentTarget.getVideoId().equals("")) {
                        // The thumbnail URL is built from the campaign's video id; an empty id is
                        // skipped.
                        Picasso.get().load("https://img.youtube.com/vi/" + currentTarget.getVideoId() + "/0.jpg").into(videoThumb);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                noCampaignLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                dismissLoading();
                return;
            }


        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void openChannel(String channelId) {
        Log.d("Lorin", "visitchannel: " + channelId);
        String url = "https://www.youtube.com/channel/" + channelId;
        // The YouTube app is tried first; without it, ActivityNotFoundException leads to a general
        // view intent, usually a browser.
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.setPackage("com.google.android.youtube");
            appIntent.setData(Uri.parse(url));
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            startActivity(webIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("Lorin", "sub4subFragment oncreate");
        rootView = inflater.inflate(R.layout.fragment_sub4sub, container, false);
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        channelLogo = (ImageView) rootView.findViewById(R.id.channel_logo);
        videoThumb = (ImageView) rootView.findViewById(R.id.video_thumb);

        channelNameText = (TextView) rootView.findViewById(R.id.txtChannelName);
        channelDescText = (TextView) rootView.findViewById(R.id.txt_channel_description);

        likeButton = (Button) rootView.findViewById(R.id.btnLike);
        seeOtherButton = (Button) rootView.findViewById(R.id.btnSeeOther);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.page_like_content_layout);
        noCampaignLayout = (RelativeLayout) rootView.findViewById(R.id.no_campaign_layout);

        noPageText = (TextView) rootView.findViewById(R.id.txtNoPage);

        noChannelExtraText = (TextView) rootView.findViewById(R.id.txt_no_channel_extra);

        instructionText = (TextView) rootView.findViewById(R.id.txt_instruction);
        instructionLayout = (RelativeLayout) rootView.findViewById(R.id.instruction_layout);
        countdownLayout = (RelativeLayout) rootView.findViewById(R.id.countdown_layout);
        countdownText = (TextView) rootView.findViewById(R.id.textview_countdown);

        likeButtonLayout = (LinearLayout) rootView.findViewById(R.id.like_page_button_layout);
        channelInfoCard = (CardView) rootView.findViewById(R.id.channelInfoLayout);
        earnCoinButton = (Button) rootView.findViewById(R.id.btn_earn_coin);
        earnCoinNoChannelButton = (Button) rootView.findViewById(R.id.btn_earn_coin_no_channel);
        reloadButton = (Button) rootView.findViewById(R.id.btn_reload);


        channelInfoCard.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        seeOtherButton.setOnClickListener(this);
        earnCoinButton.setOnClickListener(this);

        earnCoinNoChannelButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);


        loadingDialog = new ProgressDialog(getContext());
        checkingDialog = new ProgressDialog(getContext());

        checkingDialog.setTitle(getString(R.string.checking_subscriber));
        checkingDialog.setMessage(getString(R.string.checking_subscriber_message));
        checkingDialog.setCancelable(false);
        // The checking dialog is always shown for 2.5 seconds on creation, and showLoading stays
        // hidden while it is up.
        checkingDialog.show();
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkingDialog != null && checkingDialog.isShowing()) {
                        checkingDialog.dismiss();
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }, 2500);

        // Resumes a cooldown still running from before the view was recreated.
        startCooldownTimer();
        // Starts the load chain that ends in the first campaign query; it must come after the
        // views are found, because the callbacks write to them.
        initTodayStats();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Timers are cancelled so their onFinish and onTick cannot run against a destroyed
        // fragment.
        if (subscribeTimer != null) {
            subscribeTimer.cancel();
            subscribeTimer = null;
        }
        if (limitTimer != null) {
            limitTimer.cancel();
            limitTimer = null;
        }
        if (loadingDialog != null) {
            // Dismissed and cleared so later dismissLoading and showLoading calls find no dialog.
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        dismissLoading();
        super.onDestroyView();
    }


    /**
     * Asks the host to log out; called without a user in initTodayStats and after some
     * unsubscribe-check errors.
     */
    public void notifyChannelChosen(Uri uri) {
        if (listener != null) {
            listener.onLogoutRequested(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the notify methods stop calling a host that is gone.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    void showPlayServicesError(int connectionStatusCode) {
        // Shows the Play Services dialog for the status code taken from the unsubscribe check's
        // exception.
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(getActivity(), connectionStatusCode, REQUEST_RECOVER_FROM_PLAY_SERVICES_ERROR);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("lorin", "sub4subFragment onResume: " + resumed);
    }

    public void notifyCoins(long timeAdd) {
        if (listener != null) {
            // Forwards the coins earned by one subscription to the host.
            listener.onCoinsEarned(timeAdd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLike:
                // Opens the current campaign, with its timer if the instructions were already
                // shown.
                openVideo(true);
                break;
            case R.id.btnSeeOther:

                // Goes through the throttle and limit check of queryNextVideo.
                queryNextVideo();
                break;

            case R.id.btn_earn_coin:
            case R.id.btn_earn_coin_no_channel:
                // Both earn-coin buttons send the host step 3.
                notifyListenerStep(3);
                break;
            case R.id.btn_reload:
                long limitSub = FirebaseRemoteConfig.getInstance().getLong("subchat_limit_sub");
                if (MyChannelApplication.isVip) {
                    limitSub += 10;
                }
                // Under the limit, reload retries the campaign query; at or over it, the button
                // now reads upgrade and opens the purchase screen at the VIP offer.
                if (MyChannelApplication.todayStats != null && MyChannelApplication.todayStats.getSub() < limitSub) {
                    queryNextVideo();
                } else {
                    Intent hangIntent = new Intent(getActivity(), MuaHangActivity.class);
                    hangIntent.putExtra(IntentExtras.EXTRA_OPEN_VIP, true);
                    startActivity(hangIntent);
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Lorin", "FollowFragment: onActivityResult: " + resultCode);
        String errorTitle;
        String errorMsg;
        String errorConfirm;
        switch (requestCode) {
            case 1004:
                // Only a confirmed subscription is rewarded.
                if (resultCode == IntentExtras.RESULT_SUBSCRIBED) {
                    onSubscribeSuccess();
                } else if (resultCode == IntentExtras.RESULT_NOT_SUBSCRIBED || resultCode == IntentExtras.RESULT_NOT_LIKED || resultCode == IntentExtras.RESULT_UNSUBSCRIBED) {
                    // Marked as failed here; rewardSubscription clears the flag on the next
                    // success.
                    Prefs.putBoolean(Prefs.KEY_SUB_FAILED, true);
                    // Not subscribed and unsubscribed share one message; the remaining failure
                    // means the like was missing.
                    if (resultCode == IntentExtras.RESULT_NOT_SUBSCRIBED || resultCode == IntentExtras.RESULT_UNSUBSCRIBED) {
                        errorTitle = getString(R.string.chua_dang_ky);
                        errorMsg = getString(R.string.chua_dang_ky_chi_tiet);
                        errorConfirm = getString(R.string.dang_ky_lai);
                    } else {
                        errorTitle = getString(R.string.chua_thich);
                        errorMsg = getString(R.string.sub_but_not_like);
                        errorConfirm = getString(R.string.thich_lai);
                    }
                    try {
                        androidx.appcompat.app.AlertDialog.Builder dialogBuild = new androidx.appcompat.app.AlertDialog.Builder(fragmentContext);
                        dialogBuild.setTitle(errorTitle);
                        dialogBuild.setMessage(errorMsg);
                        dialogBuild.setPositiveButton(errorConfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Retry opens the same campaign with a timer of 0.
                                openVideo(false);
                                dialog.dismiss();
                            }
                        });

                        dialogBuild.setNegativeButton(getString(R.string.xem_cai_khac), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The other choice moves on to another campaign.
                                queryNextVideo();
                                dialog.dismiss();
                            }
                        });

                        dialogBuild.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (resultCode == IntentExtras.RESULT_RETRY) {
                    // The checker asked for a new campaign, so one is queried.
                    queryNextVideo();
                }

                break;

            default:

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SubscribeListener; otherwise attaching throws, so a
        // missing host interface fails immediately.
        if (context instanceof SubscribeListener) {
            listener = (SubscribeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Kept for dialogs built in database callbacks.
        fragmentContext = getContext();

        // Cached for the unsubscribe check, which reads it again if it is still empty.
        ownChannelId = Prefs.getString(Prefs.KEY_CHANNEL_ID, "");
    }

    /**
     * Checks on a background thread whether the user dropped a subscription, using the YouTube
     * Data API with the given Google account credential. A sample of subscribedChannels is
     * checked, and the first channel the user no longer follows but which still exists is
     * reported. onPostExecute then records a penalty and asks the user to subscribe again; errors
     * instead cancel the task, and onCancelled decides how to react.
     */
    class UnsubscribeCheckTask extends AsyncTask<Void, Integer, String> {
        private YouTube youTube = null;
        private Exception lastError = null;
        private ProgressDialog progressDialog;

        UnsubscribeCheckTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            youTube = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("SubChat").build();

            // Created here and shown in onPreExecute; onPostExecute and onCancelled both dismiss
            // it.
            progressDialog = new ProgressDialog(getContext());
            if (ownChannelId.equals("")) {
                ownChannelId = Prefs.getString(Prefs.KEY_CHANNEL_ID, "");
            }

        }

        private String findUnsubscribedChannel() throws IOException {
            int randomNum = 10;

            int checkDensity;  //check every (count / 10)th channel, or every channel if there are fewer than 10
            // Samples at most 10 evenly spaced entries. Example: 35 ids give a step of 3 and check
            // indexes 0, 3, …, 27; 4 ids are all checked.
            if (randomNum > subscribedChannels.size()) {
                checkDensity = 1;
                randomNum = subscribedChannels.size();
            } else {
                checkDensity = subscribedChannels.size() / randomNum;
            }

            for (int i = 0; i < randomNum; i++) {
                int n = i * checkDensity;
                String channelId = subscribedChannels.get(n);
                Log.d("Lorin", "check unsubs channel: " + channelId);
                // The user's own channel is never checked.
                if (!channelId.equals(ownChannelId)) {
                    SubscriptionListResponse response;
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("part", "snippet");
                    parameters.put("forChannelId", channelId);
                    // Asks for the user's own subscriptions filtered to this channel, so an empty
                    // result means the user does not follow it.
                    parameters.put("mine", "true");

                    YouTube.Subscriptions.List subscriptionsRequest = youTube.subscriptions().list(parameters.get("part"));
                    if (parameters.containsKey("forChannelId") && parameters.get("forChannelId") != "") {
                        subscriptionsRequest.setForChannelId(parameters.get("forChannelId"));
                    }
                    if (parameters.containsKey("mine") && parameters.get("mine") != "") {
                        boolean mine = (parameters.get("mine") == "true");
                        subscriptionsRequest.setMine(mine);
                    }

                    response = subscriptionsRequest.execute();
                    // Only with no matching subscription is the channel itself looked up, so a
                    // deleted channel with no items is not reported.
                    if (response.getItems().size() <= 0) {
                        ChannelListResponse channelResponse;
                        HashMap<String, String> channelParameters = new HashMap<String, String>();
                        channelParameters.put("part", "snippet");
                        channelParameters.put("id", channelId);

                        YouTube.Channels.List channelsRequest = youTube.channels().list(channelParameters.get("part"));
                        if (channelParameters.containsKey("id") && channelParameters.get("id") != "") {
                            channelsRequest.setId(channelParameters.get("id"));
                        }

                        channelResponse = channelsRequest.execute();
                        if (channelResponse.getItems().size() > 0) {
                            // Returns the first unfollowed channel that still exists; the rest of
                            // the sample is not checked.
                            return channelId;
                        }

                    }
                }
            }
            return null;

        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                return findUnsubscribedChannel();
            } catch (Exception e) {
                // The error is kept for onCancelled; after cancel(true), AsyncTask calls
                // onCancelled instead of onPostExecute.
                lastError = e;
                cancel(true);
                return null;
            }

        }

        @Override
        protected void onPostExecute(final String channel) {
            if (channel != null) {
                // Writes -500 to the penalty node, with the server timestamp as the node's
                // priority.
                DatabaseHelper.getPenaltyRef().setValue(-500, ServerValue.TIMESTAMP);
                final DatabaseReference ref = DatabaseHelper.getUnsubCountRef();
                // The unsubscribe counter is read once and written back as count plus 1, or 1 if
                // the node is missing.
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            long historyCount;
                            try {
                                historyCount = (dataSnapshot.getValue(Long.class));
                                ref.setValue(historyCount + 1);
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            ref.setValue(1);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The warning cannot be dismissed; its only button opens the channel so the user
                // can subscribe again.
                AlertDialog unsubscribeAlert = new AlertDialog.Builder(fragmentContext).setTitle(getString(R.string.unsubs_warning)).setMessage(String.format(getString(R.string.unsubs_warning_message), channel)).setPositiveButton(getString(R.string.dang_ky_lai), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openChannel(channel);
                        dialog.dismiss();
                    }
                }).create();
                unsubscribeAlert.setCancelable(false);
                unsubscribeAlert.show();
            }
            // Dismissed whether or not a channel was found.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }


        }


        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (lastError != null) {

                Log.d("Lorin", "getDataFrom API: cancelled " + lastError.toString());
                // A Play Services problem shows the system error dialog for its status code.
                if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(
                            ((GooglePlayServicesAvailabilityIOException) lastError)
                                    .getConnectionStatusCode());
                } else if (lastError instanceof UserRecoverableAuthIOException) {
                    // A recoverable auth error launches its intent, so the user can grant access
                    // under REQUEST_AUTHORIZATION.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) lastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else if (lastError instanceof UserRecoverableAuthException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) lastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else if (!lastError.getMessage().contains("usageLimits") && !lastError.getMessage().contains("youtube.quota")) {
                    Toast.makeText(getActivity(), lastError.getMessage(), Toast.LENGTH_SHORT).show();
                    notifyChannelChosen(null);
                }
            }


        }

        @Override
        protected void onPreExecute() {
            try {
                // Guarded because getString throws if the fragment is no longer attached.
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.checking_subscriber));
                progressDialog.setMessage(getString(R.string.checking_subscriber_message));
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface SubscribeListener {
        /**
         * Called by notifyChannelChosen with a null uri when the user must sign in again.
         */
        void onLogoutRequested(Uri uri);

        /**
         * Receives each subscription's reward from notifyCoins.
         */
        void onCoinsEarned(long coins);

        /**
         * Receives step numbers: 2 after about half of all cooldowns, and 3 from the earn-coin
         * buttons.
         */
        void onAction(int action);

    }
}
