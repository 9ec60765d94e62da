/* Stand-in for the AMap search SDK: the result type of forward geocoding, which the stand-in never runs. */
package com.amap.api.services.geocoder

class GeocodeResult
