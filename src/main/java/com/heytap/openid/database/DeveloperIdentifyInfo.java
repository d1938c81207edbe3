/*
 * Room entity mapped to the dev_info table, keyed by DUID in the schema, pairing a licence code
 * with a user id; toJsonString renders the three fields as a JSON object by hand.
 */
package com.heytap.openid.database;

import androidx.room.Entity;

@Entity(tableName = "dev_info")
public class DeveloperIdentifyInfo {
    /**
     * Defaults to an empty string because the dev_info licenceCode column is NOT NULL, so an unset
     * value still inserts.
     */
    private String licenceCode = "";
    private int userId;
    private String DUID;

    public String getDUID() {
        return DUID;
    }

    public void setDUID(String DUID) {
        this.DUID = DUID;
    }

    public String getLicenceCode() {
        return licenceCode;
    }

    public void setLicenceCode(String licenceCode) {
        this.licenceCode = licenceCode;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * 手动拼接 JSON
     *
     * @return json String
     */
    public String toJsonString() {
        // Fields are appended as they are, e.g. DUID "a", licenceCode "b", userId 0 gives
        // {"DUID":"a","licenceCode":"b","userId":0}; a null DUID becomes the text null inside
        // quotes.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"DUID\":\"").append(DUID).append("\",");
        builder.append("\"licenceCode\":\"").append(licenceCode).append("\",");
        builder.append("\"userId\":").append(userId);
        builder.append("}");
        return builder.toString();
    }
}
