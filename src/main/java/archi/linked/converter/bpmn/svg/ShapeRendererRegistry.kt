/*
 * Immutable lookup from BPMN model types to renderers, created through Builder and extended by
 * register, which returns a copy.
 */
package archi.linked.converter.bpmn.svg

import kotlin.reflect.KClass
import org.camunda.bpm.model.bpmn.instance.BaseElement

class ShapeRendererRegistry private constructor(
    private val map: Map<KClass<out BaseElement>, ShapeRenderer>,
    val fallback: ShapeRenderer
) {
    fun resolve(elem: BaseElement?): ShapeRenderer {
        if (elem == null) return fallback
        // Tries the exact runtime class and its superclass chain first, then only the interfaces
        // the runtime class declares directly, not inherited ones; no match returns fallback.
        var clazz: Class<*>? = elem::class.java
        while (clazz != null) {
            map[clazz.kotlin]?.let { return it }
            clazz = clazz.superclass
        }
        for (iface in elem::class.java.interfaces) {
            map[iface.kotlin]?.let { return it }
        }
        return fallback
    }

    fun register(klass: KClass<out BaseElement>, renderer: ShapeRenderer): ShapeRendererRegistry {
        // Returns a new registry with the entry added or replaced and the same fallback; the
        // receiver is unchanged.
        return ShapeRendererRegistry(map + (klass to renderer), fallback)
    }

    class Builder {
        private val map = mutableMapOf<KClass<out BaseElement>, ShapeRenderer>()
        private var fallback: ShapeRenderer = ShapeRenderer { svg, x, y, w, h, _ ->
            svg.appendLine("""<rect x="$x" y="$y" width="$w" height="$h" fill="#f0f0f0" stroke="#999" stroke-width="1"/>""")
        }

        fun register(klass: KClass<out BaseElement>, renderer: ShapeRenderer): Builder {
            map[klass] = renderer
            return this
        }

        fun fallback(renderer: ShapeRenderer): Builder = apply { fallback = renderer }

        /**
         * toMap snapshots the entries, so registering on the builder afterwards does not alter a
         * registry already built.
         */
        fun build(): ShapeRendererRegistry = ShapeRendererRegistry(map.toMap(), fallback)
    }
}
