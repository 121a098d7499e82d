package com.elnebex.android.client.browse;

import android.content.Intent;

import com.elnebex.android.client.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileActionsTest extends BrowseBase {

    @Test
    public void downloadAFileAndAgain() throws Exception {
        openArchive();
        // act long-presses the row and taps the entry once the action mode shows it.
        act("pic.jpg", "Download");
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex/" + username + "/Old phone/Archive/pic.jpg");
        waitFor("the saved message", () -> ("Saved to " + saved.getPath()).equals(dialogMessage()));
        assertTrue(saved.exists());

        // The file saved by the first download is still there, so the second one reports it
        // instead of saving again.
        act("pic.jpg", "Download");
        waitFor("the exists message", () -> "The file already exists on this device".equals(dialogMessage()));
    }

    @Test
    public void shareALink() throws Exception {
        openArchive();
        act("pic.jpg", "Share link");
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // The (?s) flag lets the pattern match across line breaks in the body; the link is the
        // username followed by 12 lowercase hex characters.
        assertTrue(body, body.matches("(?s).*https://www.elnebex.com/p/" + username + "/[0-9a-f]{12}.*"));
    }

    /**
     * Delete moves to the trash; the trash restores it, or deletes it for good.
     */
    @Test
    public void deleteToTheTrashRestoreAndDeleteForGood() throws Exception {
        String pic = "/" + username + "/Old phone/Archive/pic.jpg";
        String report = "/" + username + "/Old phone/Archive/docs/report.pdf";
        openArchive();
        act("pic.jpg", "Delete");
        // Delete asks for confirmation first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the service state and the screen, so the row must be gone from the
        // Archive page as well.
        waitFor("the trash", () -> service().files.isInTrash(pic) && shown(main, "pic.jpg") == null);
        tap("docs", "report.pdf");
        act("report.pdf", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the trash", () -> service().files.isInTrash(report));

        // Both deleted files are listed in the trash.
        open(R.id.menu_trash, "pic.jpg");
        assertTrue(shown(main, "report.pdf") != null);
        act("pic.jpg", "Restore");
        waitFor("the restore", () -> !service().files.isInTrash(pic) && "The file was restored".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, service().files.list("/" + username + "/Old phone/Archive").size());

        act("report.pdf", "Delete permanently");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleted for good means the service can no longer read the file and it is not in the
        // trash either.
        waitFor("the removal", () -> service().files.read(report) == null && !service().files.isInTrash(report));
        assertFalse(service().files.list("/" + username).contains(report));
    }
}
