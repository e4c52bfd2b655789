/*
 * Mutable Gson target holding dialog texts, a positive-button text and link, and a minimum version
 * code, filled from snake_case keys.
 */
package com.velnenor.sonymap.cloud.forcedupdate;

import com.google.gson.annotations.SerializedName;

public class ForcedUpdateResponse {

    @SerializedName("dialog_title")
    public String dialogTitle;

    @SerializedName("dialog_message")
    public String dialogMessage;

    @SerializedName("min_version_code")
    public long minVersionCode;

    @SerializedName("positive_text")
    public String positiveText;

    @SerializedName("positive_link")
    public String positiveLink;

}
