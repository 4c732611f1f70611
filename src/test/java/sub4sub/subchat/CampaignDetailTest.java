/*
 * Checks the two campaign detail screens, for subscribe and view campaigns. Each shows a header
 * row with the campaign's progress and status, then one row per reward, newest first, with the
 * rewarded user's profile name and how long ago the reward was. Tests seed data with
 * CampaignsTabTest.campaign and reward. They then either reach the screen by clicking the campaign
 * on the Campaigns tab, which also checks the intent the row builds, or start it directly with a
 * campaign key, which needs no sign-in. The list is read only after the activity is set up and the
 * looper idled, so the database reads have filled it.
 */
package sub4sub.subchat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sub4sub.subchat.subviewlike.SubChiTietChienDichActivity;
import sub4sub.subchat.subviewlike.ViewChiTietChienDichActivity;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sub4sub.subchat.CampaignsTabTest.HOUR;
import static sub4sub.subchat.CampaignsTabTest.campaign;
import static sub4sub.subchat.CampaignsTabTest.text;

public class CampaignDetailTest extends AppSupport {
    static final long MINUTE = 60 * 1000L;

    // a user's reward on a campaign the given time ago, with the profile sign-in stores
    static long reward(String path, String idField, String uid, long ago) {
        // The reward time is now minus ago, e.g. ago of 10 min 30 s gives a time ten and a half
        // minutes back. The value is returned so a test can format it the way the screen does.
        long time = System.currentTimeMillis() - ago;
        Map<String, Object> r = new HashMap<String, Object>();
        r.put(idField, uid);
        r.put("coin", 10L);
        r.put("time", time);
        // The push child has no idle of its own; the profile writes below go through write, which
        // idles and so runs this write too.
        db(path).push().setValue(r);
        write("users/" + uid + "/profile/name", "Name of " + uid);
        write("users/" + uid + "/profile/photo", "https://photos.example/" + uid + ".png");
        return time;
    }

    static <T extends Activity> RecyclerView show(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and a first layout; the extra
        // idle lets its database reads deliver.
        Activity detail = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return detail.findViewById(R.id.campaign_detail_recycler_view);
    }

    static <T extends Activity> RecyclerView open(Class<T> screen, String key) {
        return show(screen, new Intent().putExtra(IntentExtras.CAMPAIGN_ID, key));
    }

    // clicks the campaign's row on the Campaigns tab and opens the detail screen it asks for
    static <T extends Activity> RecyclerView openFromTab(Class<T> screen) throws Exception {
        MainActivity main = CampaignsTabTest.campaignsTab();
        CampaignsTabTest.row(main, 0).performClick();
        // Fails if the row started some other screen, then launches that screen with the very
        // intent the row built, so the campaign key comes from the tab.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return show(screen, intent);
    }

    static View item(RecyclerView list, int position) {
        // Throws a NullPointerException when the position has no laid-out holder, which is why the
        // test with four rows uses a taller screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void subCampaignDetailListsSubscribersNewestFirstUnderItsProgress() throws Exception {
        signIn(UID, "Ann Lee");
        // Progress 2 of 10 puts the bar at 20, that is 2 * 100 / 10.
        campaign(DatabaseHelper.subCampaignType, "s1", 2, 10, true);
        reward("sub_rewards/en/s1", "subId", "sub-a", 2 * HOUR + 30 * MINUTE);
        // The extra half minute keeps the age well inside one whole minute; the screen shows 10.5
        // minutes as "10 minutes ago" and 2.5 hours as "2 hours ago".
        reward("sub_rewards/en/s1", "subId", "sub-b", 10 * MINUTE + 30000);
        RecyclerView list = openFromTab(SubChiTietChienDichActivity.class);

        // Three items: the header at position 0 and one per reward.
        assertEquals(3, list.getAdapter().getItemCount());
        View header = item(list, 0);
        assertEquals("2 / 10 subscribers", text(header, R.id.txtStatusProgress));
        assertEquals("In progress", text(header, R.id.finished_time_textView));
        assertEquals("People who subscribed", text(header, R.id.txt_people_viewed_title));
        assertEquals(20, ((ProgressBar) header.findViewById(R.id.campaign_progress)).getProgress());
        assertEquals("Name of sub-b", text(item(list, 1), R.id.txtUserName));
        assertEquals("10 minutes ago", text(item(list, 1), R.id.txtUserTimeStamp));
        assertEquals("Name of sub-a", text(item(list, 2), R.id.txtUserName));
        assertEquals("2 hours ago", text(item(list, 2), R.id.txtUserTimeStamp));
    }

