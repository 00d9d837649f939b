/*
 * Answers WebView requests for the app-asset origin from files in the website asset folder. It
 * returns null for other hosts and for the allowed read-only API paths, and a plain-text error for
 * rejected ones. serve checks the path, maps page routes to index.html, and opens the file, with a
 * compressed fallback for JSON. It then sets the MIME type and headers and serves one byte range
 * by skipping ahead and wrapping the stream in LimitedInputStream.
 */
package com.seldelor.allahkabanda

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream

/** Serves installed website files for the local origin, with byte-range support. */
class WebsiteAssets(private val assets: AssetManager) {
  fun serve(uri: Uri, range: String? = null): WebResourceResponse? {
    if (!isLocal(uri)) return null
    val path = uri.path.orEmpty().ifEmpty { "/" }
    // Backslashes, dot segments and control characters get 403 before the path is turned into an
    // asset name under website/.
    if ('\\' in path || path.split('/').any { it == ".." || it == "." } || path.any { it.code < 0x20 }) {
      return error(403, "Invalid asset path")
    }
    // Runs after the path filter: the allowed read endpoints return null here, and every other
    // /api/ path gets 403 on the next line.
    if (publicApi(uri)) return null
    if (path.startsWith("/api/")) return error(403, "This operation is unavailable in the public reader")
    if (path == "/sw.js") return error(404, "The installed package owns offline content")
    // Trailing slashes are trimmed, so /about/ and / both resolve to index.html; other paths only
    // lose the leading slash, so /css/a.css opens website/css/a.css.
    val requested = if (path.trimEnd('/').ifEmpty { "/" } in pages) "index.html" else path.removePrefix("/")
    // Files named *.gz are stored with an extra .bin suffix, so the MIME lookup sees bin and sends
    // application/octet-stream.
    val asset = if (requested.endsWith(".gz")) requested + ".bin" else requested
    var length = -1L
    var input: InputStream
    try {
      input = assets.open("website/$asset", AssetManager.ACCESS_STREAMING)
      // Length comes from available() on the opened stream; it stays -1 for a gzip stream, which
      // drops Content-Length and range handling.
      length = input.available().toLong()
    } catch (e: IOException) {
      // Only JSON has a fallback: a compressed copy named asset.gz.bin, decompressed as it is
      // read.
      if (!asset.endsWith(".json")) return error(404, "Installed file unavailable")
      try {
        input = GZIPInputStream(assets.open("website/$asset.gz.bin"))
      } catch (e: IOException) {
        return error(404, "Installed reading unavailable")
      }
    }
    // A zero-length JSON file is also swapped for its compressed copy; after the catch fallback,
    // length is -1, so this does not run again.
    if (length == 0L && asset.endsWith(".json")) {
      input.close()
      input = try {
        GZIPInputStream(assets.open("website/$asset.gz.bin"))
      } catch (e: IOException) {
        return error(404, "Installed reading unavailable")
      }
      length = -1L
    }
    val extension = asset.substringAfterLast('.').lowercase()
    val mime = when (extension) {
      "html" -> "text/html"; "css" -> "text/css"; "js", "mjs" -> "text/javascript"; "json" -> "application/json"
      "svg" -> "image/svg+xml"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
      "webp" -> "image/webp"; "woff2" -> "font/woff2"; "ttf" -> "font/ttf"; "pdf" -> "application/pdf"
      "mp3" -> "audio/mpeg"; "mp4" -> "video/mp4"; "txt", "md" -> "text/plain"; else -> "application/octet-stream"
    }
    val headers = mutableMapOf("X-Content-Type-Options" to "nosniff", "Cache-Control" to "no-cache", "Access-Control-Allow-Origin" to ORIGIN)
    if (asset == "index.html") headers["Content-Security-Policy"] =
      "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob: https:; media-src 'self' blob: https:; connect-src 'self' https://*.mp3quran.net; frame-src https://www.youtube-nocookie.com; object-src 'none'; base-uri 'self'; form-action 'none'"
    if (length >= 0) {
      headers["Content-Length"] = length.toString()
    }
    var status = 200
    // Ranges apply only when the length is known and positive; a header that fails the pattern
    // leaves a full 200 response.
    if (range != null && length > 0) {
      val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range)
      if (match != null) {
        val rawStart = match.groupValues[1]; val rawEnd = match.groupValues[2]
        // The suffix form bytes=-500 on a 1000-byte file gives start 500; a start too large for
        // Long becomes length and is refused below.
        val start = if (rawStart.isEmpty()) (length - (rawEnd.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else rawStart.toLongOrNull() ?: length
        // bytes=200- runs to the last byte, and bytes=0-99999 on a 1000-byte file is clipped to
        // end 999.
        val end = if (rawStart.isEmpty() || rawEnd.isEmpty()) length - 1L else (rawEnd.toLongOrNull() ?: length - 1L).coerceAtMost(length - 1L)
        if (start < 0 || start >= length || end < start) {
          input.close()
          return WebResourceResponse(mime, null, 416, "Range Not Satisfiable", mapOf("Content-Range" to "bytes */$length"), ByteArrayInputStream(ByteArray(0)))
        }
        var toSkip = start
        // skip may move fewer bytes than asked, so it repeats; zero or less means no progress and
        // ends in 404.
        while (toSkip > 0) {
          val skipped = input.skip(toSkip)
          if (skipped <= 0) {
            input.close()
            return error(404, "Media range unavailable")
          }
          toSkip -= skipped
        }
        // Both ends are inclusive, so bytes=100-199 selects 100 bytes.
        val selectedLength = end - start + 1
        input = LimitedInputStream(input, selectedLength)
        status = 206
        headers["Content-Range"] = "bytes $start-$end/$length"
        headers["Content-Length"] = selectedLength.toString()
      }
    }
    headers["Accept-Ranges"] = "bytes"
    return WebResourceResponse(mime, if (mime.startsWith("text/") || mime == "application/json") "UTF-8" else null, status, if (status == 206) "Partial Content" else "OK", headers, input)
  }

  /**
   * Caps reads at remaining so the body stops at the range end; close still reaches the wrapped
   * stream through FilterInputStream.
   */
  private class LimitedInputStream(source: InputStream, private var remaining: Long) : FilterInputStream(source) {
    override fun read(): Int = if (remaining <= 0) -1 else super.read().also { if (it >= 0) remaining-- }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      if (remaining <= 0) return -1
      val count = `in`.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
      if (count > 0) remaining -= count
      return count
    }
    override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()
  }

