/*
 * Builds one queryable metamodel from five CMOF files and answers name-based questions about
 * classes, properties and IRIs. loadDefault parses each file into a MetaPackage. It then maps
 * every class and enum name to one owning package and computes each class's transitive
 * superclasses. Finally it promotes EXTERNAL property types that name a parsed class or enum, and
 * constructs the instance. The instance methods read only the maps built there. Hierarchy walks
 * follow superNames recursively, resolving each super's package through classToPkgKey and falling
 * back to the caller's package when the name is unknown.
 */
package archi.linked.converter.bpmn

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.ValueFactory
import org.eclipse.rdf4j.model.impl.SimpleValueFactory

/**
 * Unified BPMN 2.0 + BPMNDI + DI + DC metamodel loaded from CMOF files.
 *
 * Parses five CMOF specifications (BPMN20, BPMNDI, DI, DC, Infrastructure).
 *
 * Package keys: "bpmn", "bpmndi", "di", "dc", "infra"
 */
class MetaModel private constructor(
    private val vf: ValueFactory,
    val packages: Map<String, MetaPackage>,
    // class name → package key (for resolving class IRIs)
    private val classToPkgKey: Map<String, String>,
    // transitive subclass closure: class → all classes transitively inherited
    private val subclassClosure: Map<String, Set<String>>,
    // direct supers per class
    private val directSupers: Map<String, Set<String>>,
    // XML namespace URI → package key
    private val xmlNsToPkgKey: Map<String, String>,
    // all data type names across all packages
    private val dataTypeNames: Set<String>,
) {

    /**
     * Each base ends in '#', and classIri/propertyIri append the local name to it, so BPMN_BASE
     * with "Task" gives a fragment IRI under the bpmn onto namespace.
     */
    companion object {
        const val BPMN_BASE   = "https://meta.linked.archi/bpmn/onto#"
        const val BPMNDI_BASE = "https://meta.linked.archi/bpmn/di#"
        const val DI_BASE     = "https://meta.linked.archi/bpmn/di-core#"
        const val DC_BASE     = "https://meta.linked.archi/bpmn/dc#"
        const val INFRA_BASE  = "https://meta.linked.archi/bpmn/infra#"

        /** Suite registry IRI. */
        const val SUITE_IRI = "https://meta.linked.archi/bpmn/suite#"

        /**
         * Lookup in packageKeyForXmlNamespace is an exact string match, so spellings with and
         * without a trailing '#' are listed separately. No namespace maps to "infra", so that key
         * is never returned for an XML namespace.
         */
        private val XML_NS_TO_KEY: Map<String, String> = mapOf(
            "http://www.omg.org/spec/BPMN/20100524/MODEL"  to "bpmn",
            "http://www.omg.org/spec/BPMN/20100524/MODEL#" to "bpmn",
            "http://www.omg.org/spec/BPMN/20100501/MODEL"  to "bpmn",
            "http://www.omg.org/spec/BPMN/20100524/DI"     to "bpmndi",
            "http://www.omg.org/spec/BPMN/20100524/DI#"    to "bpmndi",
            "http://www.omg.org/spec/DD/20100524/DI"       to "di",
            "http://www.omg.org/spec/DD/20100524/DI#"      to "di",
            "http://www.omg.org/spec/DD/20100524/DC"       to "dc",
            "http://www.omg.org/spec/DD/20100524/DC#"      to "dc"
        )

        /** Known primitive type names. */
        private val KNOWN_PRIMITIVES = setOf("String", "Boolean", "Integer", "Real", "UnlimitedNatural", "Natural")

        /** Relationship classes whose ends are sourceRef / targetRef. */
        private val REF_RELATIONSHIPS = listOf("SequenceFlow", "MessageFlow", "Association", "DataAssociation", "ConversationLink")

        /**
         * Published forms of relationship classes.
         * Maps class name → (simple predicate suffix, qualified predicate suffix).
         */
        val PUBLISHED_FORMS: Map<String, Pair<String, String>> = mapOf(
            "SequenceFlow"          to ("sequenceFlow"          to "qualifiedSequenceFlow"),
            "MessageFlow"           to ("messageFlow"           to "qualifiedMessageFlow"),
            "Association"           to ("association"           to "qualifiedAssociation"),
            "ConversationLink"      to ("conversationLink"      to "qualifiedConversationLink"),
            // DataInputAssociation / DataOutputAssociation share the DataAssociation
            // predicate but have their own qualified form.
            "DataAssociation"       to ("dataAssociation"       to "qualifiedDataAssociation"),
            "DataInputAssociation"  to ("dataAssociation"       to "qualifiedDataInputAssociation"),
            "DataOutputAssociation" to ("dataAssociation"       to "qualifiedDataOutputAssociation"),
        )

        /**
         * Reference properties that point to elements in the same document,
         * keyed by the class that holds them (subclasses included).
         */
        private val SAME_DOCUMENT_REFERENCES: Map<String, Set<String>> = mapOf(
            "SequenceFlow"       to setOf("sourceRef", "targetRef"),
            "DataAssociation"    to setOf("sourceRef", "targetRef"),
            "Lane"               to setOf("flowNodeRefs"),
            "DataObjectReference" to setOf("dataObjectRef"),
            "Activity"           to setOf("default"),
            "ExclusiveGateway"   to setOf("default"),
            "InclusiveGateway"   to setOf("default"),
            "ComplexGateway"     to setOf("default"),
            "InputSet"           to setOf("dataInputRefs", "optionalInputRefs",
                                          "whileExecutingInputRefs", "outputSetRefs"),
            "OutputSet"          to setOf("dataOutputRefs", "optionalOutputRefs",
                                          "whileExecutingOutputRefs", "inputSetRefs"),
            "InputOutputBinding" to setOf("inputDataRef", "outputDataRef"),
        )

        /**
         * The universal root class; every class counts as a subclass of it
         * in [isSubclassOf].
         */
        const val MOF_ELEMENT = "Element"

        /**
         * Parses the bundled CMOF files from the classpath and builds the
         * combined metamodel.
         */
        fun loadDefault(): MetaModel {
            // This single value factory is kept on the instance and used by every IRI helper.
            val vf = SimpleValueFactory.getInstance()
            // associate keeps insertion order, so packages (and every later loop over it) runs
            // bpmn, bpmndi, di, dc, infra.
            val sources = listOf(
                CmofSource("bpmn",   BPMN_BASE,   "specs/omg/BPMN20.cmof"),
                CmofSource("bpmndi", BPMNDI_BASE, "specs/omg/BPMNDI.cmof"),
                CmofSource("di",     DI_BASE,     "specs/omg/DI.cmof"),
                CmofSource("dc",     DC_BASE,     "specs/omg/DC.cmof"),
                CmofSource("infra",  INFRA_BASE,  "specs/omg/Infrastructure.cmof")
            )

            // Parse each CMOF independently
            val packages = sources.associate { src ->
                src.key to CmofParser.parse(src.key, src.baseIri, resourceAsStream(src.resourcePath))
            }

            // Build global class-to-package mapping
            val allClassToPkgs = mutableMapOf<String, MutableSet<String>>()
            // Enum names go into the same map as class names, so resolvePackageForClass and
            // resolveClassIri also resolve enums. A name declared in several packages collects all
            // of their keys here.
            for ((key, pkg) in packages) {
                for (cn in pkg.classes.keys) allClassToPkgs.getOrPut(cn) { mutableSetOf() }.add(key)
                for (en in pkg.enums.keys) allClassToPkgs.getOrPut(en) { mutableSetOf() }.add(key)
            }
            // Pick one package for names that appear in several
            val classToPkgKey = allClassToPkgs.mapValues { (_, pkgs) -> pickPreferred(pkgs) }

            // Compute transitive subclass closure using class-name-based hierarchy
            val (closure, directSupers) = computeSubclassClosure(packages, classToPkgKey)

            // Second pass: promote EXTERNAL property types that point to our own classes
            // or enums to CLASS / ENUM, using the complete class + enum sets
            // of all packages.
            val allDataTypeNames = packages.values.flatMap { it.dataTypeNames }.toSet()
            // The name sets span all packages because a property's type may be declared in a
            // different package from the property itself.
            val allClassNames = packages.values.flatMap { it.classes.keys }.toSet()
            val allEnumNames = packages.values.flatMap { it.enums.keys }.toSet()
            // Only property type kinds change in this pass; classToPkgKey and the closure were
            // built from the unresolved packages, which is fine because they do not depend on
            // typeKind.
            val resolvedPackages = packages.mapValues { (_, pkg) ->
                val resolvedClasses = pkg.classes.mapValues { (_, cls) ->
                    val resolvedProps = cls.properties.map { p ->
                        when {
                            // The class test runs before the enum test, so a name that is both a
                            // class and an enum becomes CLASS. Types already CLASS or ENUM, or
                            // EXTERNAL names matching neither set, are kept unchanged.
                            p.typeKind == TypeKind.EXTERNAL && p.typeName in allClassNames ->
                                p.copy(typeKind = TypeKind.CLASS)
                            p.typeKind == TypeKind.EXTERNAL && p.typeName in allEnumNames ->
                                p.copy(typeKind = TypeKind.ENUM)
                            else -> p
                        }
                    }
                    // copy keeps the other fields of the class and package, replacing only the
                    // property list and class map.
                    cls.copy(properties = resolvedProps)
                }
                pkg.copy(classes = resolvedClasses)
            }

            return MetaModel(vf, resolvedPackages, classToPkgKey, closure, directSupers, XML_NS_TO_KEY, allDataTypeNames)
        }

        /**
         * A missing resource fails fast with IllegalStateException, so loadDefault never builds a
         * model with a package absent.
         */
        private fun resourceAsStream(path: String): java.io.InputStream =
            MetaModel::class.java.classLoader.getResourceAsStream(path)
                ?: error("Required resource not found on classpath: $path")

        /**
         * Choose the package for a name that appears in several packages:
         * "infra" wins, then bpmn, bpmndi, di, dc, otherwise the first one.
         */
        private fun pickPreferred(pkgs: Set<String>): String {
            // For example, {"bpmn", "infra"} gives "infra" and {"dc", "di"} gives "di". With the
            // five keys loaded here, every possible set hits a preferred key, so the first()
            // fallback is not reached.
            if ("infra" in pkgs) return "infra"
            for (pref in listOf("bpmn", "bpmndi", "di", "dc")) {
                if (pref in pkgs) return pref
            }
            return pkgs.first()
        }

        /**
         * Compute the transitive subclass closure using class names directly.
         * Returns the closure and the direct super edges.
         */
        private fun computeSubclassClosure(
            packages: Map<String, MetaPackage>,
            classToPkgKey: Map<String, String>
        ): Pair<Map<String, Set<String>>, Map<String, Set<String>>> {
            // Edges are keyed by bare class name. If two packages declare the same name, the later
            // package in iteration order overwrites the earlier one, so infra's super list wins,
            // matching pickPreferred. Blank super names are dropped.
            val edges = mutableMapOf<String, Set<String>>()
            for ((_, pkg) in packages) {
                for ((_, cls) in pkg.classes) {
                    edges[cls.name] = cls.superNames.filter { it.isNotBlank() }.toSet()
                }
            }

            // memo holds each finished class's full superclass set and doubles as the returned
            // closure.
            val memo = mutableMapOf<String, Set<String>>()
            fun dfs(c: String, visiting: MutableSet<String>): Set<String> {
                memo[c]?.let { return it }
                // A class already on the current DFS path contributes nothing further, which stops
                // infinite recursion on cyclic super lists.
                if (!visiting.add(c)) return emptySet() // cycle guard
                val direct = edges[c] ?: emptySet()
                val all = mutableSetOf<String>()
                for (s in direct) {
                    all += s
                    // Both the direct super and everything above it are added. For example, with
                    // A→{B} and B→{C}, dfs(A) yields {B, C}.
                    all += dfs(s, visiting)
                }
                // Removing the class from the path after its supers are done lets a diamond, where
                // two supers share an ancestor, reach that ancestor through both branches.
                visiting.remove(c)
                // A super that never appears as a key in edges still gets an empty memo entry
                // here, so the closure also covers names that are referenced only as supers.
                return all.toSet().also { memo[c] = it }
            }
            // Each root starts with a fresh path set; memo makes later roots reuse earlier
            // results.
            for (c in edges.keys) dfs(c, mutableSetOf())
            return memo to edges
        }
    }

    /** Map an XML namespace URI to a package key, or null if no match. */
    fun packageKeyForXmlNamespace(nsUri: String?): String? =
        if (nsUri == null) null else xmlNsToPkgKey[nsUri]

    // ----- IRI helpers -----

    fun classIri(pkgKey: String, className: String): IRI =
        vf.createIRI(packages[pkgKey]?.baseIri ?: error("Unknown package key: $pkgKey"), className)

    /**
     * Property IRIs use the same package base as class IRIs, differing only by local name. An
     * unknown key throws rather than returning null.
     */
    fun propertyIri(pkgKey: String, propName: String): IRI =
        vf.createIRI(packages[pkgKey]?.baseIri ?: error("Unknown package key: $pkgKey"), propName)

    /** Resolve the package key that declares a class by name. */
    fun resolvePackageForClass(className: String): String? = classToPkgKey[className]

    /** Resolve the IRI of a class by name (searches all packages). */
    fun resolveClassIri(className: String): IRI {
        // Unlike resolvePackageForClass, this throws IllegalStateException for an unknown name.
        val pkgKey = resolvePackageForClass(className) ?: error("Unknown class: $className")
        return classIri(pkgKey, className)
    }

    // ----- lookups -----

    fun findClass(pkgKey: String, className: String): MetaClass? =
        packages[pkgKey]?.classes?.get(className)

    /**
     * True if [sub] is [sup] or a transitive subclass of [sup]. Crosses
     * packages (BPMN + BPMNDI etc.) because the subclass edges are collected
     * globally in [loadDefault]. Every class counts as a subclass of
     * [MetaModel.MOF_ELEMENT].
     */
    fun isSubclassOf(sub: String, sup: String): Boolean {
        // The identity check comes first so that names absent from the closure, such as unparsed
        // classes, still match themselves.
        if (sub == sup) return true
        // This returns true for any sub, even a name that is not in the model at all.
        if (sup == MOF_ELEMENT) return true
        return subclassClosure[sub]?.contains(sup) == true
    }

    /**
     * Source/target property names for a given relationship class.
     * SequenceFlow, MessageFlow, Association, DataAssociation, ConversationLink
     * and their subclasses → (sourceRef, targetRef); other Relationship
     * subclasses → (sources, targets); others → null.
     */
    fun relationshipEnds(className: String): Pair<String, String>? = when {
        // This branch is checked before Relationship, so a class matching both gets
        // sourceRef/targetRef. Subclasses match through the closure, so anything extending
        // DataAssociation also resolves here.
        REF_RELATIONSHIPS.any { isSubclassOf(className, it) } -> "sourceRef" to "targetRef"
        isSubclassOf(className, "Relationship") -> "sources" to "targets"
        else -> null
    }

    /**
     * True when `(className, propName)` is a declared same-document reference,
     * i.e. [className] is or extends a holder class listing [propName].
     */
    fun isSameDocumentReference(className: String, propName: String): Boolean =
        SAME_DOCUMENT_REFERENCES.any { (holder, props) ->
            propName in props && isSubclassOf(className, holder)
        }

    /** Find a property declared on [className] or any of its transitive parents. */
    fun findProperty(pkgKey: String, className: String, propName: String): MetaProperty? {
        // The search is depth-first: own properties first, then each super in declared order. The
        // first match wins, so a redeclaration on a subclass shadows the inherited one.
        val mc = findClass(pkgKey, className) ?: return null
        // Own properties first
        mc.properties.find { it.name == propName }?.let { return it }
        // Walk superclasses
        for (superName in mc.superNames) {
            // If a super name has no known package, the caller's package is tried. When findClass
            // then finds nothing, that branch simply returns null.
            val superPkg = resolvePackageForClass(superName) ?: pkgKey
            findProperty(superPkg, superName, propName)?.let { return it }
        }
        return null
    }

    /** Check if a named class in the given package is a data type. */
    fun isDataType(pkgKey: String, name: String): Boolean {
        // Both conditions are needed. The name must be a class entry of this package and also
        // appear among the data type names gathered from all packages.
        val pkg = packages[pkgKey] ?: return false
        return pkg.classes.containsKey(name) && name in dataTypeNames
    }

    // ----- disambiguation -----

    /**
     * Find a property by its declared type, walking superclasses.
     * Returns the first property whose typeName matches.
     */
    fun findPropertyByType(pkgKey: String, className: String, typeName: String): MetaProperty? {
        val mc = findClass(pkgKey, className) ?: return null
        // Matching is on typeName alone; when several properties share the type, the first in
        // declaration order is returned.
        mc.properties.find { it.typeName == typeName }?.let { return it }
        for (superName in mc.superNames) {
            val superPkg = resolvePackageForClass(superName) ?: pkgKey
            findPropertyByType(superPkg, superName, typeName)?.let { return it }
        }
        return null
    }

    /**
     * Walk the class hierarchy to find the declaring package for a given property.
     * The property may be declared on the class itself or on a superclass that
     * lives in a different package.
     */
    fun resolvePropertyPackage(pkgKey: String, className: String, propName: String): String? {
        val mc = findClass(pkgKey, className) ?: return null
        // This returns the package of the nearest declaring class found depth-first, which may
        // differ from pkgKey when the property is inherited across packages.
        if (mc.properties.any { it.name == propName }) return pkgKey
        for (superName in mc.superNames) {
            val superPkg = resolvePackageForClass(superName) ?: pkgKey
            resolvePropertyPackage(superPkg, superName, propName)?.let { return it }
        }
        return null
    }

    /**
     * Find the composite (CLASS) property on a class that can hold instances of [childClass].
     */
    fun findContainmentProperty(parentPkg: String, parentClass: String, childClass: String): MetaProperty? =
        findContainmentPropertyRecursive(parentPkg, parentClass, childClass, mutableSetOf())

    private fun findContainmentPropertyRecursive(
        parentPkg: String, parentClass: String, childClass: String, visited: MutableSet<String>
    ): MetaProperty? {
        // visited is keyed by class name, so a superclass reached through two paths is searched
        // only once.
        if (!visited.add(parentClass)) return null
        val mc = findClass(parentPkg, parentClass) ?: return null
        // Find a composite property whose type is a superclass of childClass
        val candidate = mc.properties.filter { it.isComposite && it.typeKind == TypeKind.CLASS }
            .filter { isSubclassOf(childClass, it.typeName) }
        // Only if this class has no matching composite property are its superclasses searched, so
        // a subclass's own property beats any inherited one. Because isSubclassOf treats every
        // name as extending "Element", a composite property typed Element matches any child.
        if (candidate.isNotEmpty()) {
            // Prefer the most specific (closest) match, then by name
            return candidate.minWith(compareBy({ distance(childClass, it.typeName) }, { it.name }))
        }
        // Walk superclasses
        for (superName in mc.superNames) {
            val superPkg = resolvePackageForClass(superName) ?: parentPkg
            findContainmentPropertyRecursive(superPkg, superName, childClass, visited)?.let { return it }
        }
        return null
    }

    /** Approximate distance in the class hierarchy (for disambiguation). */
    private fun distance(child: String, sup: String): Int {
        // This is a breadth-first walk up directSupers, one level per iteration. If child's supers
        // are {B} and B's are {A}, the frontiers are {child}, {B} and {A}, so the result is 2.
        if (child == sup) return 0
        // BFS up the direct-supers map to find distance
        val visited = mutableSetOf<String>()
        var frontier = setOf(child)
        var d = 0
        // The 100-level cap bounds the loop. An unreachable sup, such as "Element" when no class
        // lists it as a super, gives 999, so that candidate loses to any reachable one in minWith.
        while (frontier.isNotEmpty() && d < 100) {
            if (sup in frontier) return d
            val next = mutableSetOf<String>()
            for (c in frontier) {
                // Classes already expanded at an earlier level are skipped, so shared ancestors
                // are not expanded again.
                if (!visited.add(c)) continue
                next += directSupers[c] ?: emptySet()
            }
            frontier = next
            d++
        }
        return 999
    }
}