    @Test
    public void viewCampaignDetailListsViewersNewestFirstUnderItsProgress() throws Exception {
        signIn(UID, "Ann Lee");
        campaign(DatabaseHelper.viewCampaignType, "v1", 7, 50, true);
        // Progress 7 of 50 gives 14 on the bar, that is 7 * 100 / 50.
        reward("view_rewards/en/v1", "viewerId", "viewer-a", 3 * HOUR + 30 * MINUTE);
        reward("view_rewards/en/v1", "viewerId", "viewer-b", 45 * MINUTE + 30000);
        RecyclerView list = openFromTab(ViewChiTietChienDichActivity.class);

        assertEquals(3, list.getAdapter().getItemCount());
        View header = item(list, 0);
        assertEquals("7 / 50 views", text(header, R.id.txtStatusProgress));
        assertEquals("People who viewed", text(header, R.id.txt_people_viewed_title));
        assertEquals(14, ((ProgressBar) header.findViewById(R.id.campaign_progress)).getProgress());
        assertEquals("Name of viewer-b", text(item(list, 1), R.id.txtUserName));
        assertEquals("45 minutes ago", text(item(list, 1), R.id.txtUserTimeStamp));
        assertEquals("Name of viewer-a", text(item(list, 2), R.id.txtUserName));
        assertEquals("3 hours ago", text(item(list, 2), R.id.txtUserTimeStamp));
    }

    // a taller screen, so that all four rows are laid out
    @Test
    @Config(qualifiers = "h1000dp")
    public void finishedSubCampaignShowsItsEndAndSubscribersJustNowOrDaysAgo() throws Exception {
        // The campaign is finished, so campaign set its finTime to 2 * HOUR, which the header
        // shows as a date in the default time zone. A count of 10 of 10 fills the bar to 100.
        campaign(DatabaseHelper.subCampaignType, "s1", 10, 10, false);
        // A 50-hour-old reward is shown as its own date and time in the same format, not as an
        // age.
        long old = reward("sub_rewards/en/s1", "subId", "sub-a", 50 * HOUR);
        reward("sub_rewards/en/s1", "subId", "sub-b", 0);
        // a subscriber whose profile is gone keeps an empty name
        reward("sub_rewards/en/s1", "subId", "sub-c", 0);
        // Deleting the profile after reward wrote it leaves sub-c's reward with no name to show.
        write("users/sub-c/profile", null);
        RecyclerView list = open(SubChiTietChienDichActivity.class, "en/s1");

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        View header = item(list, 0);
        assertEquals(format.format(new Date(2 * HOUR)), text(header, R.id.finish_timestamp));
        assertEquals(100, ((ProgressBar) header.findViewById(R.id.campaign_progress)).getProgress());
        // sub-c was written last, so its time is the newest and it comes first, just above sub-b
        // at the same nominal age.
        assertEquals("", text(item(list, 1), R.id.txtUserName));
        assertEquals("Name of sub-b", text(item(list, 2), R.id.txtUserName));
        // A reward with an ago of 0 is a few seconds old by the time it is shown, so only the
        // pattern is checked.
        assertTrue(text(item(list, 2), R.id.txtUserTimeStamp).matches("\\d+ seconds ago"));
        assertEquals("Name of sub-a", text(item(list, 3), R.id.txtUserName));
        assertEquals(format.format(new Date(old)), text(item(list, 3), R.id.txtUserTimeStamp));
    }

    @Test
    public void aCampaignThatIsGoneShowsNoListEvenWithRewards() throws Exception {
        reward("sub_rewards/en/gone", "subId", "sub-a", MINUTE);
        reward("view_rewards/en/gone", "viewerId", "viewer-a", MINUTE);
        // No campaign was written under en/gone, so neither screen sets an adapter, even though
        // rewards exist for that key.
        assertNull(open(SubChiTietChienDichActivity.class, "en/gone").getAdapter());
        assertNull(open(ViewChiTietChienDichActivity.class, "en/gone").getAdapter());
    }

    @Test
    public void viewDetailShowsTheLatestThirtyViewersAndSaysSo() throws Exception {
        campaign(DatabaseHelper.viewCampaignType, "v1", 1, 50, true);
        // 31 rewards, aged from 40 minutes down to 10; viewer-30 is the newest.
        for (int i = 0; i <= 30; i++) {
            reward("view_rewards/en/v1", "viewerId", "viewer-" + i, (40 - i) * MINUTE);
        }
        RecyclerView list = open(ViewChiTietChienDichActivity.class, "en/v1");

        // 31 items are the header plus the latest 30 rewards, so viewer-0, the oldest at 40
        // minutes, is left out.
        assertEquals(31, list.getAdapter().getItemCount());
        // With a count of one the unit is singular.
        assertEquals("1 / 50 view", text(item(list, 0), R.id.txtStatusProgress));
        assertEquals(list.getContext().getString(R.string.people_viewed_limitation), text(item(list, 0), R.id.txt_people_viewed_title));
        assertEquals("Name of viewer-30", text(item(list, 1), R.id.txtUserName));
        assertEquals("10 minutes ago", text(item(list, 1), R.id.txtUserTimeStamp));
    }
}
