/*
 * A single callback that signals success, with no data passed.
 */
package com.welvaren.net;

public interface WelvarenPluginListener {
    public void onSuccess();
}
