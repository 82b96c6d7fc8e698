/*
 * Callbacks for a version check and update: starting or cancelling a normal or forced update, no
 * newer version, check failure, no SD card, network error, or a WelvarenException.
 */
package com.welvaren.net;

public interface WelvarenVersionUpdateListener {
    public void onNormalUpdateLoading();

    public void onForceUpdateLoading();

    public void onCancelNormalUpdate();

    public void onCancelForceUpdate();

    public void onWelvarenException(WelvarenException e);

    public void onCheckVersionFailure();
    
    public void onNotNewVersion();
    
    public void onNotSDCard();
    
    public void onNetWorkError();
}
