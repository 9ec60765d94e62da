/* Stand-in for the MapLibre Android SDK (a renderer): the marker options class under its minified
   name j6.h_2; position and title live in the BaseMarkerOptions supertype. */
package j6

import org.maplibre.android.annotations.BaseMarkerOptions

class h_2 : BaseMarkerOptions()
