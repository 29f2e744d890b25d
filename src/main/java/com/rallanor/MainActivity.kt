/*
 * Hosts the bundled web UI in a full-screen WebView and acts as its native backend. The page talks
 * to native code by sending JSON messages through a bridge object. Those messages can save or
 * clear a session in SharedPreferences, or ask for an HTTP request. Requests run on a thread pool,
 * and the reply is pushed back into the page with evaluateJavascript on the UI thread. Each time
 * an asset page starts or finishes loading, the stored session is written into the page's
 * localStorage and a message-handler shim is installed. Back presses first ask the page to close
 * an open panel.
 */
package com.rallanor

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Native Android shell: a WebView container for the web UI loaded from
 * `file:///android_asset/ui/index.html`. The native side is responsible for:
 *   1. Bridged session storage (api_token / server) via SharedPreferences.
 *   2. Performing HTTP requests on a background executor.
 *   3. Holding native chrome (status bar colors) and back-button behavior.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * A cached pool gives each httpRequest its own thread, so requests run in parallel and replies
     * can arrive in any order; the page matches them by reqId.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * This preferences file is shared by injectBridgeAndSession and the bridge's saveSession and
     * clearSession handlers, so renaming it drops every stored session.
     */
    private val prefsName = "smartbtn_native_session"
    /**
     * This prefix separates bundled asset pages from outside URLs, both for session injection and
     * for link routing.
     */
    private val assetRoot = "file:///android_asset/"

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Native chrome: match the WebView's dark background.
        window.statusBarColor = Color.parseColor("#111110")
        window.navigationBarColor = Color.parseColor("#111110")

        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#111110"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
                mediaPlaybackRequiresUserGesture = false
            }
            // The bridge is exposed as window.SmartBTNAndroid, and the injected shim forwards
            // window.webkit.messageHandlers.smartbtn.postMessage calls to it.
            addJavascriptInterface(SmartBTNBridge(), "SmartBTNAndroid")

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Injection runs on both start and finish, and the script checks before
                    // setting anything, so running it twice leaves one shim and never overwrites a
                    // token the page already holds.
                    if (url?.startsWith(assetRoot) == true) injectBridgeAndSession()
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (url?.startsWith(assetRoot) == true) injectBridgeAndSession()
                }
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Keep the local UI inside the WebView; outside pages open in the browser, away from the bridge.
                    val url = request?.url ?: return false
                    // Returning false lets the WebView load asset URLs itself.
                    if (url.toString().startsWith(assetRoot)) return false
                    // If no app can open the URL, the exception is ignored; returning true still
                    // cancels the navigation inside the WebView.
                    try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: ActivityNotFoundException) {}
                    return true
                }
            }
        }
        setContentView(webView)
        webView.loadUrl("file:///android_asset/ui/index.html")

        // Back navigation: close mobile sidebars / detail panels first,
        // otherwise fall through to the default back behavior.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The script closes the first open panel it finds, checking the nav, then the
                // dialogs detail, then the tickets detail, and returns 'handled'; if none is open
                // it returns 'exit'.
                val js = "(function(){" +
                    "if(document.body.classList.contains('mobile-nav-open')){document.body.classList.remove('mobile-nav-open');return 'handled';}" +
                    "var vd=document.getElementById('view-dialogs');if(vd&&vd.classList.contains('mobile-detail-open')){vd.classList.remove('mobile-detail-open');return 'handled';}" +
                    "var vt=document.getElementById('view-tickets');if(vt&&vt.classList.contains('mobile-detail-open')){vt.classList.remove('mobile-detail-open');return 'handled';}return 'exit';" +
                "})()"
                webView.evaluateJavascript(js) { result ->
                    if (result != null && result.contains("handled")) return@evaluateJavascript
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the default behavior instead of calling this handler again; the
                    // callback is re-enabled afterwards for later presses.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * Installs a `window.webkit.messageHandlers.smartbtn` shim forwarding to
     * `SmartBTNAndroid`, and pushes the stored API token + server into the
     * WebView's localStorage if no token is stored there yet.
     */
    private fun injectBridgeAndSession() {
        // With no saved session, the token is empty and the server falls back to the default shown
        // below, which the saveSession handler also uses.
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val apiToken = prefs.getString("api_token", "") ?: ""
        val server = prefs.getString("server", "https://app-server.example") ?: "https://app-server.example"
        // Backslashes are escaped before quotes so the value fits inside a single-quoted JS
        // literal; for example, a'b becomes a\'b. Escaping quotes first would double the backslash
        // that quote escaping inserts.
        val safeToken = apiToken.replace("\\", "\\\\").replace("'", "\\'")
        val safeServer = server.replace("\\", "\\\\").replace("'", "\\'")
        val js = """
          (function() {
            if (!window.webkit) window.webkit = {};
            if (!window.webkit.messageHandlers) window.webkit.messageHandlers = {};
            if (!window.webkit.messageHandlers.smartbtn) {
              window.webkit.messageHandlers.smartbtn = {
                postMessage: function(msg) {
                  try {
                    if (window.SmartBTNAndroid && window.SmartBTNAndroid.postMessage) {
                      window.SmartBTNAndroid.postMessage(JSON.stringify(msg || {}));
                    }
                  } catch (e) {}
                }
              };
            }
            try {
              if ('$safeToken' && !localStorage.getItem('smartbtn_api_token')) {
                localStorage.setItem('smartbtn_api_token', '$safeToken');
                localStorage.setItem('smartbtn_server', '$safeServer');
              }
            } catch (e) {}
          })();
        """.trimIndent()
        // No callback is passed, so the script's result is discarded.
        webView.evaluateJavascript(js, null)
    }

    /** Background HTTP fetch; the result is delivered to `window.__onNativeHttpResponse`. */
    private fun performHttpRequest(
        reqId: String,
        urlStr: String,
        method: String,
        bodyStr: String
    ) {
        // If the request fails before any response arrives, status stays 0 and the page receives
        // an error field instead.
        var statusCode = 0
        var responseBody = ""
        var errorMsg: String? = null
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlStr)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20_000
                readTimeout = 20_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "SmartBTN-Android/9.1.0")
            }
            // The body is written only for non-GET requests that have content, because enabling
            // output on a GET makes HttpURLConnection send it as a POST.
            if (bodyStr.isNotEmpty() && method != "GET") {
                conn.doOutput = true
                conn.outputStream.use { out -> out.write(bodyStr.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and blocks this pool thread until a reply
            // arrives or the timeout expires.
            statusCode = conn.responseCode
            // For status 200–399 the normal stream is read. Otherwise the error stream is read,
            // falling back to inputStream when it is null; that fallback throws for error codes,
            // which leads to the catch block with the status code kept.
            val stream = if (statusCode in 200..399) conn.inputStream else conn.errorStream ?: conn.inputStream
            if (stream != null) {
                responseBody = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use {
                    it.readText()
                }
            }
        } catch (e: Exception) {
            // Any failure becomes the error field, while status and body keep whatever was read
            // before the failure.
            errorMsg = e.message ?: "Network error"
        } finally {
            conn?.disconnect()
        }
        // JSONObject.toString produces a valid JS object literal, so the payload is pasted
        // directly into the call, for example {"reqId":"7","status":200,"body":"..."}.
        val payload = JSONObject().apply {
            put("reqId", reqId)
            put("status", statusCode)
            put("body", responseBody)
            if (errorMsg != null) put("error", errorMsg)
        }.toString()
        // WebView methods must be called on the UI thread, and this method runs on a pool thread.
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__onNativeHttpResponse && window.__onNativeHttpResponse($payload);",
                null
            )
        }
    }

    /** JS → native bridge. The web UI calls these via `SmartBTNAndroid`. */
    inner class SmartBTNBridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, not the UI thread, which
         * is why HTTP work is handed to the executor.
         */
        @JavascriptInterface
        fun postMessage(rawJson: String) {
            try {
                val obj = JSONObject(rawJson)
                val type = obj.optString("type", "")
                // A missing payload becomes an empty object, so every field below falls back to
                // its default.
                val payload = obj.optJSONObject("payload") ?: JSONObject()
                when (type) {
                    "saveSession" -> {
                        val apiToken = payload.optString("api_token", "")
                        val server = payload.optString("server", "https://app-server.example")
                        getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            .edit()
                            .putString("api_token", apiToken)
                            .putString("server", server)
                            .apply()
                    }
                    "clearSession" -> {
                        // Only the token is removed, so the server stays saved; with an empty
                        // token, the next injection skips writing to localStorage.
                        getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            .edit()
                            .remove("api_token")
                            .apply()
                    }
                    "httpRequest" -> {
                        val reqId = payload.optString("reqId", "")
                        val url = payload.optString("url", "")
                        val method = payload.optString("method", "GET")
                        val body = payload.optString("body", "")
                        // Requests without a reqId or url are dropped silently, since no reply
                        // could be matched to them.
                        if (reqId.isNotEmpty() && url.isNotEmpty()) {
                            executor.execute { performHttpRequest(reqId, url, method, body) }
                        }
                    }
                }
            } catch (_: Exception) {
                // Malformed bridge messages are ignored.
            }
        }
    }
}
