/*
 * Gson model for an activation reply, where each field is read from the JSON key in its annotation
 * (Message comes from err_txt, Result from result).
 */
package ru.ixsalia.tracker.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActivateResponse {
    @Expose
    @SerializedName("result")
    public String Result;
    @Expose
    @SerializedName("err_txt")
    public String Message;
    @Expose
    @SerializedName("KEY3")
    public String KEY3;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("IP1")
    public String IP1;
    @Expose
    @SerializedName("Port1")
    public String Port1;

    /**
     * Every field starts as an empty string, so a key missing from the reply reads as "" rather
     * than null.
     */
    public ActivateResponse() {
        this.Result = "";
        this.Message = "";
        this.KEY3 = "";
        this.name = "";
        this.IP1 = "";
        this.Port1 = "";
    }
}
