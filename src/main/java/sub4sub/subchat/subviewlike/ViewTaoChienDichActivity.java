/*
 * Lets a signed-in user set up a paid campaign for a YouTube video: how many views, how many
 * seconds each, and which audience language. The video id arrives in the launching intent and is
 * cued in an embedded player. The order button only works once the player reports the video loaded
 * or playing. A live listener on the user's coin balance keeps the toolbar count current. Every
 * change of view count, duration, language or VIP state recomputes the shown price from the same
 * formula. createCampaign checks the price against a fresh balance, writes the order and its index
 * entry, then finishes with RESULT_OK.
 */
package sub4sub.subchat.subviewlike;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import sub4sub.subchat.MuaHangActivity;
import sub4sub.subchat.MyChannelApplication;
import sub4sub.subchat.R;
import sub4sub.subchat.model.CampaignIndex;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.util.CustomTextView;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

public class ViewTaoChienDichActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Default selection, consistent among itself: picker index 2 maps to 50 views and
     * (non-premium) to 60 seconds, and 50 × 60 × 100 / 100 = 3000 is the starting totalCost.
     */
    private int viewCount = 50, durationSeconds = 60, totalCost = 3000, viewPickerIndex = 2, timeRequiredIndex = 2;

    private Button totalCostButton,
            numberViewButton, timeRequiredButton, orderDoneButton,
            vipAccountButton;

    private CustomTextView coinView;
    private ImageView backButton;

    /**
     * One dialog is reused by both pickers; showPicker rebinds its title, range, labels and button
     * listeners on every opening.
     */
    private Dialog pickerDialog;
    private ProgressDialog progressDialog;

    /**
     * Set only when the intent extra is longer than one character; the player then cues it and the
     * order stores it.
     */
    String videoId;
    private DatabaseReference coinRef;
    private ValueEventListener coinListener;
    private YouTubePlayerSupportFragment playerFragment;
    private YouTubePlayer player;
    private YouTubePlayer.OnInitializedListener playerInitListener;
    private PlayerStateListener playerStateListener;
    private PlaybackEventListener playerEventListener;

    /**
     * Gate for the order button, set by the player listeners when the video loads or starts
     * playing.
     */
    private boolean videoPlayable = false;
    /**
     * Set on entry to createCampaign and cleared on every failure path, so a repeated tap on the
     * order button during the asynchronous checks cannot create a second order.
     */
    private boolean creating = false;

    /**
     * Pairs of display name and language code backing the spinner, with index positions matching
     * languageNames one to one.
     */
    ArrayList<Pair<String, String>> languages;
    ArrayList<String> languageNames;
    String deviceLanguageName;
    String deviceLanguageCode;
    /**
     * Used both as a pricing input and as the child node under which the order is written.
     */
    private String languageCode = "all";
    /**
     * Percentage factor in the price: 100 for all languages, 110 for the device language, 120 for
     * any other language, plus 20 for premium videos.
     */
    int costMultiplier = 100;
    private boolean premium = false;

    /**
     * Holds the VIP saving (one tenth of the undiscounted cost) shown on the VIP button, not the
     * amount charged.
     */
    private int discountedCost = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_create_campaign);
        Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar);

        /*
        Hiện trên thanh toolbar thông tin số coin hiện có
         */
        coinView = (CustomTextView) findViewById(R.id.coin);
        backButton = (ImageView) findViewById(R.id.toolbar_back);

        setSupportActionBar(toolbarTop);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent callerIntent = getIntent();
        String videoExtra = callerIntent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID);
        // Strip the one-character prefix; a '!' in the extra selects premium pricing.
        if (videoExtra != null && videoExtra.length() > 1) {
            videoId = videoExtra.substring(1);
            if (videoExtra.contains("!")) {
                costMultiplier = 110;
                premium = true;

                // Premium videos start at 15 seconds, which is picker index 1 in the premium
                // duration list (10 + 1 × 5).
                durationSeconds = 15;
                timeRequiredIndex = 1;
            } else {
                premium = false;

                durationSeconds = 60;
                // Index 2 in the non-premium duration list gives 2 × 30 = 60 seconds, matching the
                // default.
                timeRequiredIndex = 2;
            }
        }

        totalCostButton = (Button) findViewById(R.id.btn_total_cost);
        numberViewButton = (Button) findViewById(R.id.btn_number_view);
        timeRequiredButton = (Button) findViewById(R.id.btn_time_required);
        orderDoneButton = (Button) findViewById(R.id.btn_order_done);
        vipAccountButton = (Button) findViewById(R.id.btn_vip_account);

        numberViewButton.setOnClickListener(this);
        timeRequiredButton.setOnClickListener(this);
        vipAccountButton.setOnClickListener(this);
        orderDoneButton.setOnClickListener(this);

        pickerDialog = new Dialog(this);
        pickerDialog.setContentView(R.layout.dialog_picker_layout);

        progressDialog = new ProgressDialog(this);

        numberViewButton.setText(String.valueOf(viewCount));
        timeRequiredButton.setText(String.valueOf(durationSeconds));
        totalCostButton.setText(String.valueOf(totalCost));

        // The player fragment is added first and initialised afterwards; only a successful
        // initialisation attaches the listeners that can enable ordering.
        playerFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.yt_layout, playerFragment);
        fragmentTransaction.commit();

        playerStateListener = new PlayerStateListener();
        playerEventListener = new PlaybackEventListener();

        playerInitListener = new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                ViewTaoChienDichActivity.this.player = player;

                ViewTaoChienDichActivity.this.player.setPlayerStateChangeListener(playerStateListener);
                ViewTaoChienDichActivity.this.player.setPlaybackEventListener(playerEventListener);
                // Cueing loads the video without starting playback; onLoaded then marks it
                // playable.
                ViewTaoChienDichActivity.this.player.cueVideo(videoId);
            }
        };

        playerFragment.initialize(IntentExtras.YOUTUBE_API_KEY, playerInitListener);

        // Without a signed-in user the activity closes immediately and none of the language or
        // spinner setup below runs.
        if (DatabaseHelper.getCurrentUser() != null) {
            coinRef = DatabaseHelper.getCoinRef();
            coinListener = coinRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        try {
                            // A balance stored as anything other than a whole number fails this
                            // cast, and the activity is closed instead of showing it.
                            long coin = (long) snapshot.getValue();
                            coinView.setText(String.valueOf(coin));
                        } catch (ClassCastException e) {
                            // Calling finish here keeps the screen from ever showing a balance it
                            // could not read as a whole number.
                            finish();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) { }
            });
        } else {
            finish();
            return;
        }

        // The progress dialog covers the first two seconds while the player and the coin listener
        // start up; the delayed runnable closes it whatever state they reach.
        showProgress();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        }, 2000);

        /*
        Add language
         */

        languages = new ArrayList<Pair<String, String>>();
        Locale[] locales = Locale.getAvailableLocales();
        // Locales repeat the same language for many regions; Pair equality compares both name and
        // code, so only the first of each name and code pair is kept, and entries with a blank
        // name or code are skipped.
        for (Locale locale : locales) {
            Pair<String, String> language = new Pair<>(locale.getDisplayLanguage(), locale.getLanguage());
            if (language.first.trim().length() > 0
                    && language.second.trim().length() > 0
                    && !languages.contains(language)) {
                languages.add(language);
            }
        }

        // Sorting is by display name only, so the spinner lists languages alphabetically in the
        // device's own wording.
        Collections.sort(languages, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                return o1.first.compareTo(o2.first);
            }
        });

        String allLanguage = getString(R.string.all_language);

        // Falls back to fixed English text if the resource resolves to an empty string.
        if (allLanguage == null || allLanguage.length() == 0) {
            allLanguage = "All language";
        }

        // Position 0 is always the "all" entry, which is also the spinner's initial selection and
        // the cheapest multiplier.
        languages.add(0, new Pair(allLanguage, "all"));

        deviceLanguageName = getApplicationContext().getResources().getConfiguration().locale.getDisplayLanguage();
        deviceLanguageCode = getApplicationContext().getResources().getConfiguration().locale.getLanguage();

        // The device language is inserted at position 1, so it also appears a second time at its
        // sorted place further down; both entries carry the same code and price the same.
        languages.add(1, new Pair(deviceLanguageName, deviceLanguageCode));

        languageNames = new ArrayList<String>();
        for (Pair<String, String> language : languages) {
            languageNames.add(language.first);
        }

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageNames);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner)findViewById(R.id.spiner);
        spinner.setAdapter(languageAdapter);

        /*
        Khi người dùng thay đổi language xuống, sẽ có sự điều chỉnh về số coin trừ.
         */

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // An entry with an empty code leaves the previous languageCode in place, so the
                // multiplier is chosen from the last valid code.
                if (languages.get(i).second != null && languages.get(i).second.length() > 0) {
                    languageCode = languages.get(i).second;
                }
                // Example: a premium video aimed at the device language gets 110 + 20 = 130, so 50
                // views of 15 seconds cost 50 × 15 × 130 / 100 = 975 coins without VIP.
                if (languageCode.equals("all")) {
                    costMultiplier = 100;
                } else if (languageCode.equals(deviceLanguageCode)) {
                    costMultiplier = 110;
                } else { // ngôn ngữ khác
                    costMultiplier = 120;
                }

                if (premium) {
                    costMultiplier += 20;
                }

                // Same price formula as onResume and the picker's select button; all three must be
                // changed together or the displayed cost will disagree.
                if (MyChannelApplication.isVip) {
                    discountedCost = viewCount * durationSeconds * costMultiplier / 1000;
                    totalCost = viewCount * durationSeconds * costMultiplier * 9 / 1000;
                    vipAccountButton.setText("-" + String.valueOf(discountedCost));
                    vipAccountButton.setClickable(false);
                } else {
                    totalCost = viewCount * durationSeconds * costMultiplier / 100;
                    vipAccountButton.setText(getString(R.string.upgrade));
                    vipAccountButton.setClickable(true);
                }

                totalCostButton.setText(String.valueOf(totalCost));

                Log.d("binh", "selected: " + languages.get(i).first + " / " + languages.get(i).second);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // VIP users pay 90% of the cost; the saved amount is shown on the VIP button.
        if (MyChannelApplication.isVip) {
            // Example with defaults: discount 50 × 60 × 100 / 1000 = 300, charge 50 × 60 × 100 × 9
            // / 1000 = 2700. Recomputing here picks up a VIP purchase made in MuaHangActivity on
            // returning to this screen.
            discountedCost = viewCount * durationSeconds * costMultiplier / 1000;
            totalCost = viewCount * durationSeconds * costMultiplier * 9 / 1000;
            vipAccountButton.setText("-" + String.valueOf(discountedCost));
            vipAccountButton.setClickable(false);
        } else {
            totalCost = viewCount * durationSeconds * costMultiplier / 100;
            vipAccountButton.setText(getString(R.string.upgrade));
            vipAccountButton.setClickable(true);
        }

        // The buttons are refreshed from the fields because the picker and language choices may
        // have changed them before the activity was paused.
        timeRequiredButton.setText(String.valueOf(durationSeconds));
        numberViewButton.setText(String.valueOf(viewCount));
        totalCostButton.setText(String.valueOf(totalCost));

    }

    /**
     * Validates and writes the order in stages, each in a callback of the previous one: sign-in
     * check, one-off balance read, price check, order push, index push and key transaction.
     */
    private void createCampaign() {

        creating = true;
        showProgress();

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            creating = false;
            dismissProgress();
            Toast.makeText(getApplicationContext(), R.string.user_logged_out_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Orders are grouped by language code, so the key stored later is the path "code/pushKey"
        // relative to the orders node.
        final DatabaseReference videoOrdersRef = DatabaseHelper.getVideoOrdersRef().child(languageCode);
        final DatabaseReference campaignIndexRef = DatabaseHelper.getCampaignIndexRef();
        // Both timestamp arguments are server-side placeholders that the database replaces with
        // its own time when the order is written.
        final VideoOrder order = new VideoOrder(DatabaseHelper.getUserId()
                , videoId
                ,viewCount
                ,durationSeconds
                ,costMultiplier
                , ServerValue.TIMESTAMP
                , ServerValue.TIMESTAMP
                ,-1);

        // A second sign-in check through DatabaseHelper; on failure the activity just closes
        // without clearing the progress dialog or the creating flag.
        if (DatabaseHelper.getCurrentUser() == null) {
            finish();
            return;
        }

        // A single read, not the live listener, so the price check below uses the balance at the
        // moment of ordering.
        DatabaseHelper.getCoinRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    creating = false;
                    dismissProgress();
                    return;
                }
                long coin = (long) snapshot.getValue();
                // A zero or negative balance, or fewer than 10 views, is reported as insufficient
                // coins before any price is computed.
                if (coin <= 0 || viewCount < 10) {
                    creating = false;
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (MyChannelApplication.isVip) {
                    // The price is recomputed from the fields rather than read from totalCost,
                    // using the same formula. Largest possible non-premium case: 1000 × 600 × 120
                    // × 9 = 648,000,000, which still fits in an int.
                    if (viewCount * durationSeconds * costMultiplier * 9 / 1000 > coin) {
                        creating = false;
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                        // When the balance is short the user is sent to MuaHangActivity with the
                        // VIP flag false; the VIP button's own path passes true instead.
                        Intent intent = new Intent(ViewTaoChienDichActivity.this, MuaHangActivity.class);
                        intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
                        startActivity(intent);
                        return;
                    }
                } else {
                    if (viewCount * durationSeconds * costMultiplier / 100 > coin) {
                        creating = false;
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ViewTaoChienDichActivity.this, MuaHangActivity.class);
                        intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
                        startActivity(intent);
                        return;
                    }
                }

                // push() creates a new unique child; the completion callback runs once the write
                // is accepted or rejected by the server.
                videoOrdersRef.push().setValue(order, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error != null) {
                            creating = false;
                            dismissProgress();
                            Log.w("Binh", "Error create new campaign: " + error.getMessage());
                        } else {
                            // The index entry records the same "code/pushKey" path and the view
                            // campaign type, so the order can be found without knowing its
                            // language node.
                            CampaignIndex campaignIndex = new CampaignIndex(languageCode + "/" + ref.getKey(), DatabaseHelper.viewCampaignType);
                            campaignIndexRef.push().setValue(campaignIndex);

                            // Store the order's own path as its key.
                            ref.runTransaction(new Transaction.Handler() {
                                @Override
                                public Transaction.Result doTransaction(MutableData mutableData) {
                                    VideoOrder order = mutableData.getValue(VideoOrder.class);
                                    if (order == null) {
                                        return Transaction.success(mutableData);
                                    }
                                    // Writes the same "code/pushKey" path that the index entry
                                    // holds into the order itself.
                                    order.setKey(languageCode + "/" + ref.getKey());
                                    mutableData.setValue(order);
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(DatabaseError error, boolean b, DataSnapshot snapshot) {

                                }
                            });
                            // The activity closes without waiting for the index write or the key
                            // transaction to complete; both continue in the background.
                            dismissProgress();
                            // The toast is wrapped so that a failure to show it cannot prevent
                            // setResult and finish from running.
                            try {
                                Toast.makeText(getApplicationContext(), getText(R.string.create_campaign_success), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                creating = false;
                Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                dismissProgress();
            }
        });
    }

    /**
     * Safe to call more than once or when the dialog was never shown; an IllegalArgumentException
     * from dismissing is caught and only printed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 edits the view count, any other value the duration. The NumberPicker holds an index
     * from 1, and the labels are display text only; the real value is computed from the index on
     * select.
     */
    private void showPicker(final int type) {
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(pickerDialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The layout parameters are applied after show(), once the dialog's window is in use, so
        // it fills the screen width with a transparent background.
        pickerDialog.show();
        pickerDialog.getWindow().setAttributes(wmlp);
        pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleView = pickerDialog.findViewById(R.id.txtPickerTitle);
        final TextView detailView = pickerDialog.findViewById(R.id.txtPickerDetail);
        final NumberPicker picker = pickerDialog.findViewById(R.id.number_picker);
        Button cancelButton = pickerDialog.findViewById(R.id.btnCancel);
        Button selectButton = pickerDialog.findViewById(R.id.btnSelect);

        if (type == 1) {
            titleView.setText(getString(R.string.so_luot_xem));
            detailView.setText(getString(R.string.so_luot_xem_chi_tiet));

            // Premium videos offer ten steps (up to 450 views); others twenty (up to 1000). The
            // stored index is reused as the starting value, so switching lists keeps it within 1
            // to 20.
            if (premium) {
                picker.setMinValue(1);
                picker.setMaxValue(10);
                picker.setValue(viewPickerIndex);

                picker.setDisplayedValues(new String[] { "10", "50", "100", "150", "200", "250", "300", "350", "400", "450" });
            } else {
                picker.setMinValue(1);
                picker.setMaxValue(20);
                picker.setValue(viewPickerIndex);

                picker.setDisplayedValues(new String[] { "10", "50", "100", "150", "200", "250", "300", "350", "400", "450", "500", "550", "600", "650", "700", "750", "800", "850", "900", "1000" });
            }

        } else {
            titleView.setText(getString(R.string.thoi_gian_yeu_cau));
            detailView.setText(getString(R.string.thoi_gian_yeu_cau));

            if (premium) {
                picker.setMinValue(1);
                picker.setMaxValue(10);
                picker.setValue(timeRequiredIndex);

                // Premium durations step by 5 from 15, matching 10 + index × 5 on select.
                picker.setDisplayedValues(new String[] { "15", "20", "25", "30", "35", "40", "45", "50", "55", "60" });
            } else {
                picker.setMinValue(1);
                picker.setMaxValue(20);
                picker.setValue(timeRequiredIndex);

                // Non-premium durations are 45 at index 1 and index × 30 after that, so index 3
                // gives 90 and index 20 gives 600.
                picker.setDisplayedValues(new String[] { "45", "60", "90", "120", "150", "180", "210", "240", "270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570", "600" });
            }
        }

        // Listeners are reassigned on each opening so that the select handler captures the current
        // type.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerDialog.dismiss();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (type == 1) {

                    // The index is stored so that the next opening starts on the same entry.
                    viewPickerIndex = picker.getValue();
                    // Index 1 maps to 10 views and index 20 to 1000; every other index n maps to
                    // (n − 1) × 50, e.g. index 5 gives 200, matching the labels.
                    switch (picker.getValue()) {
                        case 1:
                            viewCount = 10;
                            break;
                        case 20:
                            viewCount = 1000;
                            break;
                        default:
                            viewCount = (picker.getValue() -1)  * 50;
                    }

                } else {
                    timeRequiredIndex = picker.getValue();
                    if (premium) {
                        // Index 10 in the premium list gives 10 + 10 × 5 = 60 seconds, the top
                        // label.
                        durationSeconds = 10 + picker.getValue() * 5;
                    } else {
                        if (picker.getValue() == 1) {
                            durationSeconds = 45;
                        } else {
                            durationSeconds = picker.getValue() * 30;
                        }
                    }
                }

                // The total is recomputed from the new choice together with the current language
                // multiplier, so the shown price matches what createCampaign will check.
                if (MyChannelApplication.isVip) {
                    discountedCost = viewCount * durationSeconds * costMultiplier / 1000;
                    totalCost = viewCount * durationSeconds * costMultiplier * 9 / 1000;
                } else {
                    totalCost = viewCount * durationSeconds * costMultiplier / 100;
                }

                if (MyChannelApplication.isVip) {
                    vipAccountButton.setText("-" + String.valueOf(discountedCost));
                    vipAccountButton.setClickable(false);
                } else {
                    vipAccountButton.setText(getString(R.string.upgrade));
                    vipAccountButton.setClickable(true);
                }
                timeRequiredButton.setText(String.valueOf(durationSeconds));
                numberViewButton.setText(String.valueOf(viewCount));
                totalCostButton.setText(String.valueOf(totalCost));

                pickerDialog.dismiss();
            }
        });
    }

    private void showProgress() {
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // One handler serves the buttons registered in onCreate; the back arrow and the total cost
        // button are handled elsewhere or not at all.
        switch (v.getId()) {
            case R.id.btn_number_view:
                showPicker(1);
                break;

            case R.id.btn_time_required:
                showPicker(2);
                break;

            case R.id.btn_vip_account:
                Intent intent = new Intent(ViewTaoChienDichActivity.this, MuaHangActivity.class);
                intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, true);
                startActivity(intent);
                break;

            case R.id.btn_order_done:
                // Ordering needs a video the player has loaded, and creating blocks a second call
                // while an order is still being processed.
                if (videoPlayable) {
                    if (!creating) {
                        createCampaign();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.video_not_playable), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Only onLoaded changes state, enabling orders; the other callbacks just log.
     */
    private final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoading() {

            Log.d("Binh", "MyPlayerStateChangeListener: onLoading");

        }

        @Override
        public void onVideoEnded() {

            Log.d("Binh", "MyPlayerStateChangeListener: onVideoEnded");

        }

        @Override
        public void onAdStarted() {

            Log.d("Binh", "MyPlayerStateChangeListener: onAdstarted");

        }

        @Override
        public void onLoaded(String loadedVideoId) {

            Log.d("Binh", "MyPlayerStateChangeListener: onLoaded");
            // Loading a cued video is enough to allow ordering, with no playback needed.
            videoPlayable = true;

        }

        @Override
        public void onVideoStarted() {

            Log.d("Binh", "MyPlayerStateChangeListener: onVideoStarted");

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    }

    /**
     * Starting playback also enables ordering, in case onLoaded did not fire first.
     */
    private final class PlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
        @Override
        public void onPlaying() {
            videoPlayable = true;
        }

        @Override
        public void onStopped() {
            Log.d("Binh", "MyPlaybackEventListener: onStopped");
        }

        @Override
        public void onBuffering(boolean b) {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onSeekTo(int i) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // coinListener and coinRef are assigned together in onCreate, so checking the listener is
        // enough before removing it from the same reference.
        if (coinListener != null) {
            coinRef.removeEventListener(coinListener);
        }
    }
}
