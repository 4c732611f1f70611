/*
 * Central factory for Firebase Realtime Database references, so callers never spell out paths
 * themselves. root() anchors every path at the default database. The per-user getters all build on
 * getUserRef and need a signed-in user, while campaigns, rewards, purchases, messages and app
 * values hang directly off the root. Each call builds a fresh reference and the class holds no
 * state.
 */
package sub4sub.subchat.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The database paths the app reads and writes. Campaigns live by language under their type's
 * root ("sub_campaigns/en/pushKey"); everything of one user lives under "users/uid".
 */
public class DatabaseHelper {
    public static final String SUB_CAMPAIGNS_PATH = "sub_campaigns";
    public static final String LIKE_CAMPAIGNS_PATH = "like_campaigns";
    public static final String VIEW_CAMPAIGNS_PATH = "view_campaigns";
    // the field that moves a shown campaign to the back of the queue
    public static final String ORDER_FIELD = "lasTime";

    // campaign types of a CampaignIndex, in the order the campaign list checks them
    public static final int subCampaignType = 1;
    public static final int viewCampaignType = 2;
    public static final int likeCampaignType = 3;

    // fields of a user; sign-in writes the name and photo into the profile that lists read
    public static final String PROFILE_CHILD = "profile";
    /**
     * A path containing a slash, so the name can be reached from the user node with a single child
     * call.
     */
    public static final String DISPLAY_NAME = PROFILE_CHILD + "/name";
    /**
     * Unlike DISPLAY_NAME, these are bare field names, relative to whatever node the caller
     * chooses.
     */
    public static final String PHOTO_URL = "photo";
    public static final String EMAIL = "email";
    public static final String REFERRED_BY = "referredBy";
    public static final String LAST_LOGIN = "lastLogin";
    public static final String LAST_ACTIVE = "lastActive";
    public static final String INSTANCE_TOKEN = "instanceToken";

    private static DatabaseReference root() {
        // FirebaseDatabase.getInstance returns the same default instance each time, so building a
        // reference is cheap.
        return FirebaseDatabase.getInstance().getReference();
    }

    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static String getUserId() {
        FirebaseUser user = getCurrentUser();
        return user == null ? "" : user.getUid();
    }

    public static DatabaseReference getUsersReference() {
        return root().child("users");
    }

    /**
     * The signed-in user's node, or null with no user.
     */
    public static DatabaseReference getUserRef() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : getUsersReference().child(user.getUid());
    }

    /**
     * This and the getters below call child on getUserRef's result, so they may run only while a
     * user is signed in.
     */
    public static DatabaseReference getCoinRef() {
        return getUserRef().child("coin");
    }

    public static DatabaseReference getCoinLogRef() {
        return getUserRef().child("coinLog");
    }

    public static DatabaseReference getVipRef() {
        return getUserRef().child("vip");
    }

    public static DatabaseReference getSubscriptionRef() {
        return getUserRef().child("subscription");
    }

    public static DatabaseReference getTodayStatsRef() {
        return getUserRef().child("todayStats");
    }

    public static DatabaseReference getSubCountRef() {
        return getUserRef().child("subCount");
    }

    public static DatabaseReference getSubscribedChannelsRef() {
        return getUserRef().child("subscribed");
    }

    public static DatabaseReference getSubHistoryRef() {
        return getUserRef().child("subHistory");
    }

    public static DatabaseReference getSuccessCountRef() {
        return getUserRef().child("successCount");
    }

    public static DatabaseReference getDoneCountRef() {
        return getUserRef().child("doneCount");
    }

    public static DatabaseReference getPenaltyRef() {
        return getUserRef().child("penalty");
    }

    public static DatabaseReference getUnsubCountRef() {
        return getUserRef().child("unsubCount");
    }

    public static DatabaseReference getUnclaimedRewardRef() {
        return getUserRef().child("unclaimedReward");
    }

    public static DatabaseReference getTotalClaimedRewardRef() {
        return getUserRef().child("claimedReward");
    }

    public static DatabaseReference getClaimRewardRef() {
        return getUserRef().child("claimRequest");
    }

    public static DatabaseReference getReferralsRef() {
        return getUserRef().child("referrals");
    }

    /**
     * The user's own campaigns, as CampaignIndex entries.
     */
    public static DatabaseReference getCampaignIndexRef() {
        return getUserRef().child("campaigns");
    }

    public static DatabaseReference getAppValueRef() {
        return root().child("appValue");
    }

    public static DatabaseReference getPurchaseRef() {
        return root().child("purchases");
    }

    public static DatabaseReference getMessageReference() {
        return root().child("messages");
    }

    public static DatabaseReference getSubCampaignsRef() {
        return root().child(SUB_CAMPAIGNS_PATH);
    }

    public static DatabaseReference getLikeCampaignsRef() {
        return root().child(LIKE_CAMPAIGNS_PATH);
    }

    public static DatabaseReference getVideoOrdersRef() {
        return root().child(VIEW_CAMPAIGNS_PATH);
    }

    /**
     * Rewards of each campaign, by the campaign's key.
     */
    public static DatabaseReference getSubRewardsRef() {
        return root().child("sub_rewards");
    }

    public static DatabaseReference getLikeRewardsRef() {
        return root().child("like_rewards");
    }

    /**
     * ViewVideoFragment.saveReward pushes each finished watch here under the campaign's key.
     */
    public static DatabaseReference getViewRecordsRef() {
        return root().child("view_rewards");
    }
}
