// Stand-in for the uni-app runtime's UTSComponent, the base class of hosted native components.
// It keeps each prop's watcher and last value and hands emitted events to the UniSDKInstance.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance?,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>?,
) {
    private val watchers = HashMap<String, (Any, Any) -> Unit>()
    private val lastValues = HashMap<String, Any>()

    val `$androidContext`: Context?
        get() = instance?.context

    open fun `$init`() {}

    fun <V : Any> `$watch`(prop: String, callback: (V) -> Unit) {
        `$watch`(prop) { value: V, _: V -> callback(value) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <V : Any> `$watch`(prop: String, callback: (V, V) -> Unit) {
        watchers[prop] = { value, old -> callback(value as V, old as V) }
        propValue(prop)?.let { lastValues[prop] = it }
    }

    /** Calls the prop's watcher with the new value and the one it had before. */
    fun `$componentWatchDispatch`(prop: String, value: Any) {
        val old = lastValues.put(prop, value) ?: value
        watchers[prop]?.invoke(value, old)
    }

    fun `$emit`(event: String) {
        `$emit`(event, null)
    }

    fun `$emit`(event: String, payload: Any?) {
        instance?.events?.invoke(event, payload)
    }

    abstract fun NVLoad(): T

    open fun NVLoaded() {}

    open fun NVLayouted() {}

    open fun NVBeforeUnload() {}

    open fun NVUnloaded() {}

    open fun unmounted() {}

    private fun propValue(prop: String): Any? {
        var type: Class<*>? = javaClass
        while (type != null) {
            val field = type.declaredFields.firstOrNull { it.name == prop }
            if (field != null) {
                field.isAccessible = true
                return field.get(this)
            }
            type = type.superclass
        }
        return null
    }
}
