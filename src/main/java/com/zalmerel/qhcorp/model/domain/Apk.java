package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for app metadata. version is compared as text by ApkService. The SerializedName keys
 * fix the JSON names, so fields can be renamed freely.
 */
public class Apk {
    @SerializedName("name")
    public String name;
    @SerializedName("version")
    public String version;
    @SerializedName("date")
    public String date;
    @SerializedName("category")
    public String category;
    @SerializedName("size")
    public Long size;
    @SerializedName("file")
    public String file;
    @SerializedName("url")
    public String url;
    @SerializedName("features")
    public String features;


}
