/*
 * Lists the device's non-system apps and shows which of them have the push channel chosen in the
 * toolbar, with those apps placed first. onCreate builds the Room database and the views, then
 * starts a LoadThread. The thread reads the installed packages, syncs them with the stored AppInfo
 * rows, loads icons and orders the list. It makes every view change through progressHandler, which
 * runs on the main looper. The toolbar listener sets the static selectedChannel and starts a new
 * LoadThread only once the previous one has ended. Messages to the handler use what to pick a view
 * and arg1 to pick an action or a percentage.
 */
package com.kevin.pushStatus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.room.Room;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import adapter.AppListAdapter;
import data.AppInfo;
import data.AppInfoDao;
import loader.AppInfoComparator;
import loader.AppLoader;

//主界面
@SuppressLint("HandlerLeak")
public class MainActivity  extends AppCompatActivity {

    public ListView appListView;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Set on the main thread just before the list fades in, from the platform's short animation
     * time.
     */
    public int animationDuration;

    /**
     * Replaced by a newly sorted list at the end of each load, and the adapter is rebuilt around
     * it rather than updated in place.
     */
    public ArrayList<AppInfo> appList;
    public AppListAdapter appListAdapter;
    public ApplicationDatabase database;

    //0 oppo, 1 vivo, 2 xiaomi, 3 huawei
    public static int selectedChannel;

    /**
     * Kept so startLoad can refuse a new load while this thread is still alive.
     */
    public LoadThread loadThread;

    /**
     * Holds the activity itself, so the load thread and the adapter use an activity context.
     */
    public Context appContext;

    //Handler用于与view thread通信以更新ui
    public Handler progressHandler = new ProgressHandler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = this;

        // The database is only built here. Its queries run later on LoadThread, because Room by
        // default rejects queries on the main thread.
        database = Room.databaseBuilder(appContext, ApplicationDatabase.class, "ApplicationDatabaseName").build();

        appListView = findViewById(R.id.app_list_view);
        progressBar = findViewById(R.id.main_activity_progressBar);
        Toolbar toolbar = findViewById(R.id.my_toolbar_activity_main);
        setSupportActionBar(toolbar);

        progressText = findViewById(R.id.main_activity_progress_textview);

