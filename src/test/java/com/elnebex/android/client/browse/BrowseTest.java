/*
 * Drives the home screen's file browser and checks what a user sees: each folder level gets its
 * own pager page, a tapped document is saved under external storage and offered through a chooser
 * with a content URI, the trash shows its empty text, and a picture's row and viewer show its
 * pixels. Every test starts from BrowseBase's setup, so the uploaded Archive is already on the
 * service and MainActivity is showing.
 */
package com.elnebex.android.client.browse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.net.Uri;

import com.elnebex.android.client.R;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics give decoded bitmaps real pixels, so the sameAs checks in shows compare actual
 * images.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest extends BrowseBase {

    /**
     * Devices -> mount points -> folders, each a page; Back goes up; a file opens with the
     * chooser once it is saved on the phone.
     */
    @Test
    public void browseAndOpenAFile() throws Exception {
        openArchive();
        // The device list is page 0, Old phone's contents page 1, and Archive's contents page 2,
        // so two taps land on index 2.
        assertEquals(2, page());
        tap("docs", "report.pdf");
        assertEquals(3, page());
        main.onBackPressed();
        waitFor("the page above", () -> page() == 2);

        // After Back, docs is tapped again so report.pdf's row is on screen for the date check and
        // the open.
        tap("docs", "report.pdf");
        // the service's modified date, read as an ISO-8601 UTC time: this year, not 1970
        String date = ((android.widget.TextView) row("report.pdf").findViewById(R.id.row_description)).getText().toString();
        assertTrue(date, date.contains(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR))));
        row("report.pdf").performClick();
        // started reads through every intent started so far and keeps the last chooser, so intents
        // from earlier taps are skipped.
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = open.getData();
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", uri.getScheme());
        assertEquals("com.elnebex.android.client.provider", uri.getAuthority());
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex/" + username + "/Old phone/Archive/docs/report.pdf");
        // Opening the file first writes it under Elnebex/<username>/ with its service path, then
        // passes it to the chooser.
        assertEquals("the report", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void anEmptyFolderSaysSo() throws Exception {
        // Nothing has been deleted for this new account, so the trash page's only text is its
        // empty message; open fails by timeout if that text never shows.
        open(R.id.menu_trash, "This folder is empty");
    }

    /**
     * A picture's row shows its thumbnail from the service; tapped, the viewer shows the picture.
     */
    @Test
    public void aPictureShowsItsThumbnailAndOpensTheViewer() throws Exception {
        // The bitmap is decoded from the same bytes that were uploaded, so the thumbnail and the
        // viewer must show exactly this picture.
        Bitmap picture = BitmapFactory.decodeByteArray(picture(), 0, picture().length);
        openArchive();
        ImageView thumbnail = (ImageView) row("pic.jpg").findViewById(R.id.row_icon);
        waitFor("the thumbnail", () -> shows(thumbnail, picture));

        // Drains the intents started so far, so the next getNextStartedActivity returns the one
        // this click starts.
        lastStarted(main);
        row("pic.jpg").performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = start(ImageViewerActivity.class, intent);
        assertEquals("pic.jpg", viewer.getTitle().toString());
        ImageView photo = (ImageView) viewer.findViewById(R.id.backgroundImage);
        waitFor("the picture", () -> shows(photo, picture));
    }

    /**
     * False while the image is still loading or showing a placeholder that is not a
     * BitmapDrawable, so waitFor keeps polling until the real bitmap arrives.
     */
    static boolean shows(ImageView view, Bitmap picture) {
        return view.isShown() && view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(picture);
    }
}
