/*
 * Follows a profile icon change from the home page's user-setting hook through to the upload. The
 * test stands in for the camera app by writing a 1600x1200 JPEG marked as turned by 90 degrees. It
 * stands in for the crop app by writing a square PNG to the path the activity asked for. The
 * activity must rotate and shrink the camera picture before the crop, and return the cropped
 * file's path. Once that result is handed back to the home page, the icon must be uploaded and a
 * JavaScript callback loaded in the my-page WebView.
 */
package jp.co.dalrizo.openrec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;

import jp.co.dalrizo.openrec.Openrec;
import jp.co.dalrizo.openrec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeProfileIconActivityTest {

    @Test
    public void aCameraPictureIsTurnedCroppedAndUploaded() throws Exception {
        ApiServer server = Screens.setUp();
        Activity game = Screens.game();
        // The agreement flag is stored before the home page is opened.
        game.getSharedPreferences("db_openrec", Activity.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
        Openrec.showHomePage();
        HomeActivity home = Screens.next(game, HomeActivity.class);
        WebView myPage = (WebView) home.findViewById(R.id.web_view_my_page);
        // The hook is called on the page's WebViewClient directly, as if the page had navigated to
        // the URL.
        Screens.client(myPage).shouldOverrideUrlLoading(myPage, "schema://user-setting");
        ChangeProfileIconActivity icon = Screens.next(home, ChangeProfileIconActivity.class);

        // camera / gallery
        DialogFragment list = (DialogFragment) icon.getFragmentManager().findFragmentByTag("dialog");
        ((ViewGroup) list.getView().findViewById(R.id.list_dialog_item_layout)).getChildAt(0).performClick();
        // Picking the first dialog entry must start the camera capture intent.
        Intent camera = shadowOf(icon).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app: a 1600x1200 picture taken turned by 90 degrees
        String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        FileOutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(shot);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result has no data, so the activity has to read the picture from the EXTRA_OUTPUT
        // file it chose.
        shadowOf(icon).receiveResult(camera, Activity.RESULT_OK, null);
        Screens.idle();

        // the crop app gets the upright copy, at most 1000 pixels a side
        Intent crop = shadowOf(icon).getNextStartedActivity();
        // The crop intent names the activity's upright copy as its data and asks for outputX equal
        // to trim_image_size.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        int size = icon.getResources().getDimensionPixelSize(R.dimen.trim_image_size);
        assertEquals(size, crop.getIntExtra("outputX", 0));
        Bitmap upright = BitmapFactory.decodeFile(crop.getData().getPath());
        // The 1600x1200 picture turned by 90 degrees becomes 1200x1600, and scaling the longer
        // side to 1000 gives a factor of 0.625, which makes it 750x1000.
        assertEquals(750, upright.getWidth());
        assertEquals(1000, upright.getHeight());
        out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The crop app's part takes the centred 750x750 square, starting at y = (1000-750)/2 =
        // 125, and scales it to the requested size.
        Bitmap.createScaledBitmap(Bitmap.createBitmap(upright, 0, 125, 750, 750), size, size, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(icon).receiveResult(crop, Activity.RESULT_OK, null);
        Screens.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(icon).getResultCode());
        // The result asks for no deletion and points at a file ending in profile_icon_image.png.
        assertFalse(shadowOf(icon).getResultIntent().getBooleanExtra("delete", true));
        assertTrue(shadowOf(icon).getResultIntent().getStringExtra("data").endsWith("profile_icon_image.png"));
        // The icon activity's result is delivered back to the home activity, which uploads the
        // icon once and then tells the page.
        Screens.returnResult(home, icon);
        assertEquals(1, server.icons.size());
        assertEquals("javascript:phone_update_callback();", shadowOf(myPage).getLastLoadedUrl());
    }
}
