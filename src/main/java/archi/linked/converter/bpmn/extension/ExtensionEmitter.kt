/*
 * Turns one file's extracted links and property nodes into RDF triples in a single named graph of
 * a shared builder, and returns how many it wrote. emit looks up each owner's IRI, then passes
 * every link to emitLink and every node to emitNode, which recurses through child nodes. All
 * writes go through Sink. predicateOf checks every predicate, and reportedNamespaces lasts for the
 * life of the instance, so each bad namespace warns once per emitter. Problems are reported
 * through warn, and the item is either skipped or kept as a literal.
 */
package archi.linked.converter.bpmn.extension

import archi.linked.converter.core.PartIri
import archi.linked.converter.core.extension.LinkDirection
import archi.linked.converter.core.extension.Resolution
import archi.linked.converter.core.extension.ValueResolver
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.Value
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory
import org.eclipse.rdf4j.model.util.ModelBuilder

/**
 * Emits extracted extensions as RDF triples into a shared [ModelBuilder].
 *
 * ## What the triples say
 *
 * A `linking` entry becomes `subject predicate object`, the inverse
 * `object predicate subject`, or both: a forward link writes only the first,
 * a backward link only the inverse, any other direction both. A target that
 * does not resolve to an IRI is kept as a literal on the forward triple only.
 *
 * A `properties` entry becomes a node in the owning element:
 *
 * ```
 * element  extension-predicate  node1 .
 *          node1 leaf-predicate  "text" .
 *          node1 attr-predicate  "value" .
 *          node1 child-predicate node2 .
 *          node2 leaf-predicate  "text" .
 * ```
 *
 * Each node is an IRI derived from its owner and a fingerprint of its content.
 */
