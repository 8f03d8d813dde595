/*
 * Draws one element into svg for the box at x, y sized w by h; elem may be null.
 */
package archi.linked.converter.bpmn.svg

import org.camunda.bpm.model.bpmn.instance.BaseElement

fun interface ShapeRenderer {
    fun render(
        svg: StringBuilder,
        x: Double,
        y: Double,
        w: Double,
        h: Double,
        elem: BaseElement?
    )
}
