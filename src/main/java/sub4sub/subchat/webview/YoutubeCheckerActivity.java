/*
 * Opens the campaign's video in a WebView and runs a countdown of the requested seconds, paused
 * while the screen is hidden. Each finished page load injects a script that reports the subscribe
 * and like buttons' state every second through PageState. result() turns the countdown state and
 * the reported page state into one of IntentExtras' result codes, which finishWithResult sets
 * before closing. A view campaign closes on its own when the countdown ends; other types close
 * when the user presses back.
 */
package sub4sub.subchat.webview;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import sub4sub.subchat.R;
import sub4sub.subchat.util.CountdownTimer;
import sub4sub.subchat.util.IntentExtras;

/**
 * Shows a campaign's video page for the given seconds and learns from the page, through a
 * JavaScript interface that the page calls, whether the channel is subscribed and the video
 * liked. Leaving the screen returns a result code for what the page reported.
 */
public class YoutubeCheckerActivity extends AppCompatActivity {
    // name under which the page reaches PageState
    public static final String PAGE_INTERFACE = "SubChatChecker";
    // run in the page: reports the subscribe and like buttons' state every second
    private static final String STATE_SCRIPT = "setInterval(function() {"
            + "var sub = document.querySelector('[subscribed], button[aria-label^=\"Unsubscribe\"]') != null;"
            + "var like = document.querySelector('button[aria-pressed=\"true\"][aria-label*=\"like\"]') != null;"
            + PAGE_INTERFACE + ".onState(sub, like); }, 1000);";

    /**
     * Defaults to the subscribe type when the extra is absent.
     */
    private int campaignType;
    private CountdownTimer countdown;
    /**
     * Set only by onFinish; once it is true, onResume no longer starts the countdown.
     */
    private boolean timeUp = false;
    // the first state the page reported, null until it reports one
    private volatile Boolean subscribedAtStart;
    /**
     * Volatile because PageState writes these fields from the WebView's thread while result()
     * reads them on the main thread.
     */
    private volatile boolean subscribed;
    private volatile boolean liked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_checker);
        campaignType = getIntent().getIntExtra("youtube_checker_campaign_type_extra", IntentExtras.CAMPAIGN_TYPE_SUB);
        // Zero seconds when the extra is missing.
        int seconds = getIntent().getIntExtra("youtube_checker_timer_extra", 0);
        final TextView countdownText = findViewById(R.id.txt_checker_countdown);

        WebView webView = findViewById(R.id.checker_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl, so the interface exists by the time the injected script calls
        // it.
        webView.addJavascriptInterface(new PageState(), PAGE_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so each page loaded in this WebView starts
                // another interval.
                view.evaluateJavascript(STATE_SCRIPT, null);
            }
        });
        webView.loadUrl("https://m.youtube.com/watch?v=" + getIntent().getStringExtra(IntentExtras.EXTRA_VIDEO_ID));

        // Example: 30 seconds gives 30,000 ms, with a tick every second.
        countdown = new CountdownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The +1 rounds up, so 29,400 ms left shows 30 rather than 29.
                countdownText.setText(String.format(getString(R.string.checker_countdown), millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                timeUp = true;
                countdownText.setText(getString(R.string.checker_done));
                if (campaignType == IntentExtras.CAMPAIGN_TYPE_VIEW) {
                    finishWithResult();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!timeUp) {
            countdown.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        countdown.pause();
    }

    @Override
    public void onBackPressed() {
        // Back always sets a result before closing; before the time is up, that result is
        // RESULT_RETRY.
        finishWithResult();
    }

    private void finishWithResult() {
        countdown.cancel();
        setResult(result());
        finish();
    }

    /**
     * The checks run in order. Time must be up first. View campaigns then succeed without any page
     * state, and the other types need at least one report from the page.
     */
    private int result() {
        if (!timeUp) {
            return IntentExtras.RESULT_RETRY;
        }
        if (campaignType == IntentExtras.CAMPAIGN_TYPE_VIEW) {
            return IntentExtras.RESULT_WATCHED;
        }
        if (subscribedAtStart == null) {
            return IntentExtras.RESULT_RETRY;
        }
        if (campaignType == IntentExtras.CAMPAIGN_TYPE_LIKE) {
            return liked ? IntentExtras.RESULT_LIKED : IntentExtras.RESULT_NOT_LIKED;
        }
        // A subscribe campaign needs both the subscription and the like; subscribed but not liked
        // gives NOT_LIKED.
        if (subscribed) {
            return liked ? IntentExtras.RESULT_SUBSCRIBED : IntentExtras.RESULT_NOT_LIKED;
        }
        // Not subscribed now but subscribed at the first report means the user unsubscribed during
        // the check.
        return subscribedAtStart ? IntentExtras.RESULT_UNSUBSCRIBED : IntentExtras.RESULT_NOT_SUBSCRIBED;
    }

    /**
     * Called by the page, on the WebView's own thread.
     */
    public class PageState {
        @JavascriptInterface
        public void onState(boolean subscribed, boolean liked) {
            if (subscribedAtStart == null) {
                // Only the first report is kept, as the baseline for spotting an unsubscribe.
                subscribedAtStart = subscribed;
            }
            YoutubeCheckerActivity.this.subscribed = subscribed;
            YoutubeCheckerActivity.this.liked = liked;
        }
    }
}
