package jp.co.valraro.sigmaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.valraro.sigmaplayer.activity.MainActivity_;
import jp.co.valraro.sigmaplayer.utils.Utils;

/** Jobs 1-3: start and catalogue sync, browsing by school level, search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private final Host host = new Host();

    @Test
    public void launcherOpensMainWithTabsAndFetchesCatalogue() {
        Activity main = host.launch();
        assertTrue(main instanceof MainActivity_);
        assertEquals(3, ((MainActivity_) main).tabLayout.getTabCount());
        assertTrue(Utils.getContentDatabaseFile(main).exists());
    }
}
