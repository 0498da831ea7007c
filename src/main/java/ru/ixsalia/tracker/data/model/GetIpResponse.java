package ru.ixsalia.tracker.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for an IP and Port reply; both fields default to empty strings.
 */
public class GetIpResponse {
    @Expose
    @SerializedName("IP")
    public String IP = "";

    @Expose
    @SerializedName("Port")
    public String Port = "";
}
