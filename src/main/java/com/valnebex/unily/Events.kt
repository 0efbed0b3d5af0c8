/*
 * Turns LiveData into a one-shot event channel. Each value is wrapped in an Event that gives its
 * content out once, so an observer that subscribes again does not act on an old value. A send on
 * the main thread sets the value at once, and a send from any other thread posts it.
 */
package com.valnebex.unily

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

/** A value that is taken once. */
class Event<out T>(private val content: T) {
    private var taken = false

    /**
     * The first take returns the content and later ones return null. When several observers watch
     * one LiveData, only the first to run acts.
     */
    fun take(): T? = if (taken) null else content.also { taken = true }
}

class EventLiveData<T> : MutableLiveData<Event<T>>() {
    fun send(value: T) = if (Looper.myLooper() == Looper.getMainLooper()) setValue(Event(value)) else postValue(Event(value))
}

fun EventLiveData<Unit>.signal() = send(Unit)

fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, block: (T) -> Unit) =
    observe(owner) { event -> event.take()?.let(block) }

fun <T> LiveData<Event<T>>.observeEventForever(block: (T) -> Unit) =
    observeForever { event -> event.take()?.let(block) }

fun LiveData<Event<Unit>>.observeSignalForever(block: () -> Unit) = observeEventForever { block() }

fun <T> LiveData<Event<T>>.toLiveData(): LiveData<T> =
    MediatorLiveData<T>().also { live -> live.addSource(this) { event -> event.take()?.let { live.value = it } } }
