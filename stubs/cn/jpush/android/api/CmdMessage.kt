/* Stand-in for JPush's CmdMessage: the result of an SDK command. */
package cn.jpush.android.api

class CmdMessage(@JvmField var cmd: Int = 0, @JvmField var errorCode: Int = 0, @JvmField var msg: String? = null)
