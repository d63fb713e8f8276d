// Stand-in for the vivo account SDK's exit callback (see README).
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitCancel();

    void onExitConfirm();
}
