/*
 * A plain mutable holder for plugin settings with package-level accessors, filled in through its
 * setters. Plugin.loadAssistant reads the assistant class name and the dev-log flag from it.
 */
package com.welvaren.net;

/**
 * 助手加载配置
 */
public class PluginConfig {

    private String sdkTag;
    private String pluginDir;
    private String jarPath;
    
    private String zipName;

    private String downloadUrl;

    /** 产品助手类名 **/
    private String pluginClassName;

    private String md5;

    private String gameName;

    /** 是否开启助手的开发日志 **/
    private boolean devLogEnabled = false;

    /**
     * Defaults to an empty string.
     */
    private String signature = "";

    protected String getPluginDir() {
        return pluginDir;
    }

    protected void setPluginDir(String pluginDir) {
        this.pluginDir = pluginDir;
    }

    protected String getJarPath() {
        return jarPath;
    }

    protected void setJarPath(String jarPath) {
        this.jarPath = jarPath;
    }

    protected String getDownloadUrl() {
        return downloadUrl;
    }

    protected void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    protected String getSdkTag() {
        return sdkTag;
    }

    protected void setSdkTag(String sdkTag) {
        this.sdkTag = sdkTag;
    }

    protected String getZipName() {
        return zipName;
    }

    protected void setZipName(String zipName) {
        this.zipName = zipName;
    }

    /**
     * Plugin.loadAssistant loads this class from the DexClassLoader. The class must have a public
     * static no-argument getInstance method, and that method is invoked by reflection.
     */
    protected String getPluginClassName() {
        return pluginClassName;
    }

    protected void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    protected String getMd5() {
        return md5;
    }

    protected void setMd5(String md5) {
        this.md5 = md5;
    }

    protected void setGameName(String name) {
        this.gameName = name;
    }

    protected void setDevLogEnabled(boolean enabled) {
        this.devLogEnabled = enabled;
    }

    /**
     * This is false until set. Plugin passes it to the assistant's openDevLog right after a
     * successful load.
     */
    protected boolean isDevLogEnabled() {
        return this.devLogEnabled;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Returns an empty string rather than null until setSignature is called; setSignature itself
     * accepts null.
     */
    protected String getSignature() {
        return this.signature;
    }
    
    
}
