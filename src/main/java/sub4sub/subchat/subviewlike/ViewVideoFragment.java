/*
 * Configures LikeFragment's shared earn-coins flow for view campaigns. The overrides name the
 * campaign list to read, the checker type, and the result codes that count as success or failure,
 * along with the texts, the history key and the coin-rate key. countDone advances a campaign's
 * view count from the MutableData it is given. saveReward pushes the viewer's reward record under
 * the campaign key. countToday adds one to the daily view statistic.
 */
package sub4sub.subchat.subviewlike;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;

import sub4sub.subchat.MyChannelApplication;
import sub4sub.subchat.R;
import sub4sub.subchat.model.VideoOrder;
import sub4sub.subchat.model.VideoStats;
import sub4sub.subchat.model.ViewerReward;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;

/**
 * The View tab: the Like tab's steps for view campaigns; a video counts once the checker's
 * countdown has ended.
 */
public class ViewVideoFragment extends LikeFragment {

    @Override
    protected DatabaseReference campaignsRef() {
        return DatabaseHelper.getVideoOrdersRef();
    }

    @Override
    protected int campaignType() {
        return IntentExtras.CAMPAIGN_TYPE_VIEW;
    }

    @Override
    protected int successResult() {
        return IntentExtras.RESULT_WATCHED;
    }

    @Override
    protected int failedResult() {
        return IntentExtras.RESULT_RETRY;
    }

    @Override
    protected int[] texts() {
        return new int[]{R.string.watch_video, R.string.view_instruction, R.string.not_watched, R.string.not_watched_message, R.string.xem_lai};
    }

    @Override
    protected String historyKey() {
        return Prefs.KEY_VIEW_HISTORY;
    }

    @Override
    protected String rateKey() {
        return "subchat_view_coin_rate";
    }

    @Override
    protected void countDone(MutableData mutableData) {
        // Null when the campaign node is empty, and the data is then left unchanged.
        VideoOrder order = mutableData.getValue(VideoOrder.class);
        if (order == null) {
            return;
        }
        // Example: with an order of 30 and curView at 29, the count becomes 30 and the branch
        // below finishes the campaign.
        order.setCurView(order.getCurView() + 1);
        order.setLasTime(ServerValue.TIMESTAMP);
        if (order.getCurView() >= order.getOrder()) {
            // On finishing, finTime gets the server timestamp and ip is cleared. lasTime, the
            // ORDER_FIELD, is set to the largest long, which sorts the campaign after every
            // running one.
            order.setFinTime(ServerValue.TIMESTAMP);
            order.setIp(false);
            order.setLasTime(Long.MAX_VALUE);
        }
        mutableData.setValue(order);
    }

    @Override
    protected void saveReward(String campaignKey, long coins) {
        // A channel id of "no" is written as null.
        DatabaseHelper.getViewRecordsRef().child(campaignKey).push().setValue(new ViewerReward(DatabaseHelper.getUserId(),
                MyChannelApplication.channelId.equals("no") ? null : MyChannelApplication.channelId, coins, ServerValue.TIMESTAMP));
    }

    @Override
    protected void countToday(VideoStats stats) {
        stats.setView(stats.getView() + 1);
    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface OnFragmentInteractionListener extends LikeFragmentListener {
    }
}
