/* Stand-in for the AMap search SDK: one page of a keyword search. pageCount is the number of pages the
 * whole match list fills at the query's page size. */
package com.amap.api.services.poisearch

import com.amap.api.services.core.PoiItem

class PoiResult(val query: PoiSearch.Query, val pois: ArrayList<PoiItem>, val pageCount: Int)
