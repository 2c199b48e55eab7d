/*
 * Room database holding one table of AppInfo rows at schema version 1, reached through appInfoDao.
 */
package com.kevin.pushStatus;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import data.AppInfo;
import data.AppInfoDao;

//保存已识别的应用, 下次加载时不再重新识别
@Database(entities = {AppInfo.class}, version = 1, exportSchema = false)
public abstract class ApplicationDatabase extends RoomDatabase {

    public abstract AppInfoDao appInfoDao();
}
