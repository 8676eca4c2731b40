package com.zalmerel.qhcorp.model.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for app metadata. version is compared with isNewer. The SerializedName keys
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

    /**
     * True when version comes after current, compared part by part between the dots, a longer
     * number being the greater one: 1.10 comes after 1.9, and 2.0.1 after 2.0.
     */
    public static boolean isNewer(String version, String current) {
        String[] offered = version.split("\\."), installed = current.split("\\.");
        for (int i = 0; i < Math.min(offered.length, installed.length); i++) {
            if (offered[i].length() != installed[i].length()) return offered[i].length() > installed[i].length();
            if (!offered[i].equals(installed[i])) return offered[i].compareTo(installed[i]) > 0;
        }
        return offered.length > installed.length;
    }

}
