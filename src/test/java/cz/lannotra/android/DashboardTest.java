package cz.lannotra.android;

import android.view.Menu;

import com.google.android.material.tabs.TabLayout;

import cz.lannotra.android.activities.DashboardActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DashboardTest extends AppTestBase {

    @Test
    public void startShowsTabsBannerLogoAndMenu() {
        DashboardActivity activity = startDashboard();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Local library", tabs.getTabAt(0).getText().toString());
        assertEquals("Online library", tabs.getTabAt(1).getText().toString());
        assertTrue(texts(activity.findViewById(R.id.palmknihy_banner)).contains("Get more books in the store"));
        assertNotNull(activity.getSupportActionBar());
        Menu menu = shadowMenu(activity);
        assertEquals("Enable e-ink mode", menu.findItem(R.id.eink).getTitle().toString());
    }

    private Menu shadowMenu(DashboardActivity activity) {
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
