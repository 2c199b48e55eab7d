/*
 * Room access to the AppInfo table: read every row, insert rows, and delete a row matched by
 * package name.
 */
package data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppInfoDao {

    @Query("SELECT * FROM AppInfo")
    List<AppInfo> getAll();

    @Insert
    void insertAll(AppInfo... appInfos);

    @Delete
    void delete(AppInfo appInfo);
}
