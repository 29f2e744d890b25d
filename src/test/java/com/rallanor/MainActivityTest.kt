/*
 * Drives MainActivity under Robolectric through its WebView's shadow: messages go straight into
 * the SmartBTNAndroid bridge object, the WebViewClient hooks are called by hand, and results are
 * read back from SharedPreferences or from the last JavaScript the activity evaluated. JUnit
 * builds a new instance for each test, so every test gets its own freshly set-up activity, WebView
 * and preferences handle. HTTP replies arrive from another thread, so answer() pumps the main
 * looper until the reply for a given reqId has been evaluated.
 */
package com.rallanor

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The cast fails unless the WebView is the first child of the content view.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val web = shadowOf(webView)
    private val prefs = activity.getSharedPreferences("smartbtn_native_session", Context.MODE_PRIVATE)

    /**
     * Calls the bridge on the test thread, with no JavaScript in between.
     */
    private fun post(message: String) =
        (web.getJavascriptInterface("SmartBTNAndroid") as MainActivity.SmartBTNBridge).postMessage(message)

    @Test
    fun startsOnTheDarkWebUi() {
        assertNotNull((activity.application as MainApplication).reactHost)
        assertEquals("file:///android_asset/ui/index.html", web.lastLoadedUrl)
        activity.assets.open("ui/index.html").use { assertTrue(it.reader().readText().contains("view-tickets")) }
        val dark = Color.parseColor("#111110")
        assertEquals(dark, activity.window.statusBarColor)
        assertEquals(dark, activity.window.navigationBarColor)
        assertEquals(dark, web.backgroundColor)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // Both settings are deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
    }

    /**
     * Only getUrl is answered and every other method returns null, which is enough only while the
     * client reads just the URL.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    @Test
    fun savesRestoresAndClearsTheSession() {
        // The raw JSON decodes to the token a'b\c, so the quote and backslash must be escaped when
        // the token is written into JavaScript.
        post("""{"type":"saveSession","payload":{"api_token":"a'b\\c","server":"https://s.test"}}""")
        assertEquals("a'b\\c", prefs.getString("api_token", null))
        // A page outside the app gets no injected script.
        web.webViewClient.onPageFinished(webView, "https://outside.test/")
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        val js = web.lastEvaluatedJavascript
        assertTrue(js.contains("window.webkit.messageHandlers.smartbtn = {"))
        // The token appears as 'a\'b\\c', and it is only restored into localStorage when none is
        // stored there yet.
        assertTrue(js.contains("""if ('a\'b\\c' && !localStorage.getItem('smartbtn_api_token'))"""))
        assertTrue(js.contains("localStorage.setItem('smartbtn_server', 'https://s.test')"))
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(webView, request(web.lastLoadedUrl)))
        // Outside URLs leave the WebView and are handed to another activity instead.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, request("https://outside.test/")))
        assertEquals("https://outside.test/", shadowOf(activity).nextStartedActivity.dataString)

        post("""{"type":"clearSession"}""")
        assertNull(prefs.getString("api_token", null))
        // Clearing the session drops the token but keeps the server.
        assertEquals("https://s.test", prefs.getString("server", null))

        post("""{"type":"saveSession","payload":{"api_token":"t"}}""")
        // A session saved without a server falls back to the default one.
        assertEquals("https://app-server.example", prefs.getString("server", null))
        // Malformed messages must not throw.
        post("not json")
    }

    private fun answer(reqId: String, request: String): JSONObject {
        post("""{"type":"httpRequest","payload":$request}""")
        // lastEvaluatedJavascript holds only the newest script, so each round checks for this
        // reqId; 1000 rounds of 10 ms give about ten seconds.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = web.lastEvaluatedJavascript.orEmpty()
            if (js.contains("\"reqId\":\"$reqId\"")) {
                // Keeps only the JSON argument of the __onNativeHttpResponse(...); call.
                return JSONObject(js.substringAfter("__onNativeHttpResponse(").removeSuffix(");"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $reqId")
    }

    @Test
    fun answersHttpRequestsFromABackgroundThread() {
        val hits = AtomicInteger()
        // Port 0 binds any free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val headers = exchange.requestHeaders
            // The echo shows the method, body, Content-Type and User-Agent that the server
            // received.
            val echo = "${exchange.requestMethod} ${exchange.requestBody.readBytes().decodeToString()} " +
                "${headers.getFirst("Content-Type")} ${headers.getFirst("User-Agent")}"
            val status = if (exchange.requestURI.path == "/missing") 404 else 200
            exchange.sendResponseHeaders(status, echo.length.toLong())
            exchange.responseBody.use { it.write(echo.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // This request has no reqId; the final hit count of 2 shows that it never reached the
            // server.
            post("""{"type":"httpRequest","payload":{"url":"$base/ok"}}""")
            val ok = answer("1", """{"reqId":"1","url":"$base/ok","method":"POST","body":"{\"a\":1}"}""")
            assertEquals(200, ok.getInt("status"))
            assertEquals("POST {\"a\":1} application/json SmartBTN-Android/9.1.0", ok.getString("body"))

            val missing = answer("2", """{"reqId":"2","url":"$base/missing"}""")
            assertEquals(404, missing.getInt("status"))
            // With no method or body given, the echo reads "GET" followed by an empty body, hence
            // two spaces.
            assertTrue(missing.getString("body").startsWith("GET  "))

            // Opening and closing a socket leaves a port with nothing listening.
            val closedPort = ServerSocket(0).use { it.localPort }
            val down = answer("3", """{"reqId":"3","url":"http://127.0.0.1:$closedPort/"}""")
            // A failed connection is reported as status 0 with an error field.
            assertEquals(0, down.getInt("status"))
            assertTrue(down.has("error"))
            assertEquals(2, hits.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun backClosesPagePanelsBeforeLeaving() {
        activity.onBackPressedDispatcher.onBackPressed()
        // Back runs a script that checks the page's 'mobile-detail-open' state, and the activity
        // acts on the script's result.
        assertTrue(web.lastEvaluatedJavascript.contains("'mobile-detail-open'"))
        // The result arrives JSON-encoded, so the string keeps its quotes.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"handled\"")
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"exit\"")
        assertTrue(activity.isFinishing)
    }
}