        appListView.setOnItemClickListener(new ListItemClickListener());

        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());

        Log.d("message", "thread start");
        // The first load starts as soon as the views exist. selectedChannel is static, so it is 0
        // on a fresh process but keeps the last choice if the activity is recreated in the same
        // process.
        loadThread = new LoadThread();
        loadThread.start();
    }

    //显示菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tool_bar_item, menu);
        return true;
    }

    public class LoadThread extends Thread {
        @Override
        public void run() {

            // The views are reset through the handler because only the main thread may touch them.
            // This also hides a list left from a previous load.
            progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    appListView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressText.setText("0 %");
                }
            });

            // Counts the apps already moved to the front because they have the selected channel.
            // The same number later marks the boundary between the two parts that are sorted
            // separately.
            int targetAppCount = 0;

            Context context = MainActivity.this.appContext;
            Handler handler = MainActivity.this.progressHandler;
            ApplicationDatabase database = MainActivity.this.database;

            PackageManager pm = context.getPackageManager();

            // 获取全部应用程序
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            ArrayList<AppInfo> targetAppList = new ArrayList<>();
            final ArrayList<AppInfo> appList = new ArrayList<>();

            //获取第三方应用
            for(PackageInfo packageInfo : packages){
                // A clear FLAG_SYSTEM bit keeps only apps that are not part of the system image.
                if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                    Log.d("package name", packageInfo.packageName);
                    AppInfo appInfo = new AppInfo();
                    appInfo.setAppName(packageInfo.applicationInfo.loadLabel(pm).toString());
                    appInfo.setPackageName(packageInfo.packageName);
                    targetAppList.add(appInfo);
                }
            }

            //获取之前接入应用并比对差异
            for(AppInfo info : targetAppList)
                System.out.println("app: " + info.getAppName());

            AppInfoDao appInfoDao = database.appInfoDao();
            ArrayList<AppInfo> appListFromDatabase = (ArrayList<AppInfo>) appInfoDao.getAll();

            // Keyed by package name, so a stored row is matched to a freshly listed entry by
            // package and not by object.
            HashMap<String, AppInfo> packageNameMap = new HashMap<>();

            for(AppInfo element : targetAppList )
                packageNameMap.put(element.getPackageName(), element);

            // Stored apps that are still installed are taken out of targetAppList, so only new
            // packages go on to AppLoader and insertAll. Stored apps whose package is no longer
            // installed are deleted from the database and from the list shown.
            for(int i = 0; i < appListFromDatabase.size(); i++){
                AppInfo element = appListFromDatabase.get(i);
                AppInfo mapElement = packageNameMap.get(element.getPackageName()) ;
                if(mapElement != null)
                    targetAppList.remove(mapElement);
                else {
                    appInfoDao.delete(element);
                    // remove(i--) steps the index back so the element that shifts into slot i is
                    // not skipped. For example, with rows [a, b, c] where a is uninstalled, a is
                    // removed at i=0, i drops to -1 and then returns to 0, so b is checked next.
                    appListFromDatabase.remove(i--);
                }
            }

            // Only the new packages are passed to AppLoader, together with the main-thread
            // handler. The constructed object is not kept.
            new AppLoader(context, targetAppList, handler);

            for(AppInfo info : targetAppList)
                System.out.println(info);

            // Only new packages are inserted. The rows kept from the database are appended
            // afterwards, so they are shown without being written again.
            appInfoDao.insertAll(targetAppList.toArray(new AppInfo[targetAppList.size()]));

            targetAppList.addAll(appListFromDatabase);

            //已接入所选推送的应用移到列表前部
            for(int i = 0; i < targetAppList.size(); i++){
                AppInfo appInfo = targetAppList.get(i);

                //loading icon
                Drawable appIcon = null;
                try {
                    // If the package cannot be found, the icon stays null and a Toast is posted to
                    // the main thread, since the Toast is shown from there.
                    appIcon = pm.getApplicationIcon(appInfo.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "can not find app icon", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                appInfo.setIcon(appIcon);

                if(appInfo.channelFlag(MainActivity.selectedChannel) == 1){

                    // Swaps the matching app into slot targetAppCount, a partition in a single
                    // pass. For example, with flags [A:0, B:1, C:1], i=1 gives [B, A, C] and count
                    // 1, then i=2 gives [B, C, A] and count 2.
                    targetAppList.set(i, targetAppList.get(targetAppCount));
                    targetAppList.set(targetAppCount, appInfo);
                    targetAppCount++;
                }
            }

            Message finishMessage = Message.obtain();
            finishMessage.what = 0;
            // what 0 with arg1 100 falls into the handler's default branch, which sets the bar to
            // 100 and the text to "100 %". The arg1 values 0 and 1 mean hide and show, so only
            // other values are read as progress.
            finishMessage.arg1 = 100;
            handler.sendMessage(finishMessage);

            // Each part is sorted on its own so apps with the selected channel stay ahead of
            // the others. When all or none of the apps match, one part is empty.
            List<AppInfo> list1 = targetAppList.subList(0, targetAppCount);
            List<AppInfo> list2 = targetAppList.subList(targetAppCount, targetAppList.size());
            Collections.sort(list1, new AppInfoComparator());
            Collections.sort(list2, new AppInfoComparator());
            // Appending through the sublist view inserts list2's elements right after the first
            // part in the backing list. list1 then holds both parts in order, and that sequence is
            // what appList receives.
            list1.addAll(list2);
            appList.addAll(list1);

            MainActivity.this.appList = appList;

            // The list and adapter are assigned on this thread. The adapter is attached to the
            // ListView only inside the posted Runnable, on the main thread.
            MainActivity.this.appListAdapter = new AppListAdapter(MainActivity.this.appContext, MainActivity.this.appList);

            MainActivity.this.progressHandler.post(new Runnable() {
                @Override
                public void run() {
                    appListView.setAdapter(appListAdapter);
                    animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    appListView.setAlpha(0f);
                    appListView.setVisibility(View.VISIBLE);
                    appListView.animate().alpha(1f).setDuration(animationDuration)
                            .setListener(null);
                    // Each fading view is set GONE when its animation ends and its alpha is reset
                    // to 1, so the next load's reset makes it visible again at full opacity.
                    progressBar.animate().alpha(0f).setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    progressBar.setVisibility(View.GONE);
                                    progressBar.setAlpha(1f);
                                }
                            });
                    progressText.animate().alpha(0f).setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    progressText.setVisibility(View.GONE);
                                    progressText.setAlpha(1f);
                                }
                            });

                    // Matching apps were moved to the front, so counting up to the first non-match
                    // gives the number of matching apps. For example, flags 1, 1, 0, 1 would give
                    // 2, but the ordering keeps all the 1s ahead.
                    int count = 0;
                    for(AppInfo info : MainActivity.this.appList){
                        if(info.channelFlag(MainActivity.selectedChannel) == 1)
                            count++;
                        else
                            break;
                    }
                    // A channel number outside 0 to 3 leaves the name empty, and the message still
                    // shows the count.
                    String channelName = "";
                    switch (MainActivity.selectedChannel)
                    {
                        case 2:
                            channelName = " xiaomi ";
                            break;

                        case 1:
                            channelName = " vivo ";
                            break;

                        case 3:
                            channelName = " huawei ";
                            break;

                        case 0:
                            channelName = " oppo ";
                            break;
                    }
                    Snackbar snackbar = Snackbar.make(MainActivity.this.findViewById(R.id.main_activity_linearLayout),
                            count + " 应用已接入" + channelName + "推送", Snackbar.LENGTH_SHORT);
                    snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE);
                    snackbar.show();
                }
            });
        }
    }

       public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener{

            public final void startLoad(int channel) {
                // The isAlive check keeps two loads from running at once. The channel changes only
                // when a new load actually starts, so a refused click leaves the current selection
                // unchanged.
                if (loadThread.isAlive()) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_activity_relative_layout),
                            "请等待当前查询完成", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    MainActivity.selectedChannel = channel;
                    loadThread = new LoadThread();
                    loadThread.start();
                }
            }
           @Override
           public boolean onMenuItemClick(MenuItem item){
               // Each menu id maps to the channel number that channelFlag and the Snackbar text
               // use, and any other item only shows a notice. Returning true marks every click as
               // handled.
               switch (item.getItemId())
               {
                   case R.id.tool_bar_item_xiaomi:
                       startLoad(2);
                       break;

                   case R.id.tool_bar_item_vivo:
                       startLoad(1);
                       break;

                   case R.id.tool_bar_item_huawei:
                       startLoad(3);
                       break;

                   case R.id.tool_bar_item_oppo:
                       startLoad(0);
                       break;

                   default:
                       Snackbar.make(MainActivity.this.findViewById(R.id.main_activity_relative_layout),
                               "其余功能敬请期待", Snackbar.LENGTH_SHORT).show();
                       break;
               }

               return true;
           }
        }

        public class ProgressHandler extends Handler{

            public ProgressHandler(Looper looper){
                super(looper);
            }

            //what: 0 进度条, 1 应用列表; arg1: 0 隐藏, 1 显示, 其余为进度
            @Override
            public void handleMessage(Message msg) {
                // The bar is looked up by id on each message. The what-0 target and the progress
                // branch both use it.
                ProgressBar progressBar = MainActivity.this.findViewById(R.id.main_activity_progressBar);

                View targetView = null;
                switch (msg.what)
                {
                    case 0:
                        targetView = progressBar;
                        break;

                    case 1:
                        targetView = MainActivity.this.appListView;
                        break;
                }
                // Any arg1 other than 0 or 1 is treated as a percentage and always updates the bar
                // and progressText, whichever view what selected.
                switch (msg.arg1)
                {
                    case 0:
                        targetView.setVisibility(View.INVISIBLE);
                        break;

                    case 1:
                        targetView.setVisibility(View.VISIBLE);
                        break;

                    default:
                        progressBar.setProgress(msg.arg1);
                        MainActivity.this.progressText.setText(msg.arg1 + " %");
                }
            }
        }

        public class ListItemClickListener implements AdapterView.OnItemClickListener  {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click only shows a placeholder Snackbar, and position and id are not used.
                Snackbar.make(MainActivity.this.findViewById(R.id.main_activity_relative_layout),
                        "点击要加什么功能呢 ？", Snackbar.LENGTH_SHORT).show();
            }
        }

    @Override
    public void onResume()
    {
        // Adds nothing to the default behaviour. Loading happens only in onCreate and from the
        // toolbar, not on resume.
        super.onResume();
    }
}
