package com.elnebex.android.client.browse;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.service.ServiceClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static com.elnebex.android.client.TestApp.*;

/**
 * A user whose "Old phone" holds Archive/docs/report.pdf and Archive/pic.jpg (an image), on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowseBase {

    /** a 48x48 picture: the app's own round icon */
    static byte[] picture() throws java.io.IOException {
        return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/icon.png"));
    }

    String username;
    Context app;
    MainActivity main;

    @Before
    public void onTheHomeScreen() throws Exception {
        username = loggedInOnThePhone(STORAGE);
        app = ElneBexApp.getAppContext();
        ServiceClient client = new ServiceClient(service());
        client.upload(username, PASSWORD, "/" + username + "/Old phone/Archive/docs/report.pdf", "the report".getBytes("UTF-8"));
        client.upload(username, PASSWORD, "/" + username + "/Old phone/Archive/pic.jpg", picture());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The menu entry, then the shown page once its rows are there.
     */
    void open(int menuItem, final String firstRow) throws Exception {
        Shadows.shadowOf(main).clickMenuItem(menuItem);
        waitFor(firstRow, () -> shown(main, firstRow) != null);
    }

    void tap(final String title, final String next) throws Exception {
        row(title).performClick();
        waitFor(next, () -> shown(main, next) != null);
    }

    View row(String title) {
        View view = shown(main, title);
        while (view.getId() != R.id.row_view) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * A long press on the row, then the action mode's entry.
     */
    void act(String title, String action) throws Exception {
        row(title).performLongClick();
        waitFor(action, () -> shown(main, action) != null);
        shown(main, action).performClick();
    }

    /**
     * The next activity the app started for this action, past the ones started before it.
     */
    android.content.Intent started(final String action) throws Exception {
        final android.content.Intent[] found = new android.content.Intent[1];
        waitFor(action, () -> {
            for (android.content.Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    int page() {
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /**
     * Devices -> Old phone -> Archive.
     */
    void openArchive() throws Exception {
        open(R.id.menu_files, "Old phone");
        tap("Old phone", "Archive");
        tap("Archive", "pic.jpg");
    }

    @org.junit.After
    public void theProcessEnds() {
        processEnds();
    }
}
