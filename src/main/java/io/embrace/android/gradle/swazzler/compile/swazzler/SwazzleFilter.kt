package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Each skip list entry is a regex that is tested against a jar or class name, and kind only
 * chooses the label used in log lines.
 */
internal class SwazzleFilter(private val skipList: List<String>, private val kind: Kind) :
    Serializable {
    /**
     * When we are scanning the Jar inputs and directory inputs we can skip them if they match patterns that the user defines
     * in the build gradle file.
     */
    private val skipPatterns: List<Pattern> by lazy {
        // Compiling lazily means a malformed regex throws PatternSyntaxException on the first
        // shouldSkip call instead of during construction.
        buildPatternListOfRegex(skipList, kind.desc)
    }

    /**
     * Iterate and compile all the regex skip patterns and return it in a list.
     *
     * @param regexList The list of strings. All of which are valid regexes
     * @return A list of compiled patterns
     */
    private fun buildPatternListOfRegex(regexList: List<String>, kind: String): List<Pattern> {
        val compiledPatterns = ArrayList<Pattern>()
        val logger = Logger.newLogger(SwazzleFilter::class.java)
        for (regex in regexList) {
            logger.info("Found $kind {$regex} regex to skip swazzling ")
            val pattern = Pattern.compile(regex)
            compiledPatterns.add(pattern)
        }
        return compiledPatterns
    }

    enum class Kind(internal val desc: String) {
        JAR("jar"),
        CLASS("class")
    }

    fun shouldSkip(name: String): Boolean {
        for (pattern in skipPatterns) {
            val matcher = pattern.matcher(name)
            // find() is an unanchored match, so a pattern such as "okhttp" skips every name that
            // contains it anywhere, and callers must anchor with ^ or $ to be stricter.
            if (matcher.find()) {
                Logger.newLogger(SwazzleFilter::class.java)
                    .info("Skipping swazzling for {${kind.desc}=$name} since it matched {regex=${pattern.pattern()}}")
                return true
            }
        }
        // An empty skip list never skips anything.
        return false
    }
}
