/*
 * Replaces the fragment's subscribed list with the values under the server's subscribed-channels
 * node, saves them, and moves on to the next campaign. It marks the list loaded and rebuilds
 * subscribedChannels. When the sizes differ it corrects the total through the parent
 * SubCountCallback's countRef. It stores a "~"-joined copy under a per-user preference key, which
 * loadSubscribedChannels later splits. When remote config allows YouTube API use, it may start the
 * fragment's UnsubscribeCheckTask, and a successful read always ends in queryNextVideo.
 */
package sub4sub.subchat.subviewlike;

import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import sub4sub.subchat.MyChannelApplication;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.Prefs;

/**
 * Loads the subscribed channel list from the server and stores it locally.
 */
class SubListCallback implements ValueEventListener {

    final SubCountCallback countCallback;
    /**
     * Total the server reported; it is compared with the downloaded size to detect a stale count.
     */
    final int countTotalSub;

    SubListCallback(SubCountCallback subCountCallback, int countTotalSub) {
        this.countCallback = subCountCallback;
        this.countTotalSub = countTotalSub;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        try {
            // Any exception from showing the toast is caught and printed, so a failed read cannot
            // crash the screen; the list stays unloaded.
            Toast.makeText(countCallback.fragment.getContext(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Set before the list is read, so even an empty node counts as a finished load and later
        // queries skip reloading.
        countCallback.fragment.listLoaded = true;

        // Cleared first so that ids added locally earlier are not duplicated by the downloaded
        // copy.
        countCallback.fragment.subscribedChannels.clear();
        //create array of subscribed Channels
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            countCallback.fragment.subscribedChannels.add(child.getValue().toString());
        }

        //if total channel count in list different from total count, update the count.
        if (countCallback.fragment.subscribedChannels.size() != countTotalSub) {
            // Example: a stored count of 7 but 6 children writes 6, so the next SubCountCallback
            // sees matching sizes and stays with the local list.
            countCallback.countRef.setValue(countCallback.fragment.subscribedChannels.size());
        }

        //create subscribe string from array, for saving to local storage
        countCallback.fragment.subListString = "";
        // Each id is prepended, so the list [a, b, c] becomes "c~b~a"; rewardSubscription prepends
        // new ids the same way, so both writers keep one order.
        for (String channelId : countCallback.fragment.subscribedChannels) {
            if (countCallback.fragment.subListString.equals("")) {
                countCallback.fragment.subListString = (channelId);
            } else {
                countCallback.fragment.subListString = (channelId + "~" + countCallback.fragment.subListString);
            }
        }
        Prefs.putString(Prefs.KEY_SUB_LIST + DatabaseHelper.getUserId(), countCallback.fragment.subListString);

        //periodically check whether the user unsubscribed from channels
        Log.d("Lorin", "subscribed: " + countCallback.fragment.subscribedChannels.size());
        if (countCallback.fragment.subscribedChannels.size() > 0) { //no need to check if no sub action ever is done.
            if (!FirebaseRemoteConfig.getInstance().getBoolean("subchat_save_quota_enable") && !FirebaseRemoteConfig.getInstance().getBoolean("subchat_youtube_api_removed")) {
                Long lastCheckTime = Prefs.getLong(Prefs.KEY_LAST_UNSUB_CHECK, 0L);
                // Zero means no check has run yet; storing the current time makes the first check
                // wait a full interval instead of running at once.
                if (lastCheckTime == 0) {
                    lastCheckTime = System.currentTimeMillis();
                    Prefs.putLong(Prefs.KEY_LAST_UNSUB_CHECK, System.currentTimeMillis());
                }
                // The remote value is in days: 3 gives 3 × 86,400,000 ms. Because getLong returns
                // a long, the product is computed in long arithmetic.
                if ((System.currentTimeMillis() - lastCheckTime) > FirebaseRemoteConfig.getInstance().getLong("subchat_time_check_unsubscribe") * 1000 * 3600 * 24) {
                    // The time is reset as soon as the task starts, so the next check waits
                    // another full interval whatever the task finds.
                    countCallback.fragment.new UnsubscribeCheckTask(MyChannelApplication.credential).execute();
                    Prefs.putLong(Prefs.KEY_LAST_UNSUB_CHECK, System.currentTimeMillis());
                }
            }
        }

        Log.d("lorin", "mChannelSubList: " + countCallback.fragment.subListString);
        countCallback.fragment.queryNextVideo();
    }
}
