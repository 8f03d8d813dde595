/*
 * Runs the root command through the CLI runner and exits the process with the status it returns.
 */
package archi.linked.converter.bpmn

import archi.linked.converter.core.cli.CliRunner
import kotlin.system.exitProcess

/** Command-line entry point. */
fun main(args: Array<String>) {
    exitProcess(CliRunner.run(RootCommand(), args))
}
