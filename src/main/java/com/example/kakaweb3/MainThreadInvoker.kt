/*
 * Holds one shared MethodChannel and forwards invocations to it; dispatch posts the call onto the
 * main looper so background threads can use it, and calls are dropped while no channel is set.
 */
package com.example.kakaweb3

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * 主线程动作转发模块
 * 将后台或非 UI 线程触发的句柄动作切换到主线程发送。
 */
object MainThreadInvoker {
    /**
     * Volatile so a channel set on one thread is seen by threads that later invoke it.
     */
    @Volatile
    private var channel: MethodChannel? = null

    fun setChannel(nextChannel: MethodChannel?) {
        channel = nextChannel
    }

    fun invokeChannel(method: String, arguments: Any?) {
        channel?.invokeMethod(method, arguments)
    }

    fun dispatch(method: String, arguments: Any?) {
        Handler(Looper.getMainLooper()).post {
            invokeChannel(method, arguments)
        }
    }
}
