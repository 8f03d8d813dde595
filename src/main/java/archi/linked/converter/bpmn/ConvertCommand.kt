package archi.linked.converter.bpmn

import archi.linked.converter.core.UriUtil

/** Extension to ensure a BASE URI has a trailing hash or slash. */
private fun String.ensureHashOrSlash(): String =
    UriUtil.ensureNamespaceTerminator(this)
