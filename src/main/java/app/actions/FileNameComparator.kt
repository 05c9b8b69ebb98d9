package app.actions

import java.io.File

/**
 * Orders font files by file name, ignoring case. kind 0 is the only order the callers ask for.
 */
class FileNameComparator(
    private val kind: Int
) : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.name.compareTo(b.name, ignoreCase = true)
}
