/* Resolves extension values to IRIs: prefixed names and IRIs as they are, bare ids under a global namespace. */
package archi.linked.converter.core.extension

object ValueResolver {
    private val IRI_UNSAFE = Regex("[<>\"{}|\\\\^`]")

    /** True when [value] names a resource on its own, without a global id namespace. */
    fun namesResource(value: ExtensionValue): Boolean = value is ExtensionValue.Iri

    /** Bare ids resolve under [nsGlobalId]; [optionName] names the option that sets it, for the reason text. */
    fun resolve(value: ExtensionValue, nsGlobalId: String?, optionName: String): Resolution = when (value) {
        is ExtensionValue.Iri -> Resolution.AsIri(value.iri)
        is ExtensionValue.UnknownPrefix ->
            Resolution.Unresolvable(value.raw, "the prefix '${value.prefix}' is not declared")
        is ExtensionValue.Text -> Resolution.Unresolvable(value.raw, "it is empty or contains whitespace")
        is ExtensionValue.Bare -> when {
            IRI_UNSAFE.containsMatchIn(value.raw) ->
                Resolution.Unresolvable(value.raw, "it contains characters not allowed in an IRI")
            nsGlobalId == null ->
                Resolution.Unresolvable(value.raw, "it has no prefix and $optionName is not set")
            else -> Resolution.AsIri(nsGlobalId + value.raw.removePrefix("#"))
        }
    }
}
