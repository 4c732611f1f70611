/*
 * Lets the user pick a video, either by typing a link or by tapping a grid of recently entered
 * ones, and forwards its tagged id to the campaign-creation screen that matches the mode in the
 * starting intent. The recent list is kept in preferences as one string: onCreate splits it for
 * the grid, and the add button prepends to it. startVideoActivity launches the chosen screen for a
 * result. onActivityResult passes a successful result back to this screen's caller and closes, so
 * the pick-and-create chain unwinds together.
 */
package sub4sub.subchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

import sub4sub.subchat.subviewlike.LikeTaoChienDichActivity;
import sub4sub.subchat.subviewlike.SubTaoChienDichActivity;
import sub4sub.subchat.subviewlike.ViewTaoChienDichActivity;
import sub4sub.subchat.util.DatabaseHelper;
import sub4sub.subchat.util.IntentExtras;
import sub4sub.subchat.util.Prefs;

public class ChonVideoActivity extends AppCompatActivity {

    /**
     * All three campaign screens are started with this request code, and onActivityResult acts
     * only on results that carry it.
     */
    private static final int REQUEST_CODE_CREATE_CAMPAIGN = 100;
    private EditText urlInput;
    private Button addButton;
    private Button clearHistoryButton;
    private GridView recentVideoGrid;
    private ImageView backButton;
    private ArrayList<String> recentVideos;
    /**
     * In-memory copy of the stored history string, newest id first, which the add and clear
     * handlers keep in step with preferences; the grid's list is built from it only in onCreate.
     */
    private String recentHistory;
    private String pendingLink = "";
    private VideoThumbAdapter adapter;

    /**
     * This is null when the caller sent no selection, and it is passed on only to the subscribe
     * and like screens.
     */
    private ArrayList<String> preselectedVideos;

    private int mode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        preselectedVideos = intent.getStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS);
        // A missing mode extra falls back to subscribe mode.
        mode = intent.getIntExtra(IntentExtras.EXTRA_MODE, IntentExtras.MODE_SUB);

        setContentView(R.layout.activity_video_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);

        backButton = findViewById(R.id.toolbar_back);

        setSupportActionBar(toolbar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        urlInput = findViewById(R.id.edittext_yt_url);
        addButton = findViewById(R.id.btn_add);
        clearHistoryButton = findViewById(R.id.btn_clear_history);
        recentVideoGrid = findViewById(R.id.gridview_recent_video);

        // Recent videos are stored as one "~"-separated string
        recentHistory = Prefs.getString(Prefs.KEY_RECENT_VIDEOS, "");

        // Splitting an empty string on "~" would yield one empty entry, so an empty history
        // becomes an empty list instead.
        if (recentHistory.equals("") || recentHistory.length() == 0) {
            recentVideos = new ArrayList<>();
        } else {
            recentVideos = new ArrayList<>(Arrays.asList(recentHistory.split("~")));
        }
        adapter = new VideoThumbAdapter(getApplicationContext(), recentVideos);
        recentVideoGrid.setAdapter(adapter);

        recentVideoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps past the end of the backing list are dropped, so only real entries are
                // opened.
                if(position >= recentVideos.size()){
                    return;
                }
                String selected = recentVideos.get(position);
                startVideoActivity(selected);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Newlines are stripped first so that a link pasted across lines still parses,
                    // and a null id is reported as a wrong link.
                    pendingLink = IntentExtras.extractVideoId(
                            urlInput.getText().toString().replace("\n",""));
                    if(pendingLink == null) {
                        Toast.makeText(getApplicationContext(), "Wrong link", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // "!" marks a short, "@" a regular video
                    if(urlInput.getText().toString().contains("short")) pendingLink = "!" + pendingLink; else
                        pendingLink = "@" + pendingLink;
                    // History is written only for a signed-in user, and only when the tagged id is
                    // not already a substring of it; e.g. history "@abc" plus a new "@xyz" becomes
                    // "@xyz~@abc", newest first.
                    if ((DatabaseHelper.getCurrentUser() != null) && !recentHistory.contains(pendingLink)) {
                        if (recentHistory.equals("")) {
                            recentHistory = pendingLink;
                        } else {
                            recentHistory = pendingLink + "~" + recentHistory;
                        }
                        Prefs.putString(Prefs.KEY_RECENT_VIDEOS, recentHistory);
                    }
                    startVideoActivity(pendingLink);
                } catch(Exception e) {
                    Toast.makeText(getApplicationContext(), "Wrong link", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the adapter blanks the grid now, and resetting the stored string keeps
                // it empty on the next launch.
                adapter.setVideoIds(null);
                adapter.notifyDataSetChanged();
                recentHistory = "";
                Prefs.putString(Prefs.KEY_RECENT_VIDEOS, "");
                clearHistoryButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The target screen is chosen from mode. The view screen gets only the video id, and a mode
     * that matches none of the three branches starts nothing.
     */
    private void startVideoActivity(String selected) {
        if(mode == IntentExtras.MODE_SUB) {
            Intent intent = new Intent(ChonVideoActivity.this, SubTaoChienDichActivity.class);
            intent.putExtra(IntentExtras.EXTRA_VIDEO_ID, selected);
            if(preselectedVideos != null) intent.putStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS, preselectedVideos);
            startActivityForResult(intent, REQUEST_CODE_CREATE_CAMPAIGN);
        } else if(mode == IntentExtras.MODE_VIEW) {
            Intent intent = new Intent(ChonVideoActivity.this, ViewTaoChienDichActivity.class);
            intent.putExtra(IntentExtras.EXTRA_VIDEO_ID, selected);
            startActivityForResult(intent, REQUEST_CODE_CREATE_CAMPAIGN);
        } else if (mode == IntentExtras.MODE_LIKE) {
            Intent intent = new Intent(ChonVideoActivity.this, LikeTaoChienDichActivity.class);
            intent.putExtra(IntentExtras.EXTRA_VIDEO_ID, selected);
            if(preselectedVideos != null) intent.putStringArrayListExtra(IntentExtras.EXTRA_SELECTED_VIDEOS, preselectedVideos);
            startActivityForResult(intent, REQUEST_CODE_CREATE_CAMPAIGN);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A successful result from the campaign screen also closes this picker and reports
        // RESULT_OK upward; any other result leaves the user here to pick again.
        if (requestCode == REQUEST_CODE_CREATE_CAMPAIGN && resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            finish();
        }
    }
}
