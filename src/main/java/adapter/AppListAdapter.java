/*
 * Turns each AppInfo into one list row showing its icon, its name and the names of the push
 * channels whose flag is 1, separated by spaces. Rows follow the order of the list the caller
 * passed in.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kevin.pushStatus.R;

import java.util.ArrayList;

import data.AppInfo;

//应用列表, 每行显示图标, 应用名与已接入的推送
public class AppListAdapter extends ArrayAdapter<AppInfo> {

    //按 channel: 0 oppo, 1 vivo, 2 xiaomi, 3 huawei
    private static final int[] CHANNEL_NAMES = {R.string.channel_oppo, R.string.channel_vivo,
            R.string.channel_xiaomi, R.string.channel_huawei};

    public AppListAdapter(Context context, ArrayList<AppInfo> appList) {
        super(context, R.layout.app_list_item, appList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one, and a new row is inflated only
        // otherwise. Every field is set below, so nothing from the row's earlier item survives.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_list_item, parent, false);
        AppInfo appInfo = getItem(position);

        StringBuilder channels = new StringBuilder();
        // The index order must match AppInfo.channelFlag. An app with the OPPO and Xiaomi flags
        // builds "OPPO Xiaomi ", and the trim drops the last space.
        for (int channel = 0; channel < CHANNEL_NAMES.length; channel++)
            if (appInfo.channelFlag(channel) == 1)
                channels.append(getContext().getString(CHANNEL_NAMES[channel])).append(' ');

        ((ImageView) convertView.findViewById(R.id.app_item_icon)).setImageDrawable(appInfo.getIcon());
        ((TextView) convertView.findViewById(R.id.app_item_name)).setText(appInfo.getAppName());
        ((TextView) convertView.findViewById(R.id.app_item_channels)).setText(channels.toString().trim());
        return convertView;
    }
}
