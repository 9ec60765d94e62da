/* Stand-in for Flutter's StandardMessageCodec: the stand-in messenger passes values unencoded. */
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
  companion object {
    @JvmField
    val INSTANCE = StandardMessageCodec()
  }
}
