/*
 * Declares the data operations on oaid_status_info rows: lookups by user id or by package name and
 * user id, a list of distinct user ids, single and batch insert and update, delete, and a query
 * that returns only the dialog limit.
 */
package com.heytap.openid.oaidcontrolled.database;

import java.util.List;

public interface OAIDStatusInfoDao {
    /**获取对应用户id下所有的oaid权限信息*/
    List<OAIDStatusInfo> getAllOAIDStatusInfoByUserId(int userId);

    List<Integer> getAllDistinctUserIds();

    /**获取对应包名和用户id下的oaid权限信息*/
    OAIDStatusInfo getOAIDStatusInfoByPkgAndUserId(String packageName,int userId);

    /**插入一条oaid记录*/
    void insert(OAIDStatusInfo oaidStatusInfo);
    /**插入多条*/
    void insertList(List<OAIDStatusInfo> list);

    /**更新一条*/
    void update(OAIDStatusInfo oaidStatusInfo);
    /**更新多条*/
    void updateList(List<OAIDStatusInfo> list);

    void delete(OAIDStatusInfo oaidStatusInfo);

    int getOAIDDialogLimitByPkgAndUserId(String packageName, int userId);
}
