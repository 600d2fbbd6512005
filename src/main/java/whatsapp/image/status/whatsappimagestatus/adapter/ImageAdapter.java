/*
 * Shows a list of remote images, one per row, with an optional "new" label, share and download
 * buttons, and a banner ad in every fifth row. getView binds one ImageItemModel to each row and
 * builds the image URL from the domain and the model's path. The click handlers capture that URL
 * and a final copy of the image id. Sharing posts the id to a web service through a Volley queue
 * that is created on first use, then downloads the bitmap, inserts it into the media store and
 * sends it with ACTION_SEND. Downloading runs myAsyncTask, which saves the image under external
 * storage, and all tasks report back on the UI thread through mContext.
 */
package whatsapp.image.status.whatsappimagestatus.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import whatsapp.image.status.whatsappimagestatus.MainActivity;
import whatsapp.image.status.whatsappimagestatus.R;
import whatsapp.image.status.whatsappimagestatus.global.Utility;
import whatsapp.image.status.whatsappimagestatus.model.ImageItemModel;

public class ImageAdapter extends BaseAdapter{

    /**
     * Holds the id of the row bound most recently by getView and is shared by all rows, so the
     * click handlers use the per-row final copy IID rather than reading this field later.
     */
    private int ImgID;
    /**
     * Created on the first share click made while a connection is available, then reused;
     * CallImageService adds its request here, so it must exist before that task runs.
     */
    RequestQueue requestQueue;
    private Activity mContext;
    private String Domain = "";
    ArrayList<ImageItemModel> imageModel;
    private Utility mUtility;
    AdRequest adRequest;
    private LayoutInflater layoutInflater;

    public ImageAdapter(Activity context, ArrayList<ImageItemModel> imageItemModels, String domain) {
        // The cast throws ClassCastException if the given Activity is not a MainActivity.
        mContext = (MainActivity) context;
        Domain = domain;
        imageModel = imageItemModels;
        mUtility = new Utility(mContext);
        // Sets a permit-all thread policy on the calling thread, so StrictMode does not flag
        // blocking network or disk calls made on it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The SDK is initialized once per adapter, and the single AdRequest built next is reused
        // by every ad row.
        MobileAds.initialize(mContext, "ca-app-pub-0000000000000000~0000000000");
        adRequest = new AdRequest.Builder().build();
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return imageModel.size();
    }

