/*
 * Checks that refreshing the token in MyFirebaseInstanceIDService logs "New Token: " followed by
 * the current instance token, under the tag MyFirebaseinsIDService.
 */
package whatsapp.image.status.whatsappimagestatus.fcm;

import static org.junit.Assert.assertEquals;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    @Test
    public void tokenRefreshLogsTheNewToken() {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // get(0) takes the first entry under that tag, so the refresh must log this line before
        // anything else there.
        assertEquals("New Token: " + token, ShadowLog.getLogsForTag("MyFirebaseinsIDService").get(0).msg);
    }
}
