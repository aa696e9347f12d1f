/*
 * A ConfigStore with no state, like the interface, which declares no members.
 */
package com.tordenix.rum.android.sdk.jsbridgeimpl;

import com.tordenix.rum.android.sdk.jsbridge.ConfigStore;

public class InMemoryConfigStore implements ConfigStore {
}
