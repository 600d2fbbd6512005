/*
 * Shows a list of images fetched from a web service. On creation it asks for storage write
 * permission where runtime permissions apply, then posts a form with a KEY field to GetWSImages on
 * the configured domain. The JSON array in the reply becomes ImageItemModel objects for an
 * ImageAdapter on the list view, and the adapter also gets the domain. The request is sent at
 * once, without waiting for the permission answer.
 */
package whatsapp.image.status.whatsappimagestatus;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import whatsapp.image.status.whatsappimagestatus.adapter.ImageAdapter;
import whatsapp.image.status.whatsappimagestatus.model.ImageItemModel;

public class MainActivity extends Activity {

    private ListView listImages;
    private String Domain = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listImages = (ListView) findViewById(R.id.listImages);
        Domain = getString(R.string.domain);

        // Before API 23 the permission is granted at install, so the runtime request is made only
        // on newer versions and only while the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        final String url = "http://" + Domain + "/services/greetingservices.asmx/GetWSImages";
        StringRequest imagereq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray images = new JSONArray(response);
                    ArrayList<ImageItemModel> imageItemModels = new ArrayList<>();
                    // Each element must hold ImageID, ImagePath and IsNew with those types. The
                    // first element that does not throws JSONException, so no adapter is set and
                    // the list stays empty.
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject image = images.getJSONObject(i);
                        ImageItemModel mg = new ImageItemModel();
                        mg.setImageID(image.getInt("ImageID"));
                        mg.setImagePath(image.getString("ImagePath"));
                        mg.setIsNew(image.getBoolean("IsNew"));
                        imageItemModels.add(mg);
                    }
                    // Volley delivers this listener on the main thread, so the list view can be
                    // touched here directly.
                    listImages.setAdapter(new ImageAdapter(MainActivity.this, imageItemModels, Domain));
                } catch (JSONException e) {
                    Log.d("Error", String.valueOf(e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are only logged, and the list then stays empty.
                Log.d("Response", String.valueOf(error.getMessage()));
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as the form-encoded body of the POST.
                Map<String, String> pramValue = new HashMap<String, String>();
                pramValue.put("KEY", "YOUR_SERVICE_KEY");
                return pramValue;
            }
        };
        // A new request queue is created for this single request.
        Volley.newRequestQueue(this).add(imagereq);
    }
}
