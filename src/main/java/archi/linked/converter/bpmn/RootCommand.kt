/*
 * Defines the top-level picocli command, which groups the convert, validate, ontology and render
 * subcommands and adds standard help and version options.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.cli.ManifestVersionProvider
import picocli.CommandLine

@CommandLine.Command(
    name = "bpmn2linkedarchi",
    subcommands = [ConvertCommand::class, ValidateCommand::class, OntologyCommand::class, RenderCommand::class],
    versionProvider = ManifestVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Convert BPMN 2.0 XML to Linked.Archi RDF (named-graph dataset, CMOF-typed + arch: aligned)."],
)
class RootCommand : Runnable {
    /**
     * If no subcommand is given, the command prints its usage to standard output.
     */
    override fun run() { CommandLine(this).usage(System.out) }
}
