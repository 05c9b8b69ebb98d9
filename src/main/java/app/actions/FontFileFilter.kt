/*
 * Accepts regular files ending in .ttf or .otf in any letter case.
 */
package app.actions

import java.io.File
import java.io.FileFilter

class FontFileFilter : FileFilter {
    override fun accept(pathname: File): Boolean =
        pathname.isFile && (pathname.name.endsWith(".ttf", true) ||
                pathname.name.endsWith(".otf", true))
}
