// Stand-in for the vivo ad SDK's privacy controller (see README): what the app lets the SDK use.
package com.vivo.mobilead.model;

public interface VCustomController {
    boolean isCanUseLocation();

    VLocation getLocation();

    boolean isCanUsePhoneState();

    String getImei();

    boolean isCanUseWifiState();

    boolean isCanUseWriteExternal();

    boolean isCanPersonalRecommend();
}
