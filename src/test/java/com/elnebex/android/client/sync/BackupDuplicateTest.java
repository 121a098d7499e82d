/*
 * Checks that turning on image backup does not upload a photo already stored at its Camera uploads
 * path under the device again, while its row in backupMediaFilesTable is still written.
 */
package com.elnebex.android.client.sync;


import com.elnebex.android.client.DeviceProvider;
import com.elnebex.service.ServiceClient;

import org.junit.Test;


import static com.elnebex.android.client.TestApp.*;
import static org.junit.Assert.assertEquals;

public class BackupDuplicateTest extends BackupBase {

    /**
     * A photo the service already holds (same md5 and size) is not sent again; its row is written.
     */
    @Test
    public void aFileAlreadyOnTheServiceIsNotUploadedAgain() throws Exception {
        byte[] photo = "already there".getBytes("UTF-8");
        DeviceProvider.addPhoto(app, "IMG_0004.jpg", photo);
        SyncronizeActivity sync = openSync();
        new ServiceClient(service()).upload(username, PASSWORD, devicePath() + "/Camera uploads/IMG_0004.jpg", photo);
        // The counter is read after the test's own upload, so only uploads the app makes
        // afterwards can change it.
        int uploads = service().files.uploads;
        toggle(sync, SyncType.IMAGE);
        waitFor("the row", () -> rows("backupMediaFilesTable") == 1);
        assertEquals(uploads, service().files.uploads);
    }
}
