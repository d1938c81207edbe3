/*
 * Declares the history table operations that TrackHistoryDao_Impl carries out in SQL.
 */
package com.heytap.openid.oaidcontrolled.database;

import java.util.List;

public interface TrackHistoryDao {
    List<TrackHistory> getAllHistories();

    void insert(TrackHistory trackHistory);

    void insert(List<TrackHistory> list);

    void updateByRemoveDuplicates(TrackHistory trackHistory);

    TrackHistory getIDResult(String removeDuplicates);

    void deleteAll();
}
