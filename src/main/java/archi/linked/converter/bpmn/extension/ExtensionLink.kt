package archi.linked.converter.bpmn.extension

import archi.linked.converter.core.extension.ExtensionValue
import archi.linked.converter.core.extension.LinkDirection

/**
 * A link declared by a `linking` entry.
 *
 * [rawDirection] is the direction attribute exactly as authored; it is kept
 * only so an unrecognised value can be named in a warning, since [direction]
 * has already fallen back to [LinkDirection.FORWARD].
 */
data class ExtensionLink(
  val predicate: ExtensionName,
  val target: ExtensionValue,
  val direction: LinkDirection,
  val rawDirection: String? = null,
)
