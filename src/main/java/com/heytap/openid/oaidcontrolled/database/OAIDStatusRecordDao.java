/*
 * Declares reading, batch inserting and deleting oaid_status_record rows. Single deletes match by
 * package name alone.
 */
package com.heytap.openid.oaidcontrolled.database;

import java.util.List;

public interface OAIDStatusRecordDao {
    List<OAIDStatusRecord> getAllOaidStatusRecord();

    OAIDStatusRecord getOAIDStatusRecordByPkg(String pkgName);

    void insertList(List<OAIDStatusRecord> list);

    void delete(OAIDStatusRecord oaidStatusRecord);

    void deleteAll();
}
