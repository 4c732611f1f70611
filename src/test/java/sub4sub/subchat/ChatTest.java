/*
 * Exercises the Chat tab, the fragment tagged "five". It lists the latest messages of the selected
 * language, newest at the bottom of a reversed list, lets a user post a message with a video link
 * through a dialog, and reloads on swipe refresh. Messages from another user are seeded straight
 * into messages/<language>, and the tab is reached through the bottom navigation after waiting
 * past its guard. rows reads through the adapter instead of the laid-out views.
 */
package sub4sub.subchat;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sub4sub.subchat.model.ChatMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatTest extends AppSupport {

    // Signs in, opens the main screen and switches to the Chat tab by its bottom navigation item.
    private ChatFragment openChat() throws Exception {
        signIn(UID, "Ann Lee");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits past the navigation's time guard before switching tabs.
        idleFor(600);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_chat);
        idle();
        return (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("five");
    }

    private static void message(String language, String text) {
        // Seeded messages come from user u-2 with cost 50 and time 1; the video id is built from
        // the text, so each one differs.
        db("messages/" + language).push().setValue(new ChatMessage("u-2", "Bob", "vid-" + text, text, 50, 1L));
        idle();
    }

    // The texts of the list's rows from top to bottom, each bound by the app's adapter; the list is
    // laid out reversed, so adapter position 0 is the bottom row.
    private static List<String> rows(ChatFragment chat) {
        RecyclerView list = chat.getView().findViewById(R.id.my_recycler_view);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).getReverseLayout());
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
            // Each position gets a fresh holder bound by the adapter, so rows outside the screen
            // are read too; view type 0 is used for every position.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.txt_item_message)).getText().toString());
        }
        return texts;
    }

    // Opens the message dialog with the fab, fills it in and presses Send.
    private static Dialog send(ChatFragment chat, String link, String text) {
        chat.getView().findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message_video_link)).setText(link);
        ((EditText) dialog.findViewById(R.id.message_text)).setText(text);
        dialog.findViewById(R.id.btnSend).performClick();
        idle();
        return dialog;
    }

    private static void selectLanguage(ChatFragment chat, String name) {
        Spinner spinner = chat.getView().findViewById(R.id.spiner);
        // The entry is found by its shown name, e.g. "French"; the idle lets the reload that
        // follows the selection finish.
        int position = ((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition(name);
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void messageWithAVideoLinkIsSentUnderTheDeviceLanguageAndShownLast() throws Exception {
        message("en", "older");
        ChatFragment chat = openChat();
        assertEquals(Arrays.asList("older"), rows(chat));

        Dialog dialog = send(chat, "https://www.youtube.com/watch?v=abc123", "Watch this");

        assertFalse(dialog.isShowing());
        // The message went under en, the language the tab opened with here.
        DataSnapshot all = read("messages/en");
        assertEquals(2, all.getChildrenCount());
        Map<?, ?> sent = null;
        // The loop keeps the last child; push keys sort by creation time, so that child is the
        // message just sent.
        for (DataSnapshot child : all.getChildren()) {
            sent = (Map<?, ?>) child.getValue();
        }
        assertEquals(UID, sent.get("uid"));
        assertEquals("Ann Lee", sent.get("uName"));
        // The video id is taken from the link's v parameter: abc123.
        assertEquals("abc123", sent.get("videoId"));
        assertEquals("Watch this", sent.get("mess"));
        assertEquals(50L, sent.get("cost"));
        assertTrue(sent.get("time") instanceof Long);
        assertEquals(Arrays.asList("older", "Watch this"), rows(chat));
    }

    @Test
    public void lastFiveMessagesOfTheSelectedLanguageAreShownAndASwitchReloads() throws Exception {
        for (int i = 1; i <= 6; i++) {
            message("en", "en" + i);
        }
        message("all", "all1");
        message("fr", "fr1");
        ChatFragment chat = openChat();
        // Six en messages are stored but only the latest five are shown, so en1 is dropped.
        assertEquals(Arrays.asList("en2", "en3", "en4", "en5", "en6"), rows(chat));

        selectLanguage(chat, chat.getString(R.string.all_language));
        assertEquals(Arrays.asList("all1"), rows(chat));
        selectLanguage(chat, "French");
        assertEquals(Arrays.asList("fr1"), rows(chat));

        // a message goes to the language shown
        send(chat, "https://youtu.be/xyz", "Salut");
        assertEquals(2, read("messages/fr").getChildrenCount());
        // The send went to French because that is the language on screen, and en still holds its
        // six.
        assertEquals(6, read("messages/en").getChildrenCount());
        assertEquals(Arrays.asList("fr1", "Salut"), rows(chat));
    }

    @Test
    public void refreshReloadsAtMostOnceInTenSeconds() throws Exception {
        ChatFragment chat = openChat();
        SwipeRefreshLayout swipe = chat.getView().findViewById(R.id.swipe_container);
        // Written after the tab loaded, so it can only appear through a reload.
        message("en", "new");

        // A refresh 9 s after the first load is refused and the list stays empty, though the
        // spinner still stops. The one 1.5 s later, at 10.5 s, reloads.
        idleFor(9000);
        chat.onRefresh();
        idle();
        assertEquals(0, rows(chat).size());
        assertFalse(swipe.isRefreshing());

        idleFor(1500);
        chat.onRefresh();
        idle();
        assertEquals(Arrays.asList("new"), rows(chat));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void emptyOrWrongLinkIsRefusedAndNothingIsSent() throws Exception {
        ChatFragment chat = openChat();
        Dialog dialog = send(chat, "", "hi");
        assertEquals(chat.getString(R.string.not_input_video_link), ShadowToast.getTextOfLatestToast());
        send(chat, "https://example.com/watch?v=abc", "hi");
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());
        // Clears the toast left by the previous send, so the next assertion can only pass on a new
        // one.
        ShadowToast.reset();
        send(chat, "no link at all", "hi");
        assertEquals("Wrong link", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A null value at messages means none of the three sends wrote anything.
        assertNull(read("messages").getValue());
    }
}