  companion object {
    const val ORIGIN = "https://appassets.androidplatform.net"
    val pages = setOf("/", "/about", "/book-catalogue", "/baby-names", "/seerah", "/privacy", "/support", "/deen-live", "/account", "/community-rules")
    fun isLocal(uri: Uri): Boolean = uri.scheme == "https" && uri.host == "appassets.androidplatform.net" &&
      (uri.port == -1 || uri.port == 443)
    fun publicApi(uri: Uri): Boolean {
      if (!isLocal(uri)) return false
      val path = uri.path.orEmpty()
      // Any manage value other than absent or 0 disqualifies the request, so serve answers it with
      // 403.
      if (uri.getQueryParameter("manage") !in listOf(null, "0")) return false
      val read = setOf("/api/app-settings", "/api/content", "/api/content/document", "/api/content/media", "/api/deen-live", "/api/daily")
      return path in read || path.matches(Regex("^/api/(daily/media/[a-zA-Z0-9_-]+|recitations/minshawi/[0-9]{1,3})$"))
    }
    /**
     * Every status other than 403 is labelled Not Found, and no-store keeps error bodies out of
     * caches.
     */
    fun error(status: Int, message: String) = WebResourceResponse("text/plain", "UTF-8", status,
      if (status == 403) "Forbidden" else "Not Found", mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"), ByteArrayInputStream(message.toByteArray()))
  }
}
