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
     * True when version comes after current, compared part by part between the dots as numbers:
     * 1.10 comes after 1.9, and 2.0.1 after 2.0. A part's text after its digits, e.g. "-beta", is
     * not counted.
     */
    public static boolean isNewer(String version, String current) {
        String[] offered = version.split("\\."), installed = current.split("\\.");
        for (int i = 0; i < Math.max(offered.length, installed.length); i++) {
            int compare = Integer.compare(part(offered, i), part(installed, i));
            if (compare != 0) return compare > 0;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

}
