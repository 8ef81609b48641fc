/* Stand-in for the chat client SDK (not served; it needs a native library and its cloud): connection events. */
package com.hyphenate;

public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