    @Override
    public Object getItem(int position) {
        return imageModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


   class DataHolder {

        ImageView mImageViewPhoto;
        ImageButton btnShare;
        ImageView imgNew;
        ImageButton btnDownload;
        AdView mAdView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         // One-based index places ads at positions 4, 9, 14 and so on; for example, position 4
         // gives index 5, and 5 % 5 == 0 selects the ad layout.
         int index = position + 1;
        final DataHolder mHolder;
        // row starts as null, so a fresh row and holder are inflated on each call, and the tag
        // pairs the view with its holder.
        View row = null;
        if (row == null) {
            mHolder = new DataHolder();

            // every fifth row uses the layout that carries a banner ad
            if (index % 5 != 0) {
                row = layoutInflater.inflate(R.layout.image_list_layout_item, null);
            } else {
                row = layoutInflater.inflate(R.layout.image_list_layout_item_ads, null);
                // Only the ad layout has an adView, so mAdView stays null in the holders of plain
                // rows.
                mHolder.mAdView = (AdView) row.findViewById(R.id.adView);
                mHolder.mAdView.loadAd(adRequest);
            }
            mHolder.mImageViewPhoto = (ImageView) row.findViewById(R.id.image_list_layout_item);
            mHolder.btnShare = (ImageButton) row.findViewById(R.id.imgBtnShare);
            mHolder.imgNew = (ImageView) row.findViewById(R.id.imgnew);
            mHolder.btnDownload = (ImageButton) row.findViewById(R.id.imgBtnDownload);
            row.setTag(mHolder);
        } else {
            mHolder = (DataHolder) row.getTag();
        }

        final ImageItemModel mg = imageModel.get(position);
        // The final copy made next is what the listeners capture, because ImgID changes as other
        // rows are bound.
        ImgID = mg.getImageID();
        final int IID = ImgID;
        final String imgpath = "http://" + Domain + "/WSImages/" + mg.getImagePath();

        Log.d("Image Path",imgpath);
        Log.d("ImageNAme", mg.getImagePath());
        // Rows flagged as new get the label drawable, and all other rows hide the label view.
        if (mg.getIsNew()) {

            mHolder.imgNew.setImageResource(R.drawable.newlabel);
        } else {
            mHolder.imgNew.setVisibility(View.GONE);
        }

        // Picasso loads the image asynchronously and shows the logo drawable both while loading
        // and when the load fails.
        Picasso.with(mContext).load(imgpath).placeholder(R.drawable.navigationlogo).error(R.drawable.navigationlogo).into(mHolder.mImageViewPhoto);
        mHolder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The share count is sent only when a connection is available, but the image
                    // fetch for sharing below runs in either case.
                    if (mUtility.haveInternet()) {
                        if (requestQueue == null) {
                            requestQueue = Volley.newRequestQueue(mContext);
                        }
                        new CallImageService(IID).execute(null, null, null);
                    }
                    final DataHolder holder = mHolder;
                    // Share stays disabled for 15000 ms so repeated taps cannot start more tasks;
                    // the timer thread re-enables it through runOnUiThread because views may only
                    // change on the UI thread.
                    holder.btnShare.setEnabled(false);
                    final Timer buttonTimer = new Timer();
                    buttonTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mContext.runOnUiThread(new Runnable() {
                                public void run() {
                                    holder.btnShare.setEnabled(true);
                                }
                            });
                        }
                    }, 15000);
                    String Path = imgpath;
                    // The image is fetched again by URL instead of reusing the bitmap Picasso
                    // displays.
                    new sharephoto(Path).execute(null, null, null);
                } catch (Exception e) {

                }
            }
        });



        mHolder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    // A new task is built on each click because an AsyncTask instance can execute
                    // only once; the id set next replaces the ImgID value the constructor copied.
                    myAsyncTask myWebFetch = new myAsyncTask(imgpath);
                    myWebFetch.ImageID = IID;
                    myWebFetch.execute();

                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        return row;
    }


    /**
     * Records one share of an image on the server; doInBackground always returns null, so the
     * result carries no information.
     */
    public class CallImageService extends AsyncTask<Void, Void, String> {

        int IID;
        ArrayList<ImageItemModel>list=new ArrayList<>();

        public CallImageService(int ID) {

            IID=ID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                final String url = "http://" + Domain + "/services/greetingservices.asmx/InsertWSShare";
                StringRequest jobreq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Response", String.valueOf(error.getMessage()));
                    }
                }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Sent as form fields: the service key and the image id as a decimal
                        // string, so id 42 is sent as "42".
                        Map<String, String> pramValue = new HashMap<String, String>();
                        pramValue.put("KEY", "YOUR_SERVICE_KEY");
                        pramValue.put("WS_ImgID", IID + "");
                        return pramValue;
                    }
                };
                // Uses a 500000 ms timeout and zero retries, so a POST that fails is not sent
                // again.
                jobreq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jobreq);
            } catch (Exception e) {
                Log.d("Error", String.valueOf(e.getMessage()));

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads the image as a bitmap on a background thread and then hands it to a share intent
     * on the UI thread.
     */
    class sharephoto extends AsyncTask<Void, Void, Bitmap> {
        String ImagePath;

        public sharephoto(String path) {
            ImagePath = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... args0) {
            URL aURL = ConvertToUrl(ImagePath);
            Bitmap imagebitmap = null;
            try (InputStream input = aURL.openConnection().getInputStream()) {
                // decodeStream yields null when the bytes are not a decodable image, and an
                // IOException also leaves the result null.
                imagebitmap = BitmapFactory.decodeStream(input);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return imagebitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null bitmap means the fetch or decode failed, and in that case nothing is shared
            // and no message is shown.
            if (result == null) {
                return;
            }

            // From Android M, storage write access is a runtime grant, so without it the share is
            // skipped and a toast is shown; on older versions the share proceeds directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    Uri bmpUri = getImageUri(mContext, result);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // Limits the intent to one package; if that package is missing, the chooser
                    // start throws ActivityNotFoundException, which is caught to show an install
                    // toast.
                    share.setPackage("com.whatsapp");
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    try {
                        mContext.startActivity(Intent.createChooser(share, "Set Whatsapp Image Status"));
                    }catch(android.content.ActivityNotFoundException ex){

                        Toast.makeText(mContext,"Please Install Whatsapp application",Toast.LENGTH_LONG).show();
                    }
                    System.gc();
                } else {

                    Toast.makeText(mContext,"Read/Write Permission Not Set.",Toast.LENGTH_LONG).show();
                }

            } else {
                Uri bmpUri = getImageUri(mContext, result);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setPackage("com.whatsapp");
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                try {
                    mContext.startActivity(Intent.createChooser(share, "Set Whatsapp Image Status"));
                }catch(android.content.ActivityNotFoundException ex){
                    Toast.makeText(mContext,"Please Install Whatsapp application",Toast.LENGTH_LONG).show();
                }
                System.gc();
            }
        }
    }

    /**
     * Stores the bitmap in the device image collection under the title "Title" and parses the
     * returned location string into a Uri that the share intent can carry.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
    /**
     * Rebuilds the URL through the multi-argument URI constructor, which quotes characters illegal
     * in a URI; for example, a path ".../WSImages/a b.jpg" becomes ".../WSImages/a%20b.jpg". If
     * parsing throws, the result is null.
     */
    private URL ConvertToUrl(String url) {
        URL u = null;
        try {
            URL aURL = new URL(url);
            URI uri = new URI(aURL.getProtocol(), aURL.getUserInfo(), aURL.getHost(), aURL.getPort(), aURL.getPath(), aURL.getQuery(), aURL.getRef());
            u = uri.toURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return u;
    }
    /**
     * Saves one image file to external storage while an indeterminate, cancellable progress dialog
     * is shown.
     */
    public class myAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        public String ImgUrl = "";
        public ProgressDialog dialog;
        public int ImageID;
        private boolean permitted, downloaded;

        myAsyncTask(String path) {
            ImgUrl = path;
            // Starts from the shared field; the download handler overwrites it with the captured
            // id before execute.
            ImageID = ImgID;
             dialog = new ProgressDialog(mContext);
            dialog.setMessage("Downloading ...");
            dialog.setCancelable(true);
            dialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Evaluated on the UI thread before the background work starts; it is true below
            // Android M because storage permission is granted at install there.
            permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (permitted) {
                dialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... args0) {
            URL aURL = ConvertToUrl(ImgUrl);
            Bitmap imagebitmap = null;
            try (InputStream input = aURL.openConnection().getInputStream()) {
                imagebitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Saving opens a separate connection and copies the raw response bytes to disk, so the
            // file keeps the server's encoding instead of a re-encoded bitmap.
            if (permitted) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) aURL.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    connection.connect();

                    File SDCardRoot = Environment.getExternalStorageDirectory();
                    String foldername = "WhatsappStatusImages";
                    // A fixed folder under the external storage root, created together with any
                    // missing parents on the first download.
                    File mFileAppDirectory = new File(SDCardRoot.getPath(), foldername);
                    Log.e("Path", mFileAppDirectory.getAbsolutePath());
                    if (!mFileAppDirectory.exists()) {
                        mFileAppDirectory.mkdirs();
                    }

                    // The file name depends only on the image id, for example Whatsapp_42.jpg for
                    // id 42, so downloading the same image again overwrites the existing file.
                    File file = new File(mFileAppDirectory, "Whatsapp_" + ImageID + ".jpg");
                    // The bytes written come from a new stream opened on ImgUrl, while connection
                    // supplies only the content length and is disconnected in finally.
                    try (FileOutputStream fileOutput = new FileOutputStream(file);
                         InputStream inputStream = new URL(ImgUrl).openStream()) {

                        int totalSize = connection.getContentLength();

                        int downloadedSize = 0;
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        // Copies 1024-byte chunks until read returns -1 at the end of the stream;
                        // try-with-resources closes both streams even when a write fails.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                            downloadedSize += bufferLength;

                        }
                    } finally {
                        connection.disconnect();
                    }
                    // Set only when the copy finishes without an IOException, so the success toast
                    // appears only after the whole file is written.
                    downloaded = true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return imagebitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The dialog was shown only when permitted was true, so it is dismissed only in that
            // branch.
            if (!permitted) {
                Toast.makeText(mContext, "Read/Write Permission Not Set.", Toast.LENGTH_LONG).show();
            } else {
                dialog.dismiss();
                if (downloaded) {
                    Toast.makeText(mContext, "Successfully Downloaded.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
