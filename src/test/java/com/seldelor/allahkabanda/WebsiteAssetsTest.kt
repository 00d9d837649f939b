/*
 * Calls WebsiteAssets.serve on made-up URLs and checks the responses the WebView would get. It
 * covers page routes, MIME types, the security header, gzip files, refused paths and byte ranges.
 * It also checks that requests meant for the network come back null.
 */
package com.seldelor.allahkabanda

import android.net.Uri
import android.webkit.WebResourceResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebsiteAssetsTest {
  private val site = WebsiteAssets(RuntimeEnvironment.getApplication().assets)
  /**
   * The helper asserts a response exists, so it only suits paths the package handles.
   */
  private fun get(path: String, range: String? = null) = site.serve(Uri.parse(WebsiteAssets.ORIGIN + path), range)!!
  private fun text(response: WebResourceResponse) = response.data.readBytes().decodeToString()

  @Test fun servesTheInstalledPage() {
    val page = get("/")
    assertEquals(200, page.statusCode)
    assertEquals("OK", page.reasonPhrase)
    assertEquals("text/html", page.mimeType)
    // The installed index loads its script from its own origin, which the script-src 'self' policy
    // permits.
    assertTrue(text(page).contains("<script src=\"app.js\">"))
    assertTrue(page.responseHeaders["Content-Security-Policy"]!!.contains("script-src 'self'"))
  }

  @Test fun routesAndFiles() {
    val index = text(get("/"))
    // Routes with or without a trailing slash get the same index page and still carry the policy
    // header.
    for (route in listOf("/about", "/about/")) {
      val page = get(route)
      assertEquals(index, text(page))
      assertTrue(page.responseHeaders.containsKey("Content-Security-Policy"))
    }
    val script = get("/app.js")
    assertEquals("text/javascript", script.mimeType)
    assertTrue(text(script).contains("Native.places()"))
  }

  @Test fun gzipFiles() {
    // Asking for data.json gets the decoded JSON, while asking for the .gz name returns raw bytes
    // starting with 0x1f, the gzip magic byte.
    assertEquals("{\"ok\":true}", text(get("/test/data.json")))
    val raw = get("/test/data.json.gz")
    assertEquals("application/octet-stream", raw.mimeType)
    assertEquals(0x1f, raw.data.read())
  }

  @Test fun refusals() {
    // Dot segments, an encoded backslash, an encoded control character, and the account and manage
    // API paths are all refused with 403.
    for (path in listOf("/a/../index.html", "/./index.html", "/a%5Cindex.html", "/a%01", "/api/account", "/api/content?manage=1")) {
      assertEquals(path, 403, get(path).statusCode)
    }
    assertEquals(404, get("/missing.css").statusCode)
    // A service worker script is refused with an explanatory body, so the page cannot install one.
    val worker = get("/sw.js")
    assertEquals(404, worker.statusCode)
    assertEquals("The installed package owns offline content", text(worker))
  }

  @Test fun publicReadsGoToTheNetwork() {
    // Null means not intercepted: the WebView fetches public API reads and foreign hosts itself.
    assertNull(site.serve(Uri.parse(WebsiteAssets.ORIGIN + "/api/daily/media/fajr-1")))
    assertNull(site.serve(Uri.parse("https://example.com/index.html")))
  }

  @Test fun byteRanges() {
    val all = get("/app.js").data.readBytes()
    // Ranges include both ends, so 2-5 is four bytes, matching copyOfRange(2, 6).
    val middle = get("/app.js", "bytes=2-5")
    assertEquals(206, middle.statusCode)
    assertEquals("bytes 2-5/${all.size}", middle.responseHeaders["Content-Range"])
    assertEquals("4", middle.responseHeaders["Content-Length"])
    assertArrayEquals(all.copyOfRange(2, 6), middle.data.readBytes())
    // A range with no start means the last n bytes, and one with no end runs to the end of the
    // file.
    assertArrayEquals(all.copyOfRange(all.size - 3, all.size), get("/app.js", "bytes=-3").data.readBytes())
    assertArrayEquals(all.copyOfRange(10, all.size), get("/app.js", "bytes=10-").data.readBytes())
    // A start equal to the file size is past the last byte, so the answer is 416 with a
    // Content-Range giving only the total size.
    val past = get("/app.js", "bytes=${all.size}-")
    assertEquals(416, past.statusCode)
    assertEquals("bytes */${all.size}", past.responseHeaders["Content-Range"])
  }
}
