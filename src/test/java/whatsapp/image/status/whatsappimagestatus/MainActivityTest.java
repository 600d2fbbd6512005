/*
 * Runs MainActivity under Robolectric against a local ImageServer and checks the image list,
 * sharing, offline sharing, downloading and the storage permission check. The server and its temp
 * folder of six JPEG files are made once and kept in static fields for every test of the class.
 * Each test gets a fresh activity whose image list has already loaded. Tests click buttons on row
 * views built from the adapter and poll with await, because replies arrive on background threads
 * and their results are posted to the main looper.
 */
package whatsapp.image.status.whatsappimagestatus;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import greetingservices.ImageServer;
import whatsapp.image.status.whatsappimagestatus.model.ImageItemModel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared by every test, so a test that changes it must undo the change; the server numbers
     * images by their sorted position in this folder.
     */
    private static File folder;
    private static ImageServer server;
    private MainActivity activity;
    private ListView list;

    @Before
    public void startApp() throws Exception {
        // Static, so only the first test builds the folder and server.
        if (server == null) {
            folder = Files.createTempDirectory("WSImages").toFile();
            // Files image1 to image6 are 11 to 16 pixels wide, so a row's bitmap width tells which
            // file it came from.
            for (int i = 1; i <= 6; i++) {
                ImageIO.write(new BufferedImage(10 + i, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "image" + i + ".jpg"));
            }
            // At eight days old, image6 falls outside the server's seven-day window and is listed
            // with IsNew false.
            new File(folder, "image6.jpg").setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
            String domain = RuntimeEnvironment.getApplication().getString(R.string.domain);
            // The domain resource ends in :port and the server listens on that port, so the app's
            // requests reach it.
            server = new ImageServer(folder, Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        // Nothing has granted the permission in this fresh activity yet, so it must have asked for
        // storage write access.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Clears what the activity has recorded as started so far, so later checks see only what a
        // click starts.
        shadowOf(activity).getNextStartedActivity();
        // Granted so that clicks in the other tests pass the permission check, which the last test
        // exercises by denying it again.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        list = activity.findViewById(R.id.listImages);
        // The list is filled from the Volley reply, which arrives later, so tests start only once
        // the adapter is set.
        await(() -> list.getAdapter() != null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void browseShowsEveryImageOfTheServer() throws Exception {
        ListAdapter adapter = list.getAdapter();
        // There is one row per file, and IDs run 1 to 6 in file-name order.
        assertEquals(6, adapter.getCount());
        for (int i = 0; i < 6; i++) {
            ImageItemModel item = (ImageItemModel) adapter.getItem(i);
            assertEquals(i + 1, item.getImageID());
            assertEquals("image" + (i + 1) + ".jpg", item.getImagePath());
            View row = adapter.getView(i, null, list);
            // Only the fifth row, at position 4, has a view with the adView id; the other rows
            // lack it entirely.
            assertEquals(i == 4, row.findViewById(R.id.adView) != null);
            ImageView label = row.findViewById(R.id.imgnew);
            // Rows 0 to 4 are the recent files. Row 5 is image6, which is older than a week, so
            // its new label is hidden.
            if (i < 5) {
                assertEquals(R.drawable.newlabel, shadowOf(label.getDrawable()).getCreatedFromResId());
            } else {
                assertEquals(View.GONE, label.getVisibility());
            }
            ImageView photo = row.findViewById(R.id.image_list_layout_item);
            int width = 11 + i;
            // Row i shows image i+1, whose width is 11+i; for example, row 0 must load an
            // 11-pixel-wide bitmap. Loading is asynchronous, hence await.
            await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == width);
        }
    }

    @Test
    public void shareCountsTheShareAndSendsTheImageToWhatsapp() throws Exception {
        View button = clickRow(0, R.id.imgBtnShare);
        // The share button is disabled as soon as it is clicked.
        assertFalse(button.isEnabled());
        // Waits for both the server's count for image 1 and the started chooser.
        await(() -> server.shares(1) == 1 && shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Once image3.jpg is renamed to a name the server does not list, the share on row 2 gets
        // no image.
        File image = new File(folder, "image3.jpg"), aside = new File(folder, "image3.gone");
        assertTrue(image.renameTo(aside));
        try {
            clickRow(2, R.id.imgBtnShare);
            AtomicBoolean fetched = new AtomicBoolean();
            // SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker has run,
            // every task queued there before it has finished. Idling the main looper then runs the
            // results those tasks posted.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
            await(fetched::get);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Restores the file even when an assert fails, since later tests share the folder.
            assertTrue(aside.renameTo(image));
        }
    }

    @Test
    public void offlineShareOpensTheChooserWithoutCounting() throws Exception {
        // With no active network, Utility.haveInternet reports offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        clickRow(1, R.id.imgBtnShare);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Row 1 is image 2; the chooser opens, but no share is counted.
        assertEquals(0, server.shares(2));
    }

    @Test
    public void downloadWritesTheServersImage() throws Exception {
        clickRow(3, R.id.imgBtnDownload);
        // The latest dialog is the progress dialog shown by the click.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> "Successfully Downloaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        // Row 3 is image 4, and the saved file must match the server's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(folder, "image4.jpg").toPath()), Files.readAllBytes(downloaded(4).toPath()));
    }

    @Test
    public void withoutStoragePermissionNothingIsSharedOrWritten() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        clickRow(2, R.id.imgBtnDownload);
        await(() -> "Read/Write Permission Not Set.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(downloaded(3).exists());
        // Clears the first toast so the next await cannot pass on the old message.
        ShadowToast.reset();
        clickRow(2, R.id.imgBtnShare);
        await(() -> "Read/Write Permission Not Set.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private View clickRow(int position, int button) {
        // Builds a fresh row with no view to reuse, not one attached to the list, and clicks the
        // given button in it.
        View view = list.getAdapter().getView(position, null, list).findViewById(button);
        view.performClick();
        return view;
    }

    private static File downloaded(int imageId) {
        return new File(Environment.getExternalStorageDirectory(), "WhatsappStatusImages/Whatsapp_" + imageId + ".jpg");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds. Each round sleeps 20 ms so background threads can progress,
        // then runs main-looper tasks due within the next 100 ms. After about 2 s of real sleep,
        // the final assert fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
