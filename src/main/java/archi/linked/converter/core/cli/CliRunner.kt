/*
 * Runs a picocli root command and turns what it throws into an exit status: a user's mistake gives
 * a one-line message and status 2, anything else a stack trace and status 2 as well.
 */
package archi.linked.converter.core.cli

import java.io.FileNotFoundException
import java.nio.file.NoSuchFileException
import picocli.CommandLine

object CliRunner {

    /** Executes [root] with [args] and returns the exit status. */
    fun run(root: Any, args: Array<String>): Int {
        val cl = CommandLine(root)
        cl.executionExceptionHandler = CommandLine.IExecutionExceptionHandler { ex, cmd, _ ->
            cmd.err.println("[ERROR] ${oneLine(ex)}")
            if (!isUserError(ex)) ex.printStackTrace(cmd.err)
            2
        }
        cl.parameterExceptionHandler = CommandLine.IParameterExceptionHandler { ex, _ ->
            ex.commandLine.err.println("[ERROR] ${oneLine(ex)}")
            ex.commandLine.err.println("Try '${ex.commandLine.commandSpec.qualifiedName()} --help' for more information.")
            2
        }
        return cl.execute(*args)
    }

    /** True for a mistake in what the user gave (arguments, files), as opposed to a fault. */
    fun isUserError(ex: Throwable): Boolean =
        ex is IllegalArgumentException || ex is CommandLine.ParameterException ||
            ex is FileNotFoundException || ex is NoSuchFileException

    private fun oneLine(ex: Throwable): String =
        (ex.message ?: ex.javaClass.simpleName).lines().joinToString(" ") { it.trim() }.trim()
}
