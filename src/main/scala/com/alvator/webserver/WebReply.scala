/*
 * Renders line-based templates from named content into HTML text. Content comes from a chain of
 * suppliers, and the first supplier that has a name wins. processLine reads one line at a time and
 * keeps a pass flag that decides whether lines are written. It expands $key lines,
 * #ifdef/#ifndef/#else/#endif directives and #include lines, and substitutes values from pfss into
 * every other kept line.
 */
package com.alvator.webserver

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import java.io._

import I18N._

object WebReply {
    trait Supplier {
        def content(name: String, language: Language): Option[String]
    }

    object Supplier {
        val empty = new Supplier {
            def content(name: String, language: Language) = None
        }
    }

    /**
     * s is asked first, and next is asked only when s returns None, so a chain returns the first
     * Some found.
     */
    final case class SupplyChain(s: Supplier, next: Supplier) extends Supplier {
        def content(name: String, language: Language) =
            s.content(name, language) orElse next.content(name, language)
    }

    final case class ProcessState(
        br: BufferedReader,
        w: Writer,
        language: Language,
        pfss: PartialFunction[String, String]
    )

    /**
     * & is escaped first so the entities added by later replacements are not escaped again. For
     * example, "a<b" becomes "a&lt;b", and a literal "&lt;" becomes "&amp;lt;".
     */
    def safeOutput(s: String): String = {
        s.replace("&", "&amp;").
            replace("<", "&lt;").
            replace(">", "&gt;").
            replace("\"", "&quot;").
            replace("+", "{plus}").
            replace("%", "{percent}")
    }
}

class WebReply(webFile: WebTree) extends LoggingHelper2 {
    import WebReply._

    private var supplier: Supplier = SupplyChain(webFile, Supplier.empty)

    def addSupplier(s: Supplier): Unit = {
        // Each new supplier is put in front, so the most recently added one is asked first and
        // webFile is asked last.
        supplier = SupplyChain(s, supplier)
    }

    def buildHtml(name: String, pfss: PartialFunction[String, String]): Option[String] =
        buildHtml(name, EmptyLanguage, pfss)

    def buildHtml(name: String, language: Language, pfss: PartialFunction[String, String]): Option[String] = {
        // Returns None when no supplier has content for name, and otherwise returns the fully
        // processed text.
        supplier.content(name, language).map { text =>
            val out = new StringWriter
            process(new StringReader(text), out, language, pfss, true)
            out.toString
        }
    }

    def sendHtml(r: Reader, w: Writer, pfss: PartialFunction[String, String]): Unit = {
        process(r, w, EmptyLanguage, pfss, true)
    }

    def sendHtml(r: Reader, w: Writer, language: Language, pfss: PartialFunction[String, String]): Unit = {
        process(r, w, language, pfss, true)
    }

    def process(
        in: String,
        language: Language,
        pfss: PartialFunction[String, String],
        initialPass: Boolean = true
    ): String = {
        val w = new StringWriter
        processLine(ProcessState(new BufferedReader(new StringReader(in)), w, language, pfss), initialPass)
        w.toString
    }

    def process(
        r: Reader,
        w: Writer,
        language: Language,
        pfss: PartialFunction[String, String],
        initialPass: Boolean
    ): Unit = {
        // An existing BufferedReader is reused, so an include's reader is not wrapped a second
        // time.
        val reader = r match {
            case br: BufferedReader => br
            case r => new BufferedReader(r)
        }
        processLine(ProcessState(reader, w, language, pfss), initialPass)
        w.flush()
    }

    // Handles "$key" lines, #ifdef/#ifndef/#else/#endif directives and #include, one line per step
    @scala.annotation.tailrec
    private def processLine(state: ProcessState, pass: Boolean): Unit = {
        // A null from readLine marks the end of input and stops the recursion.
        state.br.readLine() match {
            case null => // Done
            // A missing key still writes the newline, so "$title" with no title becomes an empty
            // line. Values are escaped through safeOutput.
            case line if line.startsWith("$") && pass =>
                val key = line.substring(1).trim()
                if (state.pfss.isDefinedAt(key)) {
                    state.w.append(safeOutput(state.pfss(key)))
                }
                state.w.append('\n')
                processLine(state, pass)
            case line if line.startsWith("#ifdef ") =>
                // pass is replaced by the test result rather than combined with the current value.
                processLine(state, state.pfss.isDefinedAt(line.substring(7).trim()))
            case line if line.startsWith("#ifndef ") =>
                processLine(state, !state.pfss.isDefinedAt(line.substring(8).trim()))
            case line if line.startsWith("#else") =>
                // Flips the current pass flag, so the lines that follow are written exactly when
                // the preceding ones were skipped.
                processLine(state, !pass)
            case line if line.startsWith("#endif") =>
                // Writing resumes unconditionally after #endif.
                processLine(state, true)
            case line if line.startsWith("#include ") && pass =>
                // The name is everything after "#include " and is not trimmed. The included text
                // is rendered into the same writer and starts with pass true.
                val name = line.substring(9)
                supplier.content(name, state.language) match {
                    case Some(text) =>
                        sendHtml(new StringReader(text), state.w, state.language, state.pfss)
                    case None =>
                        log.warn(s"Can't include $name")
                }
                processLine(state, pass)
            case line =>
                // Skipped lines write nothing, not even their newline.
                if (pass) {
                    state.w.append(Template(line).substitute(state.pfss.lift))
                    state.w.append('\n')
                }
                processLine(state, pass)
        }
    }
}
