/*
 * Robolectric tests of the whole app. Each test installs fake packages through RunApp, launches
 * MainActivity and waits for its load thread. It then checks the rows, the progress texts, the
 * snackbar text or the stored database rows. Channel switches go through the toolbar menu. One
 * test calls AppLoader directly to cover every SDK prefix.
 */
package com.kevin.pushStatus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.text.SpannedString;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.AppInfo;
import loader.AppLoader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startOnOppo() {
        // Static: each test starts on OPPO as a new process does.
        MainActivity.selectedChannel = 0;
    }

    /**
     * Triggers a menu item by its id, as a tap on that toolbar entry would.
     */
    private static void pick(MainActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.my_toolbar_activity_main)).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void launchDetectsThirdPartyAppsAndListsOppoFirstByName() throws Exception {
        RunApp.install("com.a|Delta|false|com.heytap.msp.push.S|");
        RunApp.install("com.c|Beta|false|com.xiaomi.push.S|com.coloros.mcssdk.R");
        RunApp.install("com.z|Alpha|false|com.example.S|");
        // A label may come as styled text.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.z").applicationInfo.nonLocalizedLabel = new SpannedString("Alpha");
        RunApp.install("com.os|System|true|com.heytap.msp.push.S|");
        MainActivity activity = RunApp.launch();
        // Four apps are scanned, so progress moves in steps of 25. The expected rows show that the
        // system package com.os is neither scanned nor listed, while the app under test is, as
        // PushStatus.
        assertEquals(Arrays.asList("0 %", "25 %", "50 %", "75 %", "100 %"), RunApp.progress);
        // OPPO apps come first, ordered by name, then the rest by name. com.c counts as OPPO
        // through its coloros receiver alone.
        assertEquals(Arrays.asList("Beta OPPO Xiaomi", "Delta OPPO", "Alpha", "PushStatus"), RunApp.rows(activity));
        assertNotNull(((ImageView) activity.appListAdapter.getView(0, null, activity.appListView)
                .findViewById(R.id.app_item_icon)).getDrawable());
        assertEquals("2 应用已接入 oppo 推送", RunApp.snackbarText(activity));
    }

    @Test
    public void appLoaderFlagsEachVendorsSdk() {
        ArrayList<AppInfo> apps = new ArrayList<>();
        // Each SDK prefix appears once, as a service or a receiver. Package i combines vivo and
        // Huawei, j has no SDK, and missing is never installed.
        for (String line : ("a|||com.heytap.msp.push.S|;b||||com.coloros.mcssdk.R;c|||com.vivo.push.S|;"
                + "d||||com.xiaomi.mipush.sdk.R;e|||com.xiaomi.push.S|;f|||com.huawei.hms.support.api.push.S|;"
                + "g|||com.huawei.hms.push.S|;h||||com.huawei.android.pushagent.R;i|||com.vivo.push.S|com.huawei.hms.push.R;"
                + "j|||com.example.S|;missing").split(";")) {
            // Only lines with fields are installed. For missing, getPackageInfo therefore throws
            // and all four flags stay 0.
            if (line.contains("|"))
                RunApp.install(line);
            AppInfo app = new AppInfo();
            app.setPackageName(line.split("\\|")[0]);
            apps.add(app);
        }
        // The progress messages go to the main looper, which this test never idles, so only the
        // flags are checked.
        new AppLoader(RuntimeEnvironment.getApplication(), apps, new Handler(getMainLooper()));
        StringBuilder flags = new StringBuilder();
        for (AppInfo app : apps) {
            for (int channel = 0; channel < 4; channel++)
                flags.append(app.channelFlag(channel));
            flags.append(' ');
        }
        // Four digits per app in channel order oppo, vivo, xiaomi, huawei, for a to j and then
        // missing.
        assertEquals("1000 1000 0100 0010 0010 0001 0001 0001 0101 0000 0000 ", flags.toString());
    }

    @Test
    public void reloadKeepsStoredAppsStoresNewOnesAndDropsUninstalled() throws Exception {
        RunApp.install("com.a|A|false|com.heytap.msp.push.S|");
        RunApp.install("com.b|B|false|com.heytap.msp.push.S|");
        MainActivity activity = RunApp.launch();
        // A is stored with OPPO: it is not detected again, though it now declares no SDK.
        RunApp.install("com.a|A|false||");
        RunApp.install("com.c|C|false|com.vivo.push.S|");
        // Removing com.b checks that a stored app which is no longer installed drops out of both
        // the list and the table.
        shadowOf(activity.getPackageManager()).removePackage("com.b");
        pick(activity, R.id.tool_bar_item_oppo);
        RunApp.finishLoad(activity);
        assertEquals(Arrays.asList("A OPPO", "C vivo", "PushStatus"), RunApp.rows(activity));
        List<String> stored = new ArrayList<>();
        // The query runs on another thread because Room by default refuses database access on the
        // main thread.
        Thread query = new Thread(() -> activity.database.appInfoDao().getAll()
                .forEach(app -> stored.add(app.getPackageName() + app.channelFlag(0) + app.channelFlag(1))));
        query.start();
        query.join();
        // Each entry is the package name, then the OPPO flag, then the vivo flag. Sorting removes
        // any dependence on row order.
        stored.sort(null);
        assertEquals(Arrays.asList("com.a10", "com.c01", "com.kevin.pushStatus00"), stored);
    }

    @Test
    public void toolbarPickPutsChannelFirstAndWaitsForTheRunningLoad() throws Exception {
        RunApp.install("com.a|Zeta|false|com.xiaomi.push.S|");
        RunApp.install("com.b|Alpha|false|com.heytap.msp.push.S|");
        MainActivity activity = RunApp.launch();
        pick(activity, R.id.tool_bar_item_xiaomi);
        RunApp.finishLoad(activity);
        List<String> xiaomiFirst = Arrays.asList("Zeta Xiaomi", "Alpha OPPO", "PushStatus");
        assertEquals(xiaomiFirst, RunApp.rows(activity));
        assertEquals("1 应用已接入 xiaomi 推送", RunApp.snackbarText(activity));

        // While the main thread holds its queue, the vivo load can't post and stays alive.
        synchronized (getMainLooper().getQueue()) {
            // The vivo pick starts a load that blocks on the held queue. The huawei pick arrives
            // while that load runs, so it is refused with the wait message and the selection stays
            // at vivo, channel 1.
            pick(activity, R.id.tool_bar_item_vivo);
            pick(activity, R.id.tool_bar_item_huawei);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("请等待当前查询完成", RunApp.snackbarText(activity));
            assertEquals(1, MainActivity.selectedChannel);
            assertEquals(xiaomiFirst, RunApp.rows(activity));
        }
        // No app has vivo: the whole list is one part, by name.
        RunApp.finishLoad(activity);
        assertEquals(Arrays.asList("Alpha OPPO", "PushStatus", "Zeta Xiaomi"), RunApp.rows(activity));
        assertEquals("0 应用已接入 vivo 推送", RunApp.snackbarText(activity));
    }

    @Test
    public void tappingARowShowsASnackbar() throws Exception {
        MainActivity activity = RunApp.launch();
        // Clicks the first row, then idles the looper so the snackbar appears.
        shadowOf(activity.appListView).performItemClick(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("点击要加什么功能呢 ？", RunApp.snackbarText(activity));
    }
}
