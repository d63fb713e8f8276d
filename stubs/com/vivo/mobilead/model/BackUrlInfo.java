// Stand-in for the vivo ad SDK's back-link model (see README).
package com.vivo.mobilead.model;

public class BackUrlInfo {
    private final String backUrl;
    private final String buttonName;

    public BackUrlInfo(String backUrl, String buttonName) {
        this.backUrl = backUrl;
        this.buttonName = buttonName;
    }
}
