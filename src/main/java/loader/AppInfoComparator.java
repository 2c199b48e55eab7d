/*
 * Orders apps by String.compareTo on their names, uppercase before lowercase; names must be
 * non-null.
 */
package loader;

import java.util.Comparator;

import data.AppInfo;

//按应用名排序
public class AppInfoComparator implements Comparator<AppInfo> {

    @Override
    public int compare(AppInfo a, AppInfo b) {
        return a.getAppName().compareTo(b.getAppName());
    }
}
