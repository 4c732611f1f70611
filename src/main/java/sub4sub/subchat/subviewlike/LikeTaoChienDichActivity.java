/*
 * Lets a signed-in user set up a like campaign for one video, choosing a like count, a required
 * time and a target language, then shows the coin cost and writes the campaign to the database
 * after confirmation. onCreate reads the video id and the list of already-used ids from the
 * intent, wires the buttons, builds the language spinner and keeps a live listener on the user's
 * coin balance. The pickers, the spinner and onResume each recompute totalCost from the
 * remote-config coin cost, coinRatePercent, timeRequired and likeCount. Confirming runs
 * createCampaign, which reads the balance once, compares it with totalCost, and then pushes the
 * campaign and an index entry.
 */
package sub4sub.subchat.subviewlike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import sub4sub.subchat.MuaHangActivity;
import sub4sub.subchat.MyChannelApplication;
import sub4sub.subchat.R;
import sub4sub.subchat.model.Campaign;
import sub4sub.subchat.model.CampaignIndex;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.CustomTextView;
import sub4sub.subchat.util.DatabaseHelper;

/**
 * Handles its own button clicks in onClick, which routes each click by view id.
 */
public class LikeTaoChienDichActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Amount shown on the VIP button as the saving: one tenth of the undiscounted cost. It is only
     * set when MyChannelApplication.isVip is true.
     */
    private long vipCost;
    /**
     * Video id taken from the intent extra with its first character dropped. A null or empty value
     * makes createCampaign stop with a toast.
     */
    String videoId;
    private DatabaseReference coinRef;
    private ValueEventListener coinListener;

    /**
     * Like count derived from likeIndex. The default of 10 matches picker position 1.
     */
    private int likeCount = 10;
    /**
     * Cost that createCampaign checks against the coin balance, so it must be recomputed whenever
     * likeCount, timeRequired or coinRatePercent changes.
     */
    private long totalCost = 0;
    /**
     * The default 60 matches timeIndex 2 in normal mode (2 × 30).
     */
    private int timeRequired = 60;
    private String defaultTitle = "Like for video";

    private Dialog pickerDialog;

    /**
     * likeIndex and timeIndex hold the 1-based picker positions, so a reopened picker starts on
     * the last choice.
     */
    private int likeIndex = 1;
    private int timeIndex = 2;

    private Button viewCountButton;
    private Button timeButton;
    private TextView titleText;
    private ImageView thumbImage;
    private ProgressDialog progressDialog;
    private Button totalCostButton;
    private Button vipButton;
    private Button likeCountButton;
    private Button orderButton;
    private ImageView backButton;
    private CustomTextView coinText;

    /**
     * Display-name and language-code pairs behind the spinner. Position 0 is the all-languages
     * option and position 1 is the device language.
     */
    ArrayList<Pair<String, String>> languagePairs;

    private String languageCode = "all";
    String localeName;
    String localeCode;
    /**
     * Display names in the same order as languagePairs, so one spinner position indexes both
     * lists.
     */
    ArrayList<String> languageNames;

    /**
     * Ids passed in the intent that already have campaigns. This may be null, in which case the
     * duplicate check is skipped.
     */
    private ArrayList<String> existingVideoIds;

    /**
     * Percentage applied to the remote-config coin cost. It is 100, 110 or 120 depending on the
     * language choice, with 20 added in special mode.
     */
    private int coinRatePercent = 100;


    /**
     * Validates the user, the video id and duplicates, then reads the coin balance once and, if it
     * covers totalCost, pushes the campaign. The progress dialog is shown first and is hidden on
     * every exit path.
     */
    private void createCampaign(final int likeCount) {
        showProgress();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(getApplicationContext(), R.string.user_logged_out_error, Toast.LENGTH_SHORT).show();
            hideProgress();
            return;
        }

        if (videoId == null || videoId.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.video_khong_tim_thay, Toast.LENGTH_SHORT).show();
            hideProgress();
            return;
        }

        // A video that already has a campaign is refused with a dialog, and pressing OK closes
        // this screen.
        if (existingVideoIds != null) {
            for (int j = 0; j < existingVideoIds.size(); j++) {
                if (videoId.equals(existingVideoIds.get(j))) {


                    hideProgress();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.create_campaign_failed))
                            .setMessage(getString(R.string.create_campaign_dupplicated))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }
            }
        }

        // Campaigns are grouped under a child named by the chosen languageCode, for example "all"
        // or "en".
        final DatabaseReference selectedLocaleRef = DatabaseHelper.getLikeCampaignsRef().child(languageCode);
        final DatabaseReference campaignIndexRef = DatabaseHelper.getCampaignIndexRef();

        final long likeCampaignCoinCost = FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost");
        // Example: a remote coin cost of 20 at 120 percent gives 20 × 120 / 100 = 24. Multiplying
        // before dividing keeps the integer result exact for whole percentages.
        final long coinRateValue = likeCampaignCoinCost * coinRatePercent / 100;
        final Campaign campaign = new Campaign(user.getUid(), videoId, defaultTitle, likeCount, coinRateValue, timeRequired, ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, -1);

        // Without a current user the coin reference cannot be resolved, so the screen closes
        // instead.
        if (DatabaseHelper.getCurrentUser() == null) {
            finish();
            return;
        }
        // This is a single read, so a balance change after this point does not rerun the check.
        DatabaseHelper.getCoinRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                hideProgress();
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    hideProgress();
                    return;
                }

                long availableCoin = (Long) dataSnapshot.getValue();

                // Requests below 10 likes or an empty balance are refused with the same message.
                if (availableCoin <= 0 || likeCount < 10) {
                    hideProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_SHORT).show();
                } else {
                    // When the balance is short, the purchase screen opens with EXTRA_OPEN_VIP set
                    // to false, so it does not open on the VIP option.
                    if (totalCost > availableCoin) {
                        hideProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(LikeTaoChienDichActivity.this, MuaHangActivity.class);
                        intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
                        startActivity(intent);
                        return;
                    }

                    // push() creates a new unique child. Its key is combined with languageCode to
                    // form the path stored in the index and in the campaign itself.
                    selectedLocaleRef.push().setValue(campaign, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                            if (databaseError != null) {

                                try {
                                    Toast.makeText(getApplicationContext(), "Error create new campaign: ", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                hideProgress();
                            } else {
                                // The index entry records the "language/key" path together with
                                // the like campaign type, so the campaign can be found without
                                // knowing its language.
                                CampaignIndex newIndex = new CampaignIndex(languageCode + "/" + ref.getKey(), DatabaseHelper.likeCampaignType);
                                campaignIndexRef.push().setValue(newIndex);

                                // Store the campaign's own path as its key
                                ref.runTransaction(new Transaction.Handler() {
                                    @Override
                                    public Transaction.Result doTransaction(MutableData currentData) {
                                        Campaign campaign = currentData.getValue(Campaign.class);
                                        if (campaign == null) {
                                            return Transaction.success(currentData);
                                        }
                                        campaign.setKey(languageCode + "/" + ref.getKey());

                                        currentData.setValue(campaign);
                                        return Transaction.success(currentData);
                                    }

                                    @Override
                                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                                    }
                                });

                                // Success is reported as soon as the push completes, without
                                // waiting for the transaction or the index write.
                                hideProgress();
                                try {
                                    Toast.makeText(getApplicationContext(), getText(R.string.create_campaign_success), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // RESULT_OK tells the caller a campaign was created. The 500 ms
                                // delay gives the toast time to appear before the screen closes.
                                setResult(RESULT_OK);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            }
                        }

                    });
                }
            }
        });

    }



    /**
     * Safe to call when the dialog is already hidden or was never shown.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Set in onCreate when the video extra contains '!'. It shrinks both pickers to ten entries
     * and switches the time formula.
     */
    private boolean isSpecialMode = false;
    /**
     * Shows the shared picker dialog, set up for likes (type 1) or time (any other type). On
     * Select it stores the choice, recomputes likeCount or timeRequired and totalCost, and
     * refreshes the buttons.
     */
    private void showPicker(final int pickerType) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The current window attributes are copied before show and applied after it, making the
        // dialog full width with a transparent background.
        lp.copyFrom(pickerDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        pickerDialog.show();
        pickerDialog.getWindow().setAttributes(lp);
        pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView pickerTitle = pickerDialog.findViewById(R.id.txtPickerTitle);
        TextView pickerDescription = pickerDialog.findViewById(R.id.txtPickerDetail);
        final NumberPicker picker = pickerDialog.findViewById(R.id.number_picker);
        Button cancelButton = pickerDialog.findViewById(R.id.btnCancel);
        Button selectButton = pickerDialog.findViewById(R.id.btnSelect);

        if (pickerType == 1) {
            pickerTitle.setText(getString(R.string.so_luot_thich));
            pickerDescription.setText(getString(R.string.so_luot_thich_chi_tiet));
            if(isSpecialMode) {
                picker.setMinValue(1);
                picker.setMaxValue(10);
                picker.setValue(likeIndex);
                // The displayed labels map one-to-one onto picker values 1 to 10. The real count
                // is recomputed from the value on Select rather than read from the label.
                picker.setDisplayedValues(new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"});
            }
            else {
                picker.setMinValue(1);
                picker.setMaxValue(19);
                picker.setValue(likeIndex);
                picker.setDisplayedValues(new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "200", "300", "400", "500", "600", "700", "800", "900", "1000"})
                ;
            }

        } else {
            pickerTitle.setText(getString(R.string.thoi_gian_yeu_cau));
            pickerDescription.setText(getString(R.string.thoi_gian_yeu_cau));
            if(isSpecialMode) {
                picker.setMinValue(1);
                picker.setMaxValue(10);
                picker.setValue(timeIndex);
                picker.setDisplayedValues(new String[]{"15", "20", "25", "30", "35", "40", "45", "50", "55", "60"})
                ;
            }
            else {
                picker.setMinValue(1);
                picker.setMaxValue(19);
                picker.setValue(timeIndex);
                // Normal-mode time labels are value × 30, so value 2 shows 60.
                picker.setDisplayedValues( new String[]{"30", "60", "90", "120", "150", "180", "210", "240", "270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570"})
                ;
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerType == 1) {
                    // Values 1 to 9 give value × 10 (3 gives 30). Values 10 to 19 give (value − 9)
                    // × 100, so 10 gives 100 and 12 gives 300, matching the labels.
                    likeIndex = picker.getValue();
                    if (likeIndex < 10)
                        likeCount = likeIndex * 10;
                    else
                        likeCount = (likeIndex - 9) * 100;
                } else {
                    timeIndex = picker.getValue();
                    // Special mode uses value × 5 + 10, so 1 gives 15 and 10 gives 60. Normal mode
                    // uses value × 30, so 19 gives 570.
                    if (isSpecialMode)
                        timeRequired = picker.getValue() * 5 + 10;
                    else
                        timeRequired = picker.getValue() * 30;

                }
                likeCountButton.setText(String.valueOf(likeCount));
                viewCountButton.setText(String.valueOf(likeCount));
                timeButton.setText(String.valueOf(timeRequired));
                // Example: coin cost 20, rate 110, time 60, 30 likes gives a base of 20 × 110 /
                // 100 + 60 = 82. vipCost is 82 × 30 / 10 = 246 and totalCost is 82 × 30 × 90 / 100
                // = 2214.
                if(MyChannelApplication.isVip) {
                    vipCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount / 10;
                    totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount * 90 / 100;
                    vipButton.setText("-" + String.valueOf(vipCost));
                    vipButton.setClickable(false);
                }
                else
                    {
                        // The non-VIP cost is the full base × likeCount (82 × 30 = 2460 in the
                        // same example), and the VIP button becomes an upgrade link.
                        totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount;
                        vipButton.setText(getString(R.string.upgrade));
                        vipButton.setClickable(true);
                    }
                totalCostButton.setText(String.valueOf(totalCost));
                pickerDialog.dismiss();
            }
        });
    }

    /**
     * Exceptions from showing the dialog are printed and ignored, so campaign creation still
     * proceeds.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The only route to createCampaign. It passes the current likeCount field and dismisses the
     * dialog after starting the asynchronous work.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.tao_chien_dich_canh_bao))
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createCampaign(likeCount);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.huy_bo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The like and time buttons open the picker with type 1 or 2. The order button asks for
     * confirmation, and the VIP button opens the purchase screen on the VIP option.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_number_like:
                showPicker(1);
                break;
            case R.id.btn_order_done:
                showConfirmDialog();
                break;
            case R.id.btn_time_required:
                showPicker(2);
                break;
            case R.id.btn_vip_account:
                Intent intent = new Intent(this, MuaHangActivity.class);
                intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, true);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds the screen and reads the intent. If there is no current user it stops before
     * attaching the coin listener. Otherwise it loads the thumbnail and fills the language
     * spinner, whose selection sets languageCode and coinRatePercent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_like_campaign);
        Toolbar toolbar = findViewById(R.id.toolbar);
        coinText = findViewById(R.id.coin);
        backButton = findViewById(R.id.toolbar_back);
        titleText = findViewById(R.id.txt_video_title);
        thumbImage = findViewById(R.id.video_thumb);

        setSupportActionBar(toolbar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();

        // The first character is a flag; a '!' selects the short-time mode
        String videoExtra = intent.getStringExtra(IntentExtras.EXTRA_VIDEO_ID);
        // Example: "!abc" gives videoId "abc" and special mode, while "xabc" gives "abc" in normal
        // mode. The check looks for '!' anywhere in the extra. An extra of one character or fewer
        // leaves videoId null.
        if (videoExtra != null) {
            if (videoExtra.length() > 1) {
                videoId = videoExtra.substring(1, videoExtra.length());
                if (videoExtra.contains("!" )) {
                    coinRatePercent = 110;
                    isSpecialMode = true;
                    timeRequired = 15;
                    timeIndex = 1;
                }
                else {
                    isSpecialMode = false;
                    timeRequired = 60;
                    timeIndex = 2;
                }
            }

        }

        existingVideoIds = intent.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS);

        totalCostButton = findViewById(R.id.btn_total_cost);
        vipButton = findViewById(R.id.btn_vip_account);
        likeCountButton = findViewById(R.id.btn_number_like);
        viewCountButton = findViewById(R.id.btn_number_view);
        timeButton = findViewById(R.id.btn_time_required);
        orderButton = findViewById(R.id.btn_order_done);

        likeCountButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);

        // One picker dialog is created here and reused by both pickers. showPicker sets new
        // listeners each time it opens.
        pickerDialog = new Dialog(this);
        pickerDialog.setContentView(R.layout.dialog_picker_layout);

        progressDialog = new ProgressDialog(this);

        // This starting cost leaves out coinRatePercent. onResume always follows onCreate and
        // recomputes it with the rate.
        totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") + timeRequired) * likeCount;
        viewCountButton.setText(String.valueOf(likeCount));
        timeButton.setText(String.valueOf(timeRequired));
        totalCostButton.setText(String.valueOf(totalCost));

        // Returning here leaves coinListener null, which is why onDestroy checks it before
        // removing the listener.
        if (DatabaseHelper.getCurrentUser() == null) {
            finish();
            return;
        }

        coinListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    return;
                }

                try {
                    // A balance stored as something other than a whole number throws
                    // ClassCastException, which leaves the shown balance unchanged.
                    long value = (Long) dataSnapshot.getValue();
                    coinText.setText(value + "");
                } catch (ClassCastException ex) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        
        // The listener stays attached for the screen's lifetime and keeps the balance text current
        // until onDestroy.
        coinRef = DatabaseHelper.getCoinRef();
        coinRef.addValueEventListener(coinListener);

        Log.d("Bao", "Da luu thong tin video");

        // Builds the video's thumbnail address from videoId. A null videoId becomes the text
        // "null" in the address.
        String url = "https://img.youtube.com/vi/" + videoId + "/0.jpg";
        Picasso.get().load(url).into(thumbImage);
        titleText.setText(defaultTitle);

        Log.d("Bao", "Save Quota enable when get video info");

        // Collects each language once by its name-and-code pair, skipping locales whose name or
        // code is blank.
        Locale[] locList = Locale.getAvailableLocales();
        languagePairs = new ArrayList<>();
        for (Locale loc : locList) {
            Pair<String, String> item = new Pair<>(loc.getDisplayLanguage(), loc.getLanguage());
            if (item.first.trim().length() > 0 && item.second.trim().length() > 0) {
                if (!languagePairs.contains(item)) {
                    languagePairs.add(item);
                }
            }
        }
        // Sorted by display name before the fixed entries are inserted, so those entries stay at
        // positions 0 and 1.
        Collections.sort(languagePairs, new Comparator<Pair<String, String>>() {
            @Override
            public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                return lhs.first.compareTo(rhs.first);
            }
        });

        // add All option
        String allLang = getString(R.string.all_language);
        if (allLang == null || allLang.length() == 0) {
            allLang = "All language";
        }
        // The "all" code is what createCampaign uses as the database child when no specific
        // language is chosen.
        languagePairs.add(0, new Pair<>(allLang, "all"));

        // add user device language
        localeName = getApplicationContext().getResources().getConfiguration().locale.getDisplayLanguage();
        localeCode = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        // The device language is inserted at position 1 as well, so it may also appear again
        // further down the sorted list.
        languagePairs.add(1, new Pair<>(localeName, localeCode));

        languageNames = new ArrayList<>();
        for (Pair<String, String> item : languagePairs) {
            languageNames.add(item.first);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, languageNames);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spiner = (Spinner) findViewById(R.id.spiner);
        spiner.setAdapter(adapter);
        spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // An entry with an empty code keeps the previous languageCode.
                if (languagePairs.get(position).second != null && languagePairs.get(position).second.length() > 0) {
                    languageCode = languagePairs.get(position).second;
                }

                // The rate depends on the language: "all" gives 100, the device language gives 110
                // and any other gives 120. Special mode adds 20, so a foreign language in special
                // mode costs 140 percent.
                if (languageCode.equals("all")) {
                    coinRatePercent = 100;
                } else if (languageCode.equals(localeCode)) {
                    coinRatePercent = 110;
                } else {
                    coinRatePercent = 120;
                }

                if(isSpecialMode)
                    coinRatePercent = coinRatePercent + 20;

                // Same cost formulas as the picker. The VIP total uses 9 / 10 here and 90 / 100
                // elsewhere, which give the same result after the preceding multiplication.
                if(MyChannelApplication.isVip) {
                    vipCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount / 10;
                    totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount * 9 / 10;
                    vipButton.setText("-" + String.valueOf(vipCost));
                    vipButton.setClickable(false);
                }
                else
                {
                    totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount;
                    vipButton.setText(getString(R.string.upgrade));
                    vipButton.setClickable(true);
                }
                totalCostButton.setText(String.valueOf(totalCost));

                Log.d("bao", "selected: " + languagePairs.get(position).first + " / " + languagePairs.get(position).second);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Recomputes the costs and refreshes every button on each return to the screen, for example
     * after visiting the purchase screen where isVip may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(MyChannelApplication.isVip) {
            vipCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount / 10;
            totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount * 90 / 100;
            vipButton.setText("-" + String.valueOf(vipCost));
        }
        else
        {
            totalCost = (FirebaseRemoteConfig.getInstance().getLong("subchat_like_campaign_coin_cost") * coinRatePercent / 100 + timeRequired) * likeCount;
            vipButton.setText(getString(R.string.upgrade));
            vipButton.setClickable(true);
        }
        timeButton.setText(String.valueOf(timeRequired));
        likeCountButton.setText(String.valueOf(likeCount));
        viewCountButton.setText(String.valueOf(likeCount));
        totalCostButton.setText(String.valueOf(totalCost));
    }

    /**
     * Detaches the balance listener so it stops updating coinText after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (coinListener != null) {
            coinRef.removeEventListener(coinListener);
        }
    }
}
