/*
 * Gives page scripts one postMessage(json) call that passes the raw string to
 * NativeSpeechBridge.handleMessage.
 */
package com.rennovan.alfares.english

import android.webkit.JavascriptInterface

class WebkitMessageHandlerShim(private val bridge: NativeSpeechBridge) {
    @JavascriptInterface
    fun postMessage(json: String) {
        bridge.handleMessage(json)
    }
}
