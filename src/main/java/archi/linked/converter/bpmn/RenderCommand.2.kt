/*
 * Maps core model metadata onto the SVG renderer's metadata type, copying all six fields by name.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.bpmn.svg.SvgModelMetadata
import archi.linked.converter.core.ModelMetadata

private fun ModelMetadata.toSvgMetadata() = SvgModelMetadata(
    title = title, author = author, version = version,
    created = created, modified = modified, description = description,
)
