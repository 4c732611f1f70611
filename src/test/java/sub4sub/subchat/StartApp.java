/*
 * Launches the app as the launcher would and prints the texts visible on the first screen the user
 * sees. start asks the package manager for the launch intent and builds that activity. If the
 * launcher activity started another screen and finished, it builds that one instead, following
 * only one such hop. print then walks the window's view tree depth first, printing every non-empty
 * text among the views that are actually on screen.
 */
package sub4sub.subchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does (README: the start command) and prints the texts of the
 * screen the user sees. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the system creates the app's content providers; here Picasso's takes its context
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The launch intent is the one the manifest's launcher entry declares, so the app's
        // launcher activity is built without its class being named here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("sub4sub.subchat");
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // follow a screen that the launcher opens in its place
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only a screen that replaces the launcher, one that was started while the launcher is
        // finishing, is followed; a screen started on top of a live launcher is not.
        if (next != null && activity.isFinishing()) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // views off the screen, such as the walkthrough's next slide, are not shown
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // EditText and Button are TextView subclasses, so their texts print too; views with empty
        // text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