internal class ExtensionEmitter(
  private val nsGlobalId: String?,
  private val warn: (String) -> Unit,
  private val vf: ValueFactory = SimpleValueFactory.getInstance(),
) {

  /** Prefixes already reported this run, so one bad namespace warns once. */
  private val reportedNamespaces = mutableSetOf<String>()

  /**
   * Emits [extensions] into [into]'s named graph [graph]. [iriFor] maps a
   * model element id to its IRI and returns null for an unknown id. A null
   * return warns and drops the owner's whole section.
   *
   * @return the number of triples written
   */
  fun emit(
    extensions: BpmnExtensions,
    graph: IRI,
    iriFor: (String) -> IRI?,
    into: ModelBuilder,
  ): Int {
    // Running total across both maps, summed from the counts each helper returns.
    var written = 0
    val sink = Sink(into, graph)

    // The two maps are walked separately, so an owner id that appears in both is looked up twice
    // and can warn twice.
    extensions.links.forEach { (ownerId, links) ->
      val subject = iriFor(ownerId)
      if (subject == null) {
        warnUnknownOwner(ownerId, links.size, "link")
        // Skips only this owner; the remaining owners are still emitted.
        return@forEach
      }
      links.forEach { link -> written += emitLink(subject, link, sink) }
    }

    extensions.properties.forEach { (ownerId, nodes) ->
      val subject = iriFor(ownerId)
      if (subject == null) {
        warnUnknownOwner(ownerId, nodes.size, "property")
        return@forEach
      }
      nodes.forEach { node -> written += emitNode(subject, node, sink) }
    }

    return written
  }

  private fun emitLink(subject: IRI, link: ExtensionLink, sink: Sink): Int {
    // The raw text is only used for the warning; emission goes by link.direction.
    link.rawDirection?.let { raw ->
      if (LinkDirection.parseOrNull(raw) == null) {
        warn(
          "<${link.predicate.authored}> on '${subject.localName}' declares direction '$raw', " +
            "which is not one of Forward, Backward, Both, None. Read as Forward.",
        )
      }
    }

    // A rejected predicate writes nothing for this link; predicateOf has already warned about the
    // first use of its namespace.
    val predicate = predicateOf(link.predicate, subject) ?: return 0
    val resolved = ValueResolver.resolve(link.target, nsGlobalId, "--ns-global-id")

    return when (resolved) {
      is Resolution.AsIri -> {
        val target = vf.createIRI(resolved.iri)
        var written = 0
        // BOTH and NONE pass both checks, so a resolved link with either direction writes two
        // triples and returns 2.
        if (link.direction != LinkDirection.BACKWARD) {
          sink.add(subject, predicate, target)
          written++
        }
        if (link.direction != LinkDirection.FORWARD) {
          sink.add(target, predicate, subject)
          written++
        }
        written
      }
      is Resolution.Unresolvable -> {
        warn(
          "<${link.predicate.authored}> on '${subject.localName}' points at '${resolved.raw}', " +
            "which is not a resolvable IRI — ${resolved.reason}. Kept as a literal, so it is " +
            "not a link in the graph.",
        )
        // A literal cannot be a subject, so the inverse has no home; say so
        // rather than dropping it silently.
        if (link.direction != LinkDirection.FORWARD) {
          warn(
            "Only the forward triple was written for <${link.predicate.authored}> on " +
              "'${subject.localName}': its target is a literal, and a literal cannot be " +
              "the subject of the inverse.",
          )
        }
        // The literal fallback always writes exactly one forward triple, even for a BACKWARD link,
        // so this branch returns 1.
        sink.add(subject, predicate, vf.createLiteral(resolved.raw))
        1
      }
    }
  }

  private fun emitNode(
    owner: IRI,
    node: ExtensionNode,
    sink: Sink,
  ): Int {
    val predicate = predicateOf(node.predicate, owner) ?: return 0

    // A leaf becomes a plain literal on its owner; its attributes and children are not read here,
    // and a leaf without text writes nothing and counts 0.
    if (node.isLeaf) {
      val text = node.text ?: return 0
      sink.add(owner, predicate, vf.createLiteral(text))
      return 1
    }
    // The IRI depends only on the owner and the content, so two identical groups with the same
    // predicate under one owner get the same IRI and their triples coincide.
    val fingerprint = fingerprint(node)
    // The group node gets a deterministic IRI derived from the owner and the
    // node's content.
    val groupNode = PartIri.part(owner, "extension", fingerprint)
    sink.add(owner, predicate, groupNode)

    // Starts at 1 to count the owner-to-group triple just added.
    var written = 1
    // Attribute predicates are checked with the group's owner, so a warning names the element
    // rather than the generated node; rejected attributes are skipped.
    node.attributes.forEach { attr ->
      predicateOf(attr.predicate, owner)?.let { attrPredicate ->
        sink.add(groupNode, attrPredicate, vf.createLiteral(attr.value))
        written++
      }
    }
    // Children hang off the group's IRI, so nested groups derive their IRIs from their parent
    // group.
    node.children.forEach { child ->
      written += emitNode(groupNode, child, sink)
    }
    return written
  }

  /**
   * The parts are the predicate IRI, the text, the attribute count, each attribute's predicate and
   * value, the child count, then each child's fingerprint. For example, one attribute and no
   * children gives six parts ending in "1", attribute IRI, value, "0". The counts keep attribute
   * and child entries from shifting into each other.
   */
  private fun fingerprint(node: ExtensionNode): String = PartIri.encode(
    *buildList {
      add(node.predicate.iri)
      add(node.text)
      add(node.attributes.size.toString())
      node.attributes.forEach { attribute ->
        add(attribute.predicate.iri)
        add(attribute.value)
      }
      add(node.children.size.toString())
      node.children.forEach { child ->
        add(fingerprint(child))
      }
    }.toTypedArray(),
  )

  /** Null when the authored predicate cannot become a well-formed IRI. */
  private fun predicateOf(name: ExtensionName, owner: Resource): IRI? {
    // Delimited names become IRIs directly, with no warning bookkeeping.
    if (name.isDelimited) return vf.createIRI(name.iri)
    // Warn once per namespace even when the same unfragmented xmlns is used
    // for several elements, but never log the same namespace twice.
    if (reportedNamespaces.add(name.namespace)) {
      // Owner can be a non-IRI resource, in which case its own string form is shown.
      val ownerName = (owner as? IRI)?.localName ?: owner
      warn(
        "Skipped <${name.authored}> on '$ownerName': its namespace '${name.namespace}' does " +
          "not end in '#' or '/', so the predicate would read '${name.iri}'. End the xmlns " +
          "declaration with '#' or '/'.",
      )
    }
    // Null is returned whether or not a warning was logged this time.
    return null
  }

  private fun warnUnknownOwner(ownerId: String, count: Int, kind: String) {
    warn(
      "Ignored $count extension $kind(s) on '$ownerId': no element with that id was emitted " +
        "from this file, so there is no subject to attach them to.",
    )
  }

  /**
   * Writes each triple into [graph] through the shared builder.
   */
  private class Sink(private val builder: ModelBuilder, private val graph: IRI) {
    fun add(subject: Resource, predicate: IRI, value: Value) {
      // The graph is selected again on every write because the builder is shared and its current
      // graph cannot be relied on.
      builder.namedGraph(graph).subject(subject).add(predicate, value)
    }
  }
}
