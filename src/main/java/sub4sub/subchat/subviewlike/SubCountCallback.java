/*
 * Decides, once the server's total subscription count arrives, which way the subscribe screen goes
 * next. Above 2000 it shows the limit message and hides the reload button. If the count is larger
 * than the number of ids the fragment holds in subscribedChannels, it downloads the full list
 * through SubListCallback, passing itself and the count. Otherwise the local list is trusted,
 * listLoaded is set and queryNextVideo runs. It writes straight into the fragment's
 * package-visible views and fields, so the fragment's views must already be found.
 */
package sub4sub.subchat.subviewlike;

import android.util.Log;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import sub4sub.subchat.R;
import sub4sub.subchat.util.DatabaseHelper;

/**
 * Reads the total subscription count and decides whether the subscribed list must be reloaded from the server.
 */
class SubCountCallback implements ValueEventListener {

    /**
     * Fragment whose views and subscribed list this callback reads and writes; SubListCallback
     * also reaches the fragment through this field.
     */
    final SubscribeFragment fragment;
    /**
     * Kept so that SubListCallback can overwrite the stored total when the downloaded list turns
     * out to have a different size.
     */
    final DatabaseReference countRef;

    SubCountCallback(SubscribeFragment subscribeFragment, DatabaseReference countRef) {
        this.fragment = subscribeFragment;
        this.countRef = countRef;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // On failure the error is only logged; listLoaded stays false, so nothing loads until
        // queryNextVideo is called again.
        Log.d("lorin", "" + databaseError.getDetails());
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        //count stats
        int countTotalSub;
        if (dataSnapshot.exists()) {
            countTotalSub = (dataSnapshot.getValue(int.class));
        } else {
            // A missing count node counts as zero, so even an empty local list is enough and the
            // final branch runs.
            countTotalSub = 0;
        }


        // Example: a count of 2001 stops here with the limit message even if the local list is
        // short; 2000 passes on to the next check.
        if (countTotalSub > 2000) {
            Log.d("Lorin", "Reached Limit Sub: " + fragment.subscribedChannels.size());
            fragment.currentTarget = null;
            fragment.noCampaignLayout.setVisibility(View.VISIBLE);
            fragment.contentLayout.setVisibility(View.INVISIBLE);
            fragment.noPageText.setText(fragment.getString(R.string.subscribe_limitation));

            fragment.reloadButton.setVisibility(View.GONE);

            fragment.noChannelExtraText.setText(fragment.getString(R.string.subscribe_limitation_extra));
        } else if (fragment.subscribedChannels.size() < countTotalSub) {
            //when we have not enough channels belong to sub list
            Log.d("lorin", " tai dang ky tu server");
            // Example: 5 ids held locally but a count of 7 means the local copy is behind, so the
            // whole list is downloaded.
            DatabaseHelper.getSubscribedChannelsRef().addListenerForSingleValueEvent(new SubListCallback(this, countTotalSub));

        } else {
            Log.d("lorin", "tai da dang ky tu local");
            fragment.listLoaded = true;
            Log.d("lorin", "mChannelSubList: " + fragment.subListString);
            fragment.queryNextVideo();
        }

    }
}
