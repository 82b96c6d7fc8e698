package com.welvaren.sdk;

/**
 * The game's listener, handed through Plugin.setSdkListener to the assistant plugin, which calls it.
 */
public interface SdkListener {
}
