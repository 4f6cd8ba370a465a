/*
 * Stand-in for Expo modules core's ModuleDefinition builder (see AppContext.kt for why): it keeps
 * the blocks and functions a module declares for the host to run. A function's argument arrives
 * as a JavaScript-like value and is converted to the declared type first.
 */
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
    internal var onCreate: () -> Unit = {}
    internal var onDestroy: () -> Unit = {}
    internal var onNewIntent: (Intent) -> Unit = {}
    val functions = HashMap<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {}
    fun Events(vararg names: String) {}
    fun OnCreate(body: () -> Unit) { onCreate = body }
    fun OnDestroy(body: () -> Unit) { onDestroy = body }
    fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }

    fun AsyncFunction(name: String, body: () -> Any?) { functions[name] = { body() } }

    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> body(convert(args.firstOrNull(), P0::class.java) as P0) }
    }

    /** [value] as [type]: numbers to the declared number type, a Map to a Record's fields. */
    fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        Record::class.java.isAssignableFrom(type) -> type.getDeclaredConstructor().newInstance().also { r ->
            val map = value as Map<*, *>
            type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && map.containsKey(it.name) }
                .forEach { it.isAccessible = true; it.set(r, convert(map[it.name], it.type)) }
        }
        value !is Number -> value
        type == Int::class.java || type == Int::class.javaObjectType -> value.toInt()
        type == Double::class.java || type == Double::class.javaObjectType -> value.toDouble()
        else -> value
    }
}
