/*
 * Lets the signed-in user set up a campaign for one video, prices it in coins, and saves it to the
 * Firebase Realtime Database. onCreate reads the video id and fast-mode flag from the launching
 * intent, wires the buttons, starts a live coin-balance listener and fills the language spinner.
 * The spinner callback, the number picker and onResume all recompute the same cost from a Remote
 * Config base price, the language multiplier, the required time and the count. confirmCreate then
 * createCampaign check the balance once, push the campaign under its language node, add an index
 * entry, and close the screen with RESULT_OK.
 */
package sub4sub.subchat.subviewlike;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import sub4sub.subchat.model.CampaignIndex;
import sub4sub.subchat.model.SubCampaign;
import sub4sub.subchat.util.CustomTextView;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

/**
 * Handles the count, time, VIP and order buttons through its own onClick; the back arrow and the
 * picker buttons use separate anonymous listeners.
 */
public class SubTaoChienDichActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Video id taken from the intent extra without its first character; null when the extra is
     * missing or too short, which makes createCampaign stop with an error toast.
     */
    private String videoId;
    private DatabaseReference coinRef;
    private ValueEventListener coinListener;
    /**
     * Ids passed by the caller; a campaign whose videoId matches one of them is refused as a
     * duplicate.
     */
    private ArrayList<String> existingChannelIds;
    private Button subCountButton, viewCountButton, likeCountButton, timeButton, totalCostButton, orderDoneButton, vipButton;
    /**
     * Set once in onCreate from a "!" in the extra; it picks the picker value lists, the time
     * formula and a +20 percent surcharge.
     */
    private boolean isFastMode = false;
    /**
     * subCountIndex and timeIndex are 1-based number picker positions, not values; subCount and
     * the time are derived from them when the picker selection is confirmed.
     */
    private int subCount = 10, subCountIndex = 1, timeIndex = 2;
    private String campaignTitle = "", languageCode = "all";
    /**
     * Tenth of the undiscounted cost, shown as a negative amount on the VIP button for VIP users.
     */
    private long vipDiscount;
    /**
     * Minutes-style value shown on the time button and added to the per-unit price in every cost
     * formula.
     */
    private int timeRequired = 60;
    /**
     * Last computed price in coins; createCampaign compares it with the balance read from the
     * database.
     */
    private long totalCost = 0;
    private CustomTextView coinView;
    private ImageView backButton;
    private Dialog picker;
    private TextView channelNameView, channelIdView;
    private ImageView channelLogoView, videoThumbView;
    private ProgressDialog progressDialog;
    /**
     * Percentage applied to the configured base cost: 100 means unchanged, 120 means 20 percent
     * more, with integer division truncating the result.
     */
    private int priceMultiplier = 100;
    String systemLanguageCode;
    String systemLanguageName;
    /**
     * Pairs of (display name, language code) backing the spinner; positions match languageNames
     * one to one.
     */
    ArrayList<Pair<String, String>> languagePairs;
    /**
     * Display names only, in the same order as languagePairs, so a spinner position indexes both
     * lists.
     */
    ArrayList<String> languageNames;

    /**
     * Runs after onCreate and on every return, for example from MuaHangActivity, so the price and
     * VIP button reflect the current value of MyChannelApplication.isVip.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyChannelApplication.isVip) {
            // Example with a base cost of 20, multiplier 110, time 60 and count 10: 20*110/100 =
            // 22, plus 60 is 82, times 10 is 820, so the discount is 82.
            vipDiscount = ((FirebaseRemoteConfig.getInstance()
                    .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                    timeRequired) * subCount) / 10;
            // Same base as the discount, cut to 90 percent: 820*90/100 = 738; integer division
            // drops any fraction.
            totalCost = ((FirebaseRemoteConfig.getInstance()
                    .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                    timeRequired) * subCount * 90 / 100);
            vipButton.setText("-" + String.valueOf(vipDiscount));
        } else {
            totalCost = (FirebaseRemoteConfig.getInstance()
                    .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                    timeRequired) * subCount;
            vipButton.setText(getString(R.string.upgrade));
            vipButton.setClickable(true);
        }
        timeButton.setText(String.valueOf(timeRequired));
        subCountButton.setText(String.valueOf(subCount));
        viewCountButton.setText(String.valueOf(subCount));
        likeCountButton.setText(String.valueOf(subCount));
        totalCostButton.setText(String.valueOf(totalCost));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sub_campaign);
        Toolbar toolbar = findViewById(R.id.toolbar);
        coinView = findViewById(R.id.coin);
        backButton = findViewById(R.id.toolbar_back);
        channelNameView = findViewById(R.id.txtChannelName);
        channelIdView = findViewById(R.id.txt_channel_id);
        channelLogoView = findViewById(R.id.channel_logo);
        videoThumbView = findViewById(R.id.video_thumb);
        setSupportActionBar(toolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent i = getIntent();
        String extra = i.getStringExtra(IntentExtras.EXTRA_VIDEO_ID);
        // With no usable extra the mode fields keep their defaults and videoId stays null.
        if (extra == null || extra.length() <= 1) {
        } else {
            // the first character is a prefix, the id follows it
            videoId = extra.substring(1);
            // The marker can be anywhere in the extra; it only changes the mode, while the id
            // still keeps every character after the first.
            if (extra.contains("!")) {
                priceMultiplier = 110;
                isFastMode = true;
                // Fast mode starts at 15 with picker position 1, the first entry of the fast time
                // list; normal mode starts at 60, position 2 of the normal list.
                timeRequired = 15;
                timeIndex = 1;
            } else {
                isFastMode = false;
                timeRequired = 60;
                timeIndex = 2;
            }
        }

        existingChannelIds = i.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS);

        totalCostButton = findViewById(R.id.btn_total_cost);
        vipButton = findViewById(R.id.btn_vip_account);
        subCountButton = findViewById(R.id.btn_number_sub);
        viewCountButton = findViewById(R.id.btn_number_view);
        likeCountButton = findViewById(R.id.btn_number_like);
        timeButton = findViewById(R.id.btn_time_required);
        orderDoneButton = findViewById(R.id.btn_order_done);
        subCountButton.setOnClickListener(this);
        vipButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        orderDoneButton.setOnClickListener(this);
        // One dialog is created here and reused for both picker modes; showPicker refills its
        // contents each time.
        picker = new Dialog(this);
        picker.setContentView(R.layout.dialog_picker_layout);
        progressDialog = new ProgressDialog(this);

        // This first price uses the base cost without priceMultiplier; the spinner's first
        // selection callback and onResume replace it with the multiplied value.
        totalCost = (FirebaseRemoteConfig.getInstance()
                .getLong("subchat_sub_campaign_coin_cost") + timeRequired) * subCount;
        viewCountButton.setText(String.valueOf(subCount));
        likeCountButton.setText(String.valueOf(subCount));
        timeButton.setText(String.valueOf(timeRequired));
        totalCostButton.setText(String.valueOf(totalCost));
        // The check comes after the views are set up; finishing here leaves coinRef and
        // coinListener null, which the guard in onDestroy relies on.
        if (DatabaseHelper.getCurrentUser() == null) {
            finish();
            return;
        }
        coinRef = DatabaseHelper.getCoinRef();
        // The listener stays attached until onDestroy and rewrites the coin display every time the
        // stored balance changes.
        coinListener = coinRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        long coin = (long) dataSnapshot.getValue();
                        coinView.setText("" + (coin));
                    } catch (ClassCastException e) {
                        // a non-numeric coin value is not shown
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        channelNameView.setVisibility(View.GONE);
        channelIdView.setVisibility(View.GONE);
        channelLogoView.setVisibility(View.GONE);
        videoThumbView.setVisibility(View.VISIBLE);
        // Builds the standard YouTube thumbnail address from videoId; with a null id the path
        // contains the text null.
        Picasso.get().load("https://img.youtube.com/vi/" + videoId + "/0.jpg").into(videoThumbView);

        Locale[] locales = Locale.getAvailableLocales();
        languagePairs = new ArrayList<Pair<String, String>>();
        // Many locales share a language, so a pair is added only if an equal name and code pair is
        // not already present, and blank names or codes are skipped.
        for (Locale loc : locales) {
            Pair<String, String> p;
            p = new Pair<String, String>(loc.getDisplayLanguage(), loc.getLanguage());
            if (p.first.trim().length() > 0 && p.second.trim().length() > 0) {
                if (!languagePairs.contains(p)) {
                    languagePairs.add(p);
                }
            }
        }


        // Sorts by display name only, before the two fixed entries are put at the top.
        Collections.sort(languagePairs, new Comparator<Pair<String, String>>() {
            public int compare(Pair<String, String> s1, Pair<String, String> s2) {
                return s1.first.compareTo(s2.first);
            }
        });
        String allLanguage = getString(R.string.all_language);
        if (allLanguage == null || allLanguage.length() == 0) {
            allLanguage = "All language";
        }
        // Position 0 is always the all-languages entry with code "all", which the price logic
        // treats as the base rate.
        languagePairs.add(0, new Pair(allLanguage, "all"));
        systemLanguageName = getApplicationContext().getResources().getConfiguration().locale.getDisplayLanguage();
        systemLanguageCode = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        // Position 1 is the device language; it also stays in its sorted place lower down, so it
        // can be picked from either row with the same code.
        languagePairs.add(1, new Pair(systemLanguageName, systemLanguageCode));
        languageNames = new ArrayList<String>();
        for (Pair<String, String> p : languagePairs) {
            languageNames.add(p.first);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                languageNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner) findViewById(R.id.spiner);
        spinner.setAdapter(adapter);

        // A Spinner reports its initial selection, position 0, once laid out, so this callback
        // sets languageCode to "all" and recomputes the price without any user action.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A blank code keeps the previous languageCode instead of clearing it.
                if (languagePairs.get(position).second != null && languagePairs.get(position).second.length() > 0) {
                    languageCode = languagePairs.get(position).second;
                }
                // Example: the device language in fast mode gives 110 + 20 = 130, and any other
                // specific language in normal mode gives 120.
                if (languageCode.equals("all")) {
                    priceMultiplier = 100;
                } else if (languageCode.equals(systemLanguageCode)) {
                    priceMultiplier = 110;
                } else {
                    priceMultiplier = 120;
                }
                if (isFastMode) {
                    priceMultiplier += 20;
                }
                if (MyChannelApplication.isVip) {
                    // The multiplier chosen above feeds both values; the total here uses *9/10,
                    // which equals *90/100 in the other places.
                    vipDiscount = ((FirebaseRemoteConfig.getInstance()
                            .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                            timeRequired) * subCount) / 10;
                    totalCost = ((FirebaseRemoteConfig.getInstance()
                            .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                            timeRequired) * subCount * 9) / 10;
                    vipButton.setText("-" + String.valueOf(vipDiscount));
                    // VIP users cannot open the purchase screen from this button once a language
                    // is chosen.
                    vipButton.setClickable(false);
                } else {
                    totalCost = (FirebaseRemoteConfig.getInstance()
                            .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                            timeRequired) * subCount;
                    vipButton.setText(getString(R.string.upgrade));
                    vipButton.setClickable(true);
                }
                totalCostButton.setText(String.valueOf(totalCost));
                Log.d("khang", "selected: " + languagePairs.get(position).first + " / " + languagePairs.get(position).second);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


    }

    @Override
    public void onClick(View v) {
        // Ids that are not listed, such as the view and like buttons, have no listener set and do
        // nothing here.
        switch (v.getId()) {
            case R.id.btn_vip_account:
                Intent intent = new Intent(this, MuaHangActivity.class);
                intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, true);
                startActivity(intent);
                break;
            case R.id.btn_number_sub:
                showPicker(1);
                break;
            case R.id.btn_order_done:
                confirmCreate();
                break;
            case R.id.btn_time_required:
                showPicker(2);
                break;
        }


    }

    /**
     * Nothing is written until the user accepts the warning; cancel only closes the dialog.
     */
    private void confirmCreate() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.tao_chien_dich_canh_bao))
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the current subCount, so a later picker change does not affect a
                        // creation already started.
                        createCampaign(subCount);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(getString(R.string.huy_bo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * show() can throw when the activity window is no longer valid; the exception is printed
     * instead of crashing the screen.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every exit path must call dismissProgress, since the dialog is shown first and is not closed
     * anywhere else.
     */
    private void createCampaign(final int count) {
        showProgress();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            Toast.makeText(getApplicationContext(),
                    R.string.user_logged_out_error, Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;
        }
        // An empty or null id stops creation here, before any database work is done.
        if (videoId == null || videoId.equals("")) {
            Toast.makeText(getApplicationContext(),
                    R.string.kenh_khong_tim_thay, Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;
        }
        // A match ends the screen after the user closes the failure dialog.
        if (existingChannelIds != null) {
            for (int i = 0; i < existingChannelIds.size(); i++) {
                if (videoId.equals(existingChannelIds.get(i))) {
                    dismissProgress();
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.create_campaign_failed))
                            .setMessage(getString(R.string.create_campaign_dupplicated))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create();
                    dialog.show();
                    return;
                }
            }
        }
        // Campaigns are grouped under a child named by the language code, such as "all" or the
        // device language code.
        final DatabaseReference campaignsRef = DatabaseHelper.getSubCampaignsRef().child(languageCode);
        final DatabaseReference rootRef = DatabaseHelper.getCampaignIndexRef();


        // The stored unit price includes the multiplier but not the time or VIP discount, for
        // example 20*130/100 = 26.
        final SubCampaign campaign = new SubCampaign(user.getUid(), videoId,
                campaignTitle, count, FirebaseRemoteConfig.getInstance()
                .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100, timeRequired,
                ServerValue.TIMESTAMP, ServerValue.TIMESTAMP, -1);

        if (DatabaseHelper.getCurrentUser() == null) {
            finish();
            return;
        }
        // A single read, separate from the live listener, so the check uses the balance at the
        // moment of ordering.
        DatabaseHelper.getCoinRef().addListenerForSingleValueEvent(new ValueEventListener() {
                                  @Override
                                  public void onCancelled(@NonNull DatabaseError error) {
                                      dismissProgress();
                                  }

                                  @Override
                                  public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                      if (!dataSnapshot.exists()) {
                                          dismissProgress();
                                          return;
                                      }
                                      long coin = (long) dataSnapshot.getValue();
                                      // Both conditions must hold; a zero or negative balance, or
                                      // fewer than 5 units, falls to the else branch with the same
                                      // not-enough-coin toast.
                                      if (coin > 0 && count >= 5) {
                                          // Example: a balance of 700 against a total of 738 sends
                                          // the user to MuaHangActivity with the VIP page flag
                                          // false.
                                          if (totalCost > coin) {
                                              dismissProgress();
                                              Toast.makeText(getApplicationContext(),
                                                      getString(R.string.not_enough_coin), Toast.LENGTH_LONG).show();
                                              Intent intent = new Intent(SubTaoChienDichActivity.this, MuaHangActivity.class);
                                              intent.putExtra(IntentExtras.EXTRA_OPEN_VIP, false);
                                              startActivity(intent);
                                          } else {
                                              // push() generates a new unique child key under the
                                              // language node, and the callback below runs after
                                              // the write is confirmed or rejected.
                                              campaignsRef.push().setValue(campaign,
                                                      new DatabaseReference.CompletionListener() {
                                                          @Override
                                                          public void onComplete(
                                                                  @Nullable DatabaseError error,
                                                                  @NonNull DatabaseReference reference) {
                                                              if (error != null) {
                                                                  Toast.makeText(getApplicationContext(),
                                                                          "Error create new campaign: ", Toast.LENGTH_SHORT).show();
                                                                  Log.d("Khang", "Error:" + error.getDetails());
                                                                  dismissProgress();
                                                              } else {
                                                                  // The index entry stores the language and generated
                                                                  // key joined with a slash, which is the path of the
                                                                  // new campaign below the campaigns node.
                                                                  CampaignIndex campaignIndex = new CampaignIndex(languageCode + "/" + reference.getKey(),
                                                                      DatabaseHelper.subCampaignType);
                                                              // Written without a completion listener, so a
                                                              // failure here does not stop the success path.
                                                              rootRef.push().setValue(campaignIndex);
                                                              // Copies the same language/key path into the stored
                                                              // campaign; the transaction is started but the
                                                              // screen does not wait for it.
                                                              reference.runTransaction(new Transaction.Handler() {
                                                                  @NonNull
                                                                  @Override
                                                                  public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                                                                     SubCampaign campaign = mutableData.getValue(SubCampaign.class);
                                                                      // A transaction can first run against a null local
                                                                      // value; returning success unchanged lets the
                                                                      // database retry with the stored data.
                                                                      if (campaign == null) {
                                                                         return Transaction.success(mutableData);
                                                                     }
                                                                      campaign.setKey(languageCode + "/" + reference.getKey());
                                                                      mutableData.setValue(campaign);
                                                                      return Transaction.success(mutableData);
                                                                  }

                                                                  @Override
                                                                   public void onComplete(@Nullable DatabaseError databaseError, boolean b,
                                                                                 @Nullable DataSnapshot dataSnapshot) {

                                                                   }
                                                               });
                                                                  // Success is reported as soon as the campaign write
                                                                  // completes, while the index write and the
                                                                  // transaction may still be running.
                                                                  dismissProgress();
                                                                  Toast.makeText(getApplicationContext(),
                                                                          getText(R.string.create_campaign_success), Toast.LENGTH_SHORT).show();
                                                                  setResult(Activity.RESULT_OK);

                                                                  // The half-second delay lets the success toast
                                                                  // appear before the activity closes and returns
                                                                  // RESULT_OK.
                                                                  final Handler handler = new Handler();
                                                                  handler.postDelayed(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          finish();
                                                                      }
                                                                  }, 500);
                                                              }
                                                          }
                                                      });
                                          }
                                      } else {
                                          // Covers a zero balance as well as a count below 5.
                                          dismissProgress();
                                          Toast.makeText(getApplicationContext(),
                                                  getString(R.string.not_enough_coin), Toast.LENGTH_SHORT).show();
                                      }
                                  }
                              }
        );
    }

    /**
     * mode 1 edits the count and any other value edits the required time; both share the one
     * dialog and its NumberPicker.
     */
    private void showPicker(final int mode) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Window size is applied after show(), so the dialog spans the screen width and wraps its
        // content height.
        params.copyFrom(picker.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        picker.show();
        picker.getWindow().setAttributes(params);
        picker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView pickerTitle, pickerDetail;
        final NumberPicker numberPicker;
        Button cancelButton, selectButton;
        pickerTitle = (TextView) picker.findViewById(R.id.txtPickerTitle);
        pickerDetail = (TextView) picker.findViewById(R.id.txtPickerDetail);
        numberPicker = (NumberPicker) picker.findViewById(R.id.number_picker);
        cancelButton = (Button) picker.findViewById(R.id.btnCancel);
        selectButton = (Button) picker.findViewById(R.id.btnSelect);
        // Picker positions start at 1, so position n shows element n-1 of the displayed array.
        if (mode == 1) {
            pickerTitle.setText(getString(R.string.so_luong_sub));
            pickerDetail.setText(getString(R.string.so_luong_sub_chi_tiet));
            if (isFastMode) {
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(10);
                // The saved position is restored; in fast mode the list has 10 entries, so
                // positions up to 10 reach at most 100.
                numberPicker.setValue(subCountIndex);
                numberPicker.setDisplayedValues(new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"});
            } else {
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(19);
                numberPicker.setValue(subCountIndex);
                numberPicker.setDisplayedValues(new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100",
                        "200", "300", "400", "500", "600", "700", "800", "900", "1000"});
            }
        } else {
            pickerTitle.setText(getString(R.string.thoi_gian_yeu_cau));
            pickerDetail.setText(getString(R.string.thoi_gian_yeu_cau));
            if (isFastMode) {
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(10);
                numberPicker.setValue(timeIndex);
                numberPicker.setDisplayedValues(new String[]{"15", "20", "25", "30", "35", "40", "45", "50", "55", "60"});
            } else {
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(19);
                numberPicker.setValue(timeIndex);
                numberPicker.setDisplayedValues(new String[]{"45", "60", "90", "120", "150", "180", "210", "240",
                        "270", "300", "330", "360", "390", "420", "450", "480", "510", "540", "570"});
            }
        }
        // Listeners are set again on every call so that the select handler captures the current
        // mode and picker.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 1 to 9 give 10 to 90 in steps of 10; positions 10 to 19 give
                // (n-9)*100, so 10 gives 100 and 19 gives 1000, matching the displayed lists.
                if (mode == 1) {
                    subCountIndex = numberPicker.getValue();
                    if (subCountIndex < 10) {
                        subCount = subCountIndex * 10;
                    } else {
                        subCount = (subCountIndex - 9) * 100;
                    }
                } else {
                    timeIndex = numberPicker.getValue();
                    // Fast mode maps position n to n*5+10, so 1 gives 15 and 10 gives 60; normal
                    // mode maps 1 to 45 and other n to n*30, so 2 gives 60 and 19 gives 570.
                    if (isFastMode) {
                        timeRequired = (numberPicker.getValue() * 5 + 10);
                    } else {
                        if (numberPicker.getValue() != 1) {
                            timeRequired = (numberPicker.getValue() * 30);
                        } else {
                            timeRequired = 45;
                        }
                    }

                }
                // View and like counts always mirror the sub count; they have no picker of their
                // own.
                subCountButton.setText(String.valueOf(subCount));
                viewCountButton.setText(String.valueOf(subCount));
                likeCountButton.setText(String.valueOf(subCount));
                timeButton.setText(String.valueOf(timeRequired));
                // Uses the multiplier left by the last language selection, so changing the count
                // or time keeps the language and fast-mode surcharge.
                if (MyChannelApplication.isVip) {
                    vipDiscount = ((FirebaseRemoteConfig.getInstance()
                            .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                            timeRequired) * subCount) / 10;
                    totalCost = ((FirebaseRemoteConfig.getInstance()
                            .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                            timeRequired) * subCount * 90 / 100);
                    vipButton.setText("-" + String.valueOf(vipDiscount));
                    vipButton.setClickable(false);
                } else {
                    totalCost = (FirebaseRemoteConfig.getInstance()
                            .getLong("subchat_sub_campaign_coin_cost") * priceMultiplier / 100 +
                            timeRequired) * subCount;
                    vipButton.setText(getString(R.string.upgrade));
                    vipButton.setClickable(true);
                }
                totalCostButton.setText(String.valueOf(totalCost));
                picker.dismiss();
            }
        });
    }

    /**
     * Safe to call more than once, since it only dismisses a dialog that is showing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate finished early before the listener was
        // attached.
        if (coinListener != null) {
            coinRef.removeEventListener(coinListener);
        }
    }
}
