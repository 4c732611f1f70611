package sub4sub.subchat;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppSupport {

    @Test
    public void coinBalanceComesFromTheDatabaseAndFollowsIt() throws Exception {
        signIn(UID, "Ann Lee");
        write("users/" + UID + "/coin", 1200);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView coin = main.findViewById(R.id.coin);
        assertEquals("1200", coin.getText().toString());
        write("users/" + UID + "/coin", 1500);
        assertEquals("1500", coin.getText().toString());
    }
}
