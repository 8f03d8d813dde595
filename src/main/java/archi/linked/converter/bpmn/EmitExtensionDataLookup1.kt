/*
 * A one-argument function object that returns the IRI its captured map holds for a String key, or
 * null when the key is absent.
 */
package archi.linked.converter.bpmn

import kotlin.jvm.internal.FunctionReferenceImpl
import org.eclipse.rdf4j.model.IRI

/* Synthetic class */
private class EmitExtensionDataLookup1(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    MutableMap::class.java,
    "get",
    "get(Ljava/lang/Object;)Ljava/lang/Object;",
    0,
),
    Function1<String, Any?> {
    override fun invoke(p1: String) = (receiver as MutableMap<String, IRI>).get(p1)
}
