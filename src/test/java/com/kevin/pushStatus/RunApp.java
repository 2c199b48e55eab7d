/*
 * Test helpers that fake the device. install turns a text line into a PackageInfo in Robolectric's
 * package manager. launch gives packages icons, drives MainActivity through its lifecycle while
 * recording the progress texts, and waits for the load. rows and snackbarText read back what the
 * screen shows. progress is static and shared between launches, so launch clears it each time.
 */
package com.kevin.pushStatus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The start, with Robolectric standing in for the phone: installs the apps of stubs/installed-apps.txt
// (or of -Dapps=FILE), launches MainActivity, lets the load finish, prints each row and the snackbar,
// and saves the window as target/screen.png. Run: mvn -q test -Dtest=RunApp
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    // One app: package|label|system app|services|receivers, class names comma-separated.
    public static void install(String line) {
        // The -1 limit keeps trailing empty fields. "com.a|A|false|S|" splits into five fields
        // with an empty receivers field; the default split would drop that field and field[4]
        // would throw.
        String[] field = line.split("\\|", -1);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = field[0];
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.nonLocalizedLabel = field[1];
        // parseBoolean is false for anything except "true" in any letter case, so an empty field
        // means a non-system app.
        packageInfo.applicationInfo.flags = Boolean.parseBoolean(field[2]) ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Splitting an empty field yields one empty name, which the filter drops. An app with no
        // components therefore gets an empty array, not null.
        packageInfo.services = Arrays.stream(field[3].split(",")).filter(name -> !name.isEmpty())
                .map(name -> { ServiceInfo service = new ServiceInfo(); service.name = name; return service; })
                .toArray(ServiceInfo[]::new);
        packageInfo.receivers = Arrays.stream(field[4].split(",")).filter(name -> !name.isEmpty())
                .map(name -> { ActivityInfo receiver = new ActivityInfo(); receiver.name = name; return receiver; })
                .toArray(ActivityInfo[]::new);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    // The progress text as it changes.
    public static final List<String> progress = new ArrayList<>();

    // The phone gives each app an icon: here a solid square, its colour from the package name.
    public static MainActivity launch() throws InterruptedException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // OR-ing in 0xff000000 sets full alpha, so every colour is opaque whatever the hash is.
        for (PackageInfo packageInfo : pm.getInstalledPackages(0))
            shadowOf(pm).setApplicationIcon(packageInfo.packageName,
                    new ColorDrawable(0xff000000 | packageInfo.packageName.hashCode()));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        progress.clear();
        // Attached right after create and before start, so every text change from start onward is
        // recorded.
        controller.get().progressText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        finishLoad(activity);
        return activity;
    }

    public static void finishLoad(MainActivity activity) throws InterruptedException {
        // Waits for the background load to end before the main looper is idled, so every message
        // it posted is already queued.
        activity.loadThread.join();
        // Lets the snackbar shown before leave and the new one show.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // Each row as shown: name, then the channels.
    public static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.appListAdapter.getCount(); i++) {
            // A null convertView makes getView inflate a fresh row for each item.
            View row = activity.appListAdapter.getView(i, null, activity.appListView);
            // The trim drops the joining space when an app has no channels, so "Alpha " becomes
            // "Alpha".
            rows.add((((TextView) row.findViewById(R.id.app_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.app_item_channels)).getText()).trim());
        }
        return rows;
    }

    public static String snackbarText(MainActivity activity) {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        // Lines starting with # are skipped. Every other line must carry all five install fields.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("apps", "stubs/installed-apps.txt"))))
            if (!line.startsWith("#"))
                install(line);
        MainActivity activity = launch();
        rows(activity).forEach(System.out::println);
        System.out.println("progress: " + progress + "\nsnackbar: " + snackbarText(activity));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
