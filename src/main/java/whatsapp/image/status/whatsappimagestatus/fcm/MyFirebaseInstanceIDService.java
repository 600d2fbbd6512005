/*
 * Logs each newly issued Firebase instance ID token when the service is told of a refresh; the
 * token is not stored or sent anywhere.
 */
package whatsapp.image.status.whatsappimagestatus.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {


    //    tag use in log
    private static final String TAG = "MyFirebaseinsIDService";

    @Override
    public void onTokenRefresh() {
        // Reads the current token from the shared instance; this may be null if no token has been
        // issued yet.
        String recent_token=FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG,"New Token: "+recent_token);
    }
}
