/*
 * Room entity for one app, keyed by package name, with one 0/1 column per push channel and an icon
 * kept only in memory. channelFlag and setChannelFlag map channel numbers 0 to 3 onto the four
 * flag fields, so callers can loop over channels instead of naming each field.
 */
package data;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

//应用信息, 按包名存入数据库
@Entity
public class AppInfo {

    /**
     * Initialised so that the non-null key holds a value before setPackageName runs.
     */
    @PrimaryKey
    @NonNull
    private String packageName = "";

    private String appName;

    //各推送是否接入, 1 接入, 0 未接入
    public int oppoFlag;
    public int vivoFlag;
    public int xiaomiFlag;
    public int huaweiFlag;

    //图标不存入数据库, 每次加载时读取
    @Ignore
    private Drawable icon;

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(@NonNull String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    //channel: 0 oppo, 1 vivo, 2 xiaomi, 3 huawei
    public int channelFlag(int channel) {
        switch (channel) {
            case 0:
                return oppoFlag;
            case 1:
                return vivoFlag;
            case 2:
                return xiaomiFlag;
            case 3:
                return huaweiFlag;
        }
        // Any channel outside 0 to 3 reads as 0, meaning not connected.
        return 0;
    }

    /**
     * A channel outside 0 to 3 matches no case and changes nothing.
     */
    public void setChannelFlag(int channel, int flag) {
        switch (channel) {
            case 0:
                oppoFlag = flag;
                break;
            case 1:
                vivoFlag = flag;
                break;
            case 2:
                xiaomiFlag = flag;
                break;
            case 3:
                huaweiFlag = flag;
                break;
        }
    }
}
