package com.welvaren.net;

/**
 * 助手加载配置
 */
public class PluginConfig {

    private String sdkTag;
    private String appId;
    private String appKey;
    
    private String channel;

    private String loginUrl;

    /** 产品助手类名 **/
    private String pluginClassName;

    private String payUrl;

    private String gameName;

    /** 是否开启助手的开发日志 **/
    private boolean devLogEnabled = false;

    /**
     * Defaults to an empty string, while Plugin's own serverId starts as null.
     */
    private String serverId = "";

    protected String getAppId() {
        return appId;
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    protected String getAppKey() {
        return appKey;
    }

    protected void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    protected String getLoginUrl() {
        return loginUrl;
    }

    protected void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    protected String getSdkTag() {
        return sdkTag;
    }

    protected void setSdkTag(String sdkTag) {
        this.sdkTag = sdkTag;
    }

    protected String getChannel() {
        return channel;
    }

    protected void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Must name a class in the loaded dex that has a static no-arg getInstance, or
     * Plugin.loadAssistant fails and leaves the assistant null.
     */
    protected String getPluginClassName() {
        return pluginClassName;
    }

    protected void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    protected String getPayUrl() {
        return payUrl;
    }

    protected void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    protected void setGameName(String name) {
        this.gameName = name;
    }

    protected void setDevLogEnabled(boolean enabled) {
        this.devLogEnabled = enabled;
    }

    /**
     * Read by Plugin.loadAssistant and passed to the assistant's openDevLog once loading succeeds.
     */
    protected boolean isDevLogEnabled() {
        return this.devLogEnabled;
    }

    protected void setServerId(String serverId) {
        this.serverId = serverId;
    }

    protected String getServerId() {
        return this.serverId;
    }
    
    
}
