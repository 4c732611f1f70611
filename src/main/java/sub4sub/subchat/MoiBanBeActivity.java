/*
 * Shows the invite-a-friend screen: the user's invite link, buttons to share or copy it, reward
 * counters, a claim button and a list of referrals. The link comes from Prefs or, if none is
 * stored, from a newly built Firebase short dynamic link. It is kept in the static
 * MyChannelApplication.inviteLink, which the share and copy handlers read. Three single-value
 * Firebase reads through DatabaseHelper fill the unclaimed reward, the total claimed reward and up
 * to twenty referrals. All of these reads complete asynchronously, so the reward fields hold 0
 * until their callbacks run. Claiming writes to the claim reference and updates the labels locally
 * without reading them back.
 */
package sub4sub.subchat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.ArrayList;
import java.util.Random;

import sub4sub.subchat.model.User;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.Prefs;

public class MoiBanBeActivity extends AppCompatActivity {

    TextView inviteLinkText;
    TextView noReferralText;
    ImageButton shareButton, copyButton;
    RecyclerView inviteRecyclerView;
    RelativeLayout claimRewardsLayout;
    ReferralAdapter referralAdapter;
    /**
     * Pairs of referral key and count, filled once by the referral read in onCreate and handed to
     * ReferralAdapter.
     */
    ArrayList<Pair<String, Integer>> referrals;

    /**
     * Its clickability is set by the unclaimed-reward read: disabled and grey when the stored
     * reward is 0.
     */
    Button claimButton;
    // phần thưởng của lượt mời bạn mới nhất, phần thưởng chưa nhận
    int unclaimedReward = 0;
    // tổng phần thưởng đã nhận được
    int totalClaimedReward = 0;
    TextView unclaimedRewardText;
    TextView totalClaimedText;

    private ImageView backButton;

