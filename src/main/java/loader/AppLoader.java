/*
 * Checks each listed package's services and receivers through the PackageManager, and sets the
 * channel flag whose SDK prefix a component name starts with. All work runs in the constructor on
 * the calling thread and changes the given AppInfo objects in place. After each app it posts a
 * progress message, with what 0, to the handler.
 */
package loader;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import data.AppInfo;

//识别每个应用接入的推送, 并向 handler 报告进度
public class AppLoader {

    //各推送 SDK 声明的组件所在的包, 按 channel: 0 oppo, 1 vivo, 2 xiaomi, 3 huawei
    public static final String[][] CHANNEL_PACKAGES = {
            {"com.heytap.msp.push.", "com.coloros.mcssdk."},
            {"com.vivo.push."},
            {"com.xiaomi.mipush.sdk.", "com.xiaomi.push."},
            {"com.huawei.hms.support.api.push.", "com.huawei.hms.push.", "com.huawei.android.pushagent."}
    };

    public AppLoader(Context context, ArrayList<AppInfo> appList, Handler handler) {
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < appList.size(); i++) {
            AppInfo appInfo = appList.get(i);
            // A package that is no longer installed throws NameNotFoundException. Its flags stay
            // as they were, and its progress step is still counted.
            try {
                PackageInfo packageInfo = pm.getPackageInfo(appInfo.getPackageName(),
                        PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
                for (ComponentInfo[] components : new ComponentInfo[][]{packageInfo.services, packageInfo.receivers})
                    if (components != null)
                        for (ComponentInfo component : components)
                            for (int channel = 0; channel < CHANNEL_PACKAGES.length; channel++)
                                for (String prefix : CHANNEL_PACKAGES[channel])
                                    if (component.name.startsWith(prefix))
                                        appInfo.setChannelFlag(channel, 1);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // arg1 0 and 1 mean hide and show to ProgressHandler, and LoadThread sends 100 itself.
            int progress = (i + 1) * 100 / appList.size();
            // With 4 apps this gives 25, 50, 75 and 100, and 100 is not sent. Values of 0 or 1 are
            // skipped too, such as the first app's 1 when there are 100 apps. An empty list never
            // divides, because the loop body never runs.
            if (progress > 1 && progress < 100) {
                Message message = Message.obtain();
                message.what = 0;
                message.arg1 = progress;
                handler.sendMessage(message);
            }
        }
    }
}
