/*
 * Renumbers App and Bookmark rows so their POSITION values become a gap-free sequence 0, 1, 2 and
 * so on, in the order the rows already have. Each method reads every row sorted by POSITION
 * through SugarRecord, then saves each row back with its new index.
 */
package com.ralrotro.vpn.Util;

import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.Model.Bookmark;
import com.orm.SugarRecord;

import java.util.List;

public class DbUtil {
    public static void reorderApp() {
//        更新数据库中的index
        List<App> appList = SugarRecord.listAll(App.class, "POSITION");
        // Each row is fetched again by id and saved, so stored positions 2, 5, 9 become 0, 1, 2
        // while keeping their relative order.
        for(int i=0;i<appList.size();i++){
            App app=App.findById(App.class, appList.get(i).getId());
            app.setPosition(i);
            app.save();
        }
    }

    public static void reorderBookmark() {
//        更新数据库中的index
        List<Bookmark> bookmarkList = SugarRecord.listAll(Bookmark.class, "POSITION");
        for(int i=0;i<bookmarkList.size();i++){
            Bookmark bookmark=Bookmark.findById(Bookmark.class, bookmarkList.get(i).getId());
            bookmark.setPosition(i);
            bookmark.save();
        }
    }
}