    /**
     * Nếu link mời bạn của người dùng hiện rỗng, lấy link trên server
     * Nếu người dùng đã có link mời bạn, lấy link lưu trên máy để hiển thị lên giao diện
     */
    private void loadInviteLink() {
        // A stored link of five characters or fewer counts as absent, and a new short link is
        // requested instead.
        String referrerLink = Prefs.getString(Prefs.KEY_INVITE_LINK, "");
        if (referrerLink != null && referrerLink.length() > 5) {
            Uri referrerUri = Uri.parse(referrerLink);
            MyChannelApplication.inviteLink = referrerUri;
            this.inviteLinkText.setText(referrerUri.toString());
        } else {
            // With nobody signed in no link is built, and inviteLink keeps whatever value it
            // already had.
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null){
                String linkFmt = "https://invite.example/?invitedby=%s";
                // The signed-in user's uid fills the invitedby query parameter, so each user gets
                // a distinct long link.
                String link = String.format(linkFmt, user.getUid());
                DynamicLink.Builder dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink();
                dynamicLink.setLink(Uri.parse(link));
                dynamicLink.setDynamicLinkDomain("links.example");
                DynamicLink.AndroidParameters.Builder androidParam = new DynamicLink.AndroidParameters.Builder("sub4sub.subchat");
                // The Android parameters name the package sub4sub.subchat with minimum version 20.
                androidParam.setMinimumVersion(20);
                dynamicLink.setAndroidParameters(androidParam.build());
                DynamicLink.IosParameters.Builder iosParam = new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID");
                iosParam.setAppStoreId("YOUR_APP_STORE_ID");
                iosParam.setMinimumVersion("1.0.1");
                dynamicLink.setIosParameters(iosParam.build());

                // Building the short link is asynchronous and only success is handled; on failure
                // nothing is stored, so the next time the screen opens a new attempt is made.
                dynamicLink.buildShortDynamicLink().addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>(){
                    @Override
                    public void onSuccess(ShortDynamicLink result) {
                        Uri shortLink = result.getShortLink();
                        MyChannelApplication.inviteLink = shortLink;
                        // A null short link is neither shown nor cached, but inviteLink has
                        // already been set to null above, which makes share and copy report the
                        // error toast.
                        if(shortLink != null) {
                            MoiBanBeActivity.this.inviteLinkText.setText(shortLink.toString());
                            Prefs.putString(Prefs.KEY_INVITE_LINK, MyChannelApplication.inviteLink.toString());
                        }
                    }
                });
            }
        }
    }

    private void shareInvite() {
        // Requires inviteLink to be set by the cached value or the short-link callback; until then
        // the share button only shows invite_failed.
        if (MyChannelApplication.inviteLink != null) {
            String emailSubject = "";
            String emailTextFormat;
            // With nobody signed in the subject names no one.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String name = user == null ? "" : user.getDisplayName();
            // If the subject format fails the subject stays empty and the share still goes ahead.
            try {
                emailTextFormat = getString(R.string.invite_subject);
                emailSubject = String.format(emailTextFormat, name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String referrerLink = MyChannelApplication.inviteLink.toString();

            // The message is the invite_message string with the link appended directly after it.
            String emailText = getString(R.string.invite_message) + referrerLink;

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");

            i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            i.putExtra(Intent.EXTRA_TEXT, emailText);

            // The chooser title reuses the subject, so it is empty when the format above failed.
            startActivity(Intent.createChooser(i, emailSubject));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.invite_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        backButton = (ImageView) findViewById(R.id.toolbar_back);
        setSupportActionBar(mToolbar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoiBanBeActivity.this.finish();
            }
        });

        inviteLinkText = (TextView) findViewById(R.id.txt_invite_link);
        noReferralText = (TextView) findViewById(R.id.txt_invite_no_referral);
        copyButton = (ImageButton) findViewById(R.id.invite_copy_button);
        shareButton = (ImageButton) findViewById(R.id.invite_share_button);
        inviteRecyclerView = (RecyclerView) findViewById(R.id.invite_friend_recycler_view);
        claimButton = (Button) findViewById(R.id.btn_claim_rewards);
        totalClaimedText = (TextView) findViewById(R.id.txt_total_claimed_reward);
        unclaimedRewardText = (TextView) findViewById(R.id.txt_unclaimed_reward);
        claimRewardsLayout = (RelativeLayout) findViewById(R.id.claim_rewards_layout);

        inviteRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        referrals = new ArrayList<Pair<String, Integer>>();
        // Shows a link already loaded earlier in the process straight away; loadInviteLink may
        // replace it later.
        if(MyChannelApplication.inviteLink != null) {
            inviteLinkText.setText(MyChannelApplication.inviteLink.toString());
        }

        // One-time read of the unclaimed reward; a missing node changes neither the label nor the
        // button.
        DatabaseHelper.getUnclaimedRewardRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    try {
                        // Unboxing to int throws for a null or non-numeric value, which the catch
                        // turns into a 0 label.
                        unclaimedReward = dataSnapshot.getValue(int.class);
                        String fmt = getString(R.string.unclaimed_reward);
                        String unclaimedRewardStr = String.format(fmt, unclaimedReward);
                        // Styles the text after the last colon. For example, with text ending in
                        // ": 15", the span covers " 15", which is enlarged by 1.2 and coloured
                        // red. Without a colon, lastIndexOf gives -1, so startPos is 0 and the
                        // whole string is styled.
                        int startPos = unclaimedRewardStr.lastIndexOf(":") + 1;
                        SpannableString spanString = new SpannableString(unclaimedRewardStr);
                        spanString.setSpan(new RelativeSizeSpan(1.2f), startPos, unclaimedRewardStr.length(),0);
                        spanString.setSpan(new ForegroundColorSpan(Color.RED), startPos, unclaimedRewardStr.length(),0);
                        unclaimedRewardText.setText(spanString);

                        // A zero reward disables the claim button; any other value makes it
                        // clickable.
                        if (unclaimedReward == 0) {
                            claimButton.setClickable(false);
                            claimButton.setBackgroundColor(Color.GRAY);
                        } else {
                            claimButton.setClickable(true);
                        }
                    } catch (Exception e) {
                        // The fallback label shows 0 with the size span only, without the red
                        // colour.
                        String fmt = getString(R.string.unclaimed_reward);
                        String unclaimedRewardStr = String.format(fmt, 0);
                        int startPos = unclaimedRewardStr.lastIndexOf(":") + 1;
                        SpannableString spanString = new SpannableString(unclaimedRewardStr);
                        spanString.setSpan(new RelativeSizeSpan(1.2f), startPos, unclaimedRewardStr.length(),0);
                        unclaimedRewardText.setText(spanString);

                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes a random integer from 0 to 9999 to the claim reference each time the
                // button is clicked.
                int referralId = new Random().nextInt(10000);
                DatabaseHelper.getClaimRewardRef().setValue(referralId);
                // disable button claim thưởng
                claimButton.setClickable(false);
                claimButton.setBackgroundColor(Color.GRAY);
                // 2 label, 1 là phần thưởng chưa nhận, 1 là tổng quà đã nhận được
                unclaimedRewardText.setText(String.format(getString(R.string.unclaimed_reward), 0));
                // The total is computed locally rather than re-read. For example, a total of 30
                // and an unclaimed reward of 15 show 45.
                totalClaimedText.setText(String.format(getString(R.string.total_claimed_reward), totalClaimedReward + unclaimedReward));
                // hiển thị thông báo claim thành công
                Toast.makeText(getApplicationContext(), String.format(getString(R.string.nhan_duoc_coin), unclaimedReward), Toast.LENGTH_LONG).show();
            }
        });

        // One-time read of the total claimed reward; a missing node shows 0, while a value that
        // fails to convert leaves the label as the layout set it.
        DatabaseHelper.getTotalClaimedRewardRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    try {
                        // This value is added to the unclaimed reward when the claim button
                        // computes the new total shown.
                        totalClaimedReward = dataSnapshot.getValue(int.class);
                        String fmt = getString(R.string.total_claimed_reward);
                        String totalClaimedRewardStr = String.format(fmt, totalClaimedReward);
                        int startPos = totalClaimedRewardStr.lastIndexOf(":") + 1;
                        SpannableString spanString = new SpannableString(totalClaimedRewardStr);
                        spanString.setSpan(new RelativeSizeSpan(1.2f), startPos, totalClaimedRewardStr.length(),0);
                        totalClaimedText.setText(spanString);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String fmt = getString(R.string.total_claimed_reward);
                    String totalClaimedRewardStr = String.format(fmt, 0);
                    int startPos = totalClaimedRewardStr.lastIndexOf(":") + 1;
                    SpannableString spanString = new SpannableString(totalClaimedRewardStr);
                    spanString.setSpan(new RelativeSizeSpan(1.2f), startPos, totalClaimedRewardStr.length(),0);
                    totalClaimedText.setText(spanString);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dev", "invite click");
                shareInvite();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying rewrites the label with the current link before placing the same string
                // on the clipboard.
                if(MyChannelApplication.inviteLink != null) {
                    inviteLinkText.setText(MyChannelApplication.inviteLink.toString());
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", MyChannelApplication.inviteLink.toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.get_invite_link_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Called after the views and click handlers are set up, so the short-link callback has a
        // label to write into.
        loadInviteLink();

        // The listener runs once, as the screen opens, and the adapter is built from the
        // referrals read then.
        DatabaseHelper.getReferralsRef().orderByValue().limitToLast(20).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot child : dataSnapshot.getChildren()){
                    int count;
                    // A child that is missing or whose value is not a number is still listed, with
                    // a count of 0.
                    if(child != null && child.exists()){
                        try {
                            count = child.getValue(int.class);
                        } catch (Exception e){
                            count = 0;
                            e.printStackTrace();
                        }
                    } else {
                        count = 0;
                    }
                    // Each entry pairs the child's key with its count; the adapter receives the
                    // whole list only after the loop ends.
                    referrals.add(new Pair<String, Integer>(child.getKey(), count));
                }
                // The bind listener passes each row's user straight to the view holder's bind
                // method.
                referralAdapter = new ReferralAdapter(getApplicationContext(), new ReferralAdapter.ReferralBindListener() {
                    @Override
                    public void onBind(ReferralAdapter.ReferralViewHolder referralViewHolder, User user) {
                        referralViewHolder.bind(user);
                    }
                });
                referralAdapter.setEntries(referrals);
                inviteRecyclerView.setAdapter(referralAdapter);

                // With no referrals the claim area is hidden and the no-referral message is shown
                // instead.
                if (referrals.size() > 0) {
                    claimRewardsLayout.setVisibility(View.VISIBLE);
                    noReferralText.setVisibility(View.GONE);
                } else {
                    noReferralText.setVisibility(View.VISIBLE);
                    claimRewardsLayout.setVisibility(View.GONE);
                    noReferralText.setText(getString(R.string.you_dont_have_referral));
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recycles the bound rows, which detaches their profile listeners
        inviteRecyclerView.setAdapter(null);
    }
}
