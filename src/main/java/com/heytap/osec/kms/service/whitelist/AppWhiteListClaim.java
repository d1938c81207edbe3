/*
 * Shape of the whitelist claim JSON: a version and a list of items, with field names spelled as
 * the JSON keys so Gson can map them directly.
 */
package com.heytap.osec.kms.service.whitelist;

import java.util.List;

public class AppWhiteListClaim {

    private long version;
    private List<AppWhiteListItem> white_list;

    public long getVersion() {
        return version;
    }

    public List<AppWhiteListItem> getWhite_list() {
        return white_list;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setWhite_list(List<AppWhiteListItem> white_list) {
        this.white_list = white_list;
    }
}
