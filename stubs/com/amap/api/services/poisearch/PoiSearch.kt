/* Stand-in for the AMap search SDK's keyword search: searches the places file (see Places) on a new thread.
 * The keyword matches, case-insensitively, anywhere in a place's title or type; title matches come first,
 * otherwise in file order. pageNum 0 and 1 both mean the first page. */
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.Places
import java.util.Locale

class PoiSearch(context: Context, private val query: Query?) {
  class Query(val keyword: String?, val type: String?, val city: String?) {
    var pageSize: Int = 20
    var pageNum: Int = 1
  }

  interface OnPoiSearchListener {
    fun onPoiSearched(poiResult: PoiResult?, rCode: Int)

    fun onPoiItemSearched(item: PoiItem?, rCode: Int)
  }

  @Volatile
  private var listener: OnPoiSearchListener? = null

  fun setOnPoiSearchListener(listener: OnPoiSearchListener?) {
    this.listener = listener
  }

  fun searchPOIAsyn() {
    Thread({
      val (result, code) = search()
      listener?.onPoiSearched(result, code)
    }, "amap-poi-search").apply { isDaemon = true }.start()
  }

  private fun search(): Pair<PoiResult?, Int> {
    val q = query ?: return null to AMapException.CODE_AMAP_INVALID_PARAMETER
    val keyword = q.keyword.orEmpty().trim().lowercase(Locale.ROOT)
    if (keyword.isEmpty() || q.pageSize < 1) {
      return null to AMapException.CODE_AMAP_INVALID_PARAMETER
    }
    val data = Places.load() ?: return null to AMapException.CODE_AMAP_PLACES_UNAVAILABLE

    val matches = data.places
      .filter { it.title.lowercase(Locale.ROOT).contains(keyword) || it.type.lowercase(Locale.ROOT).contains(keyword) }
      .sortedBy { if (it.title.lowercase(Locale.ROOT).contains(keyword)) 0 else 1 }

    val page = (q.pageNum - 1).coerceAtLeast(0)
    val pageCount = (matches.size + q.pageSize - 1) / q.pageSize
    val skip = (page.toLong() * q.pageSize).coerceAtMost(matches.size.toLong()).toInt()
    val items = matches.drop(skip).take(q.pageSize).map { it.toPoiItem() }
    return PoiResult(q, ArrayList(items), pageCount) to AMapException.CODE_AMAP_SUCCESS
  }
}
