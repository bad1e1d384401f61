/*
 * Network kinds and the string each reports; CELLULAR reports "mobile".
 */
package com.igaworks.adbrix.internal.network;

public enum  NetworkType {

    WIFI("wifi"), CELLULAR("mobile"), UNKNOWN("unknown")
    ;

    private String value;
    NetworkType(String value) { this.value = value; }
    public String getValue() {
        return value;
    }
}
