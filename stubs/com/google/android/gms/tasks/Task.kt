/*
 * Stand-in for Play services' Task: a result or a failure, handed to the listeners on the main
 * thread.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> private constructor(private val value: T?, private val failure: Exception?) {
  private val mainHandler = Handler(Looper.getMainLooper())

  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
    @Suppress("UNCHECKED_CAST")
    if (failure == null) mainHandler.post { listener(value as T) }
  }

  fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
    if (failure != null) mainHandler.post { listener(failure) }
  }

  companion object {
    fun <T> of(work: () -> T): Task<T> = try {
      Task(work(), null)
    } catch (error: Exception) {
      Task(null, error)
    }
  }
}
