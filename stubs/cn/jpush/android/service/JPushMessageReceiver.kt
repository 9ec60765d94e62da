/*
 * Stand-in for JPush's JPushMessageReceiver: the SDK calls these callbacks itself; the broadcast
 * the receiver is declared for carries nothing this stand-in reads.
 */
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {}

  open fun onRegister(context: Context, registrationId: String) {}

  open fun onConnected(context: Context, connected: Boolean) {}

  open fun onCommandResult(context: Context, cmdMessage: CmdMessage) {}

  open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}

  open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}
}
