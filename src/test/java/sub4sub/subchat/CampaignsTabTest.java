/*
 * Drives the Campaigns tab of the main screen, the fragment tagged "one". The tab lists the
 * signed-in user's campaigns of all three types from the index under users/<UID>/campaigns and
 * opens a detail screen when a row is clicked. Its add button offers a type dialog that leads
 * either to the video picker or to a promo message. campaign writes both the campaign node and its
 * index entry, and CampaignDetailTest reuses these helpers. Tests open the tab through the bottom
 * navigation and wait past its time guard before pressing the add button.
 */
package sub4sub.subchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sub4sub.subchat.model.CampaignIndex;
import sub4sub.subchat.subviewlike.SubChiTietChienDichActivity;
import sub4sub.subchat.subviewlike.ViewChiTietChienDichActivity;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignsTabTest extends AppSupport {
    static final long HOUR = 3600 * 1000L;

    // writes a campaign of the given type and lists it among the user's own campaigns
    static void campaign(int type, String push, int current, int order, boolean running) {
        // The type is used as an index, type - 1, into these arrays, so it must be 1, 2 or 3. Each
        // position pairs a type with its root and its progress counter field.
        String[] roots = {"sub_campaigns", "view_campaigns", "like_campaigns"};
        String[] counts = {"curSub", "curView", "curLike"};
        Map<String, Object> c = new HashMap<String, Object>();
        c.put("videoId", "vid-" + push);
        c.put("order", order);
        c.put(counts[type - 1], current);
        // ip holds the running flag; a running campaign gets finTime -1 and a finished one 2 *
        // HOUR, while every campaign is created at HOUR.
        c.put("ip", running);
        // The stored key matches the path under the root, e.g. en/s1 for sub_campaigns/en/s1, and
        // is the same key the index entry below carries.
        c.put("key", "en/" + push);
        c.put("creTime", HOUR);
        c.put("finTime", running ? -1L : 2 * HOUR);
        write(roots[type - 1] + "/en/" + push, c);
        // The index entry holds the key and the type number; it is written without its own idle,
        // so the idle that follows runs it.
        db("users/" + UID + "/campaigns").push().setValue(new CampaignIndex("en/" + push, type));
        idle();
    }

    // switches tabs through the bottom navigation, past its 500 ms guard
    static void tab(MainActivity main, int item) throws InterruptedException {
        idleFor(600);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    static MainActivity campaignsTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tab(main, R.id.navigation_campaign);
        return main;
    }

    static View tabView(MainActivity main) {
        // The fragment is looked up by its tag, which only works once the tab has been selected.
        return main.getSupportFragmentManager().findFragmentByTag("one").getView();
    }

    static View row(MainActivity main, int position) {
        RecyclerView list = tabView(main).findViewById(R.id.my_recycler_view);
        // Fails with a NullPointerException if the row has not been laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOwnCampaignsOfEachTypeWithProgress() throws Exception {
        signIn(UID, "Ann Lee");
        campaign(DatabaseHelper.subCampaignType, "s1", 3, 10, true);
        campaign(DatabaseHelper.viewCampaignType, "v1", 7, 50, true);
        campaign(DatabaseHelper.likeCampaignType, "l1", 0, 20, true);
        MainActivity main = campaignsTab();

        RecyclerView list = tabView(main).findViewById(R.id.my_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Subscribe campaign", text(row(main, 0), R.id.campaign_type_text));
        assertEquals("3 / 10 subscribers", text(row(main, 0), R.id.campaign_progress_text));
        assertEquals("View campaign", text(row(main, 1), R.id.campaign_type_text));
        assertEquals("7 / 50 views", text(row(main, 1), R.id.campaign_progress_text));
        assertEquals("Like campaign", text(row(main, 2), R.id.campaign_type_text));
        assertEquals("0 / 20 likes", text(row(main, 2), R.id.campaign_progress_text));
        // With a non-empty list the no-campaign view stays hidden.
        assertEquals(View.GONE, tabView(main).findViewById(R.id.no_campaign_layout).getVisibility());
    }

    @Test
    public void entriesWithoutAKeyAreLeftOutAndAnEmptyListShowsTheNoCampaignView() throws Exception {
        signIn(UID, "Ann Lee");
        // An empty key and a key with no campaign behind it both yield no row.
        db("users/" + UID + "/campaigns").push().setValue(new CampaignIndex("", DatabaseHelper.subCampaignType));
        db("users/" + UID + "/campaigns").push().setValue(new CampaignIndex("wrongkey", DatabaseHelper.likeCampaignType));
        MainActivity main = campaignsTab();

        RecyclerView list = tabView(main).findViewById(R.id.my_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tabView(main).findViewById(R.id.no_campaign_layout).getVisibility());
    }

    @Test
    public void addButtonWaitsForTheListThenOpensThePickerForASubCampaign() throws Exception {
        signIn(UID, "Ann Lee");
        campaign(DatabaseHelper.subCampaignType, "s1", 3, 10, true);
        campaign(DatabaseHelper.subCampaignType, "s2", 10, 10, false);
        MainActivity main = campaignsTab();
        tabView(main).findViewById(R.id.fab).performClick();
        // The first click, right after the tab opens, gets the loading toast and no dialog.
        assertEquals(main.getString(R.string.please_wait_loading_campaign), ShadowToast.getTextOfLatestToast());

        // 600 ms later the same click opens the type dialog.
        idleFor(600);
        tabView(main).findViewById(R.id.fab).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(R.id.sub_type).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChonVideoActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(IntentExtras.MODE_SUB, picker.getIntExtra(IntentExtras.EXTRA_MODE, 0));
        // Only the running campaign s1 passes its video; s2 is finished and is left out.
        assertEquals(Arrays.asList("vid-s1"), picker.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS));
        // Picking a type closes the dialog.
        assertFalse(types.isShowing());

        // the picker reports a campaign made: the list is read again
        campaign(DatabaseHelper.likeCampaignType, "l1", 0, 20, true);
        // The new campaign is written before the result arrives, so a count of 3 (s1, s2, l1)
        // shows the list was read again rather than kept.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
        idle();
        assertEquals(3, ((RecyclerView) tabView(main).findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    // opens the type dialog, clicks a type and returns the picker it starts
    static Intent pick(MainActivity main, int type) {
        tabView(main).findViewById(R.id.fab).performClick();
        // The type argument is a button id in the type dialog, such as R.id.view_type, not a
        // campaign type number.
        ShadowDialog.getLatestDialog().findViewById(type).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ChonVideoActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    @Test
    public void viewAndLikeTypesOpenThePickerInTheirModeAndOnlyLikePassesItsRunningVideos() throws Exception {
        signIn(UID, "Ann Lee");
        // three rows, all on screen: the lists are filled as rows are bound
        campaign(DatabaseHelper.viewCampaignType, "v1", 3, 10, true);
        campaign(DatabaseHelper.likeCampaignType, "l1", 1, 20, true);
        campaign(DatabaseHelper.likeCampaignType, "l2", 20, 20, false);
        MainActivity main = campaignsTab();
        // Waits past the guard before the first press of the add button.
        idleFor(600);

        Intent view = pick(main, R.id.view_type);
        assertEquals(IntentExtras.MODE_VIEW, view.getIntExtra(IntentExtras.EXTRA_MODE, 0));
        // View mode gets no list of videos at all.
        assertFalse(view.hasExtra(IntentExtras.EXTRA_SELECTED_VIDEOS));
        Intent like = pick(main, R.id.like_type);
        assertEquals(IntentExtras.MODE_LIKE, like.getIntExtra(IntentExtras.EXTRA_MODE, 0));
        // l2 is finished, so only l1's video is passed.
        assertEquals(Arrays.asList("vid-l1"), like.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS));
    }

    @Test
    public void pastTheLimitTheAddButtonShowsTheLimitDialogUnlessVip() throws Exception {
        signIn(UID, "Ann Lee");
        // Five running campaigns reach the limit for a user who is not VIP.
        for (int i = 0; i < 5; i++) {
            campaign(DatabaseHelper.viewCampaignType, "v" + i, 0, 50, true);
        }
        MainActivity main = campaignsTab();
        idleFor(600);
        tabView(main).findViewById(R.id.fab).performClick();
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.campaign_limitation), shadowOf(limit).getTitle().toString());
        // The limit, 5, is filled into the message through its format string.
        assertEquals(String.format(main.getString(R.string.campaign_limitation_details), 5), shadowOf(limit).getMessage().toString());

        // a VIP may run up to 10
        MyChannelApplication.isVip = true;
        tabView(main).findViewById(R.id.fab).performClick();
        // No new alert dialog was made, so the latest one is still the limit dialog, while the
        // latest dialog of any kind is the type dialog, known by its sub_type button.
        assertSame(limit, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sub_type));
    }

    @Test
    public void aRowOpensTheDetailOfItsSubOrViewCampaignAndALikeRowNothing() throws Exception {
        signIn(UID, "Ann Lee");
        campaign(DatabaseHelper.subCampaignType, "s1", 3, 10, true);
        campaign(DatabaseHelper.viewCampaignType, "v1", 7, 50, true);
        campaign(DatabaseHelper.likeCampaignType, "l1", 0, 20, true);
        MainActivity main = campaignsTab();

        row(main, 0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SubChiTietChienDichActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("en/s1", detail.getStringExtra(IntentExtras.CAMPAIGN_ID));
        row(main, 1).performClick();
        detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewChiTietChienDichActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("en/v1", detail.getStringExtra(IntentExtras.CAMPAIGN_ID));
        row(main, 2).performClick();
        // A like row starts no screen at all.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // opens the promo message dialog from the type dialog, fills it in and sends
    static Dialog message(MainActivity main, String link, String text) {
        tabView(main).findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.message_type).performClick();
        // After the type click, the latest dialog is the message dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message_video_link)).setText(link);
        ((EditText) dialog.findViewById(R.id.message_text)).setText(text);
        dialog.findViewById(R.id.btnSend).performClick();
        // Runs the database write the send starts, if there is one.
        idle();
        return dialog;
    }

    @Test
    public void aPromoMessageSentFromTheTabAppearsInTheChatTab() throws Exception {
        signIn(UID, "Ann Lee");
        MainActivity main = campaignsTab();
        idleFor(600);
        Dialog dialog = message(main, "https://www.youtube.com/watch?v=abc123", "Watch my video");
        assertEquals(main.getString(R.string.send_message_success), ShadowToast.getTextOfLatestToast());
        // A successful send closes the dialog.
        assertFalse(dialog.isShowing());

        tab(main, R.id.navigation_chat);
        // The Chat tab's fragment is tagged "five"; its list holds the one message just sent,
        // under the display name taken from the sign-in token.
        RecyclerView chat = main.getSupportFragmentManager().findFragmentByTag("five").getView().findViewById(R.id.my_recycler_view);
        assertEquals(1, chat.getAdapter().getItemCount());
        View row = chat.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann Lee", text(row, R.id.message_item_name));
        assertEquals("Watch my video", text(row, R.id.txt_item_message));
        assertEquals("https://www.youtube.com/watch?v=abc123", text(row, R.id.message_item_link));
    }

    @Test
    public void aPromoMessageWithoutALinkOrWithAWrongLinkIsRefused() throws Exception {
        signIn(UID, "Ann Lee");
        MainActivity main = campaignsTab();
        idleFor(600);
        // An empty link gets its own message. Plain words, or another site's URL in the same
        // watch?v= form, get "Wrong link".
        Dialog dialog = message(main, "", "Watch my video");
        assertEquals(main.getString(R.string.not_input_video_link), ShadowToast.getTextOfLatestToast());
        message(main, "my video", "Watch my video");
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());
        message(main, "https://vimeo.com/watch?v=abc123", "Watch my video");
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());
        // Refused sends leave the first dialog open, and nothing is written under messages.
        assertTrue(dialog.isShowing());
        assertFalse(read("messages").exists());
    }
}
