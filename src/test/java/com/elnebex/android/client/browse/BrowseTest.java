package com.elnebex.android.client.browse;

import android.content.Intent;
import android.net.Uri;

import com.elnebex.android.client.R;
import com.elnebex.android.client.mediaviewer.ImageViewerActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends BrowseBase {

    /**
     * Devices -> mount points -> folders, each a page; Back goes up; a file opens with the
     * chooser once it is saved on the phone.
     */
    @Test
    public void browseAndOpenAFile() throws Exception {
        openArchive();
        assertEquals(2, page());
        tap("docs", "report.pdf");
        main.onBackPressed();
        waitFor("the page above", () -> page() == 2);

        tap("docs", "report.pdf");
        row("report.pdf").performClick();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = open.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.elnebex.android.client.provider", uri.getAuthority());
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Elnebex/" + username + "/Old phone/Archive/docs/report.pdf");
        assertEquals("the report", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void anEmptyFolderSaysSo() throws Exception {
        open(R.id.menu_trash, "This folder is empty");
    }

    @Test
    public void aPictureOpensTheViewer() throws Exception {
        openArchive();
        next(main);
        row("pic.jpg").performClick();
        Intent viewer = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, ImageViewerActivity.fileItems.size());
        assertTrue(ImageViewerActivity.fileItems.get(0).localPath.endsWith("/Old phone/Archive/pic.jpg"));
    }
}
