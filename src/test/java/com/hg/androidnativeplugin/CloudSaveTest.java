/*
 * Checks the round trip for a signed-in player: saving a slot, listing it back and deleting it,
 * with each callback read from ShadowCloudSave's last values after the main looper is idled.
 */
package com.hg.androidnativeplugin;

import static com.hg.androidnativeplugin.CloudSaveExample.idle;
import static com.hg.androidnativeplugin.ShadowCloudSave.last;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCloudSave.class)
public class CloudSaveTest {
    /**
     * Runs before each test, so every test starts with a fresh activity and the same signed-in
     * player.
     */
    @Before
    public void signIn() {
        CloudSaveExample.start("ada@example.com");
    }

    private static void save(String data, String meta) {
        CloudSave.setSaveData(data.getBytes(UTF_8));
        CloudSave.setMetaData(meta.getBytes(UTF_8));
        CloudSave.saveData();
        // Without idling the main looper the task listeners never run, so no callback would be
        // recorded.
        idle();
    }

    @Test
    public void accountStatusIsAvailable() {
        CloudSave.getAccountStatus();
        // Expected as result 0, native code 0 and account status 1 for a signed-in player.
        assertEquals("0 0 1", last.get("onAccountStatusReceived"));
    }

    @Test
    public void saveCommitsTheSlot() {
        long before = System.currentTimeMillis();
        save("level 3", "hero");
        assertEquals("0 0", last.get("onDataSaved"));
        assertTrue(CloudSave.dataExists());
        // commitAndClose stamps the current time, so the test expects a modified time no earlier
        // than the reading taken before saving.
        assertTrue(CloudSave.getModifiedTime() >= before);
    }

    @Test
    public void refreshLoadsTheSavedSlot() {
        save("level 4", "knight");
        CloudSave.refresh();
        idle();
        assertEquals("0 0", last.get("onDataReceived"));
        assertArrayEquals("level 4".getBytes(UTF_8), CloudSave.getSaveData());
        assertArrayEquals("knight".getBytes(UTF_8), CloudSave.getMetaData());
        assertTrue(CloudSave.dataExists());
    }

    @Test
    public void deleteRemovesTheSlot() {
        save("level 5", "mage");
        CloudSave.deleteData();
        idle();
        assertEquals("0 0", last.get("onDataDeleted"));
        // The listing after deletion is expected to hold no slot, leaving no data and a size of 0.
        CloudSave.refresh();
        idle();
        assertFalse(CloudSave.dataExists());
        assertEquals(0, CloudSave.getSaveDataSize());
    }
}
