/*
 * Keeps local working copies of folders picked through the Storage Access Framework, and maps each
 * local root path to a document tree URI stored in shared preferences. findRootFor resolves a file
 * path to its root. listChildren, ensureFolder and createDocument walk and build the tree,
 * copyFromTree pulls a tree down, and uploadTree pushes a local folder back. refreshWorkingCopy
 * swaps in a fresh copy through a pending folder and a backup, so a failure leaves the old copy in
 * place.
 */
package app.update

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import java.util.UUID

internal class ResourceDirectory(@JvmField val context: Context) {
    @JvmField val resolver: ContentResolver = context.contentResolver
    @JvmField val prefs = context.getSharedPreferences("resource_directory_roots", Context.MODE_PRIVATE)

    fun findRootFor(key: String): Pair<File, Uri>? {
        val target = File(key).canonicalFile
        // Matches a stored root that equals the canonical path or is an ancestor of it. The
        // separator suffix keeps /a/bc from matching the root /a/b.
        val entry = prefs.all.entries.firstOrNull { target.path == it.key || target.path.startsWith("${it.key}${File.separator}") }
            ?: return null
        // Values are cast to String, so every stored entry must be a string URI.
        return Pair(File(entry.key), Uri.parse(entry.value as String))
    }

    fun listChildren(folder: Uri): ArrayList<DocumentEntry> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getDocumentId(folder))
        val result = ArrayList<DocumentEntry>()
        resolver.query(children, arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        ), null, null, null).use { cursor ->
            if (cursor == null) throw IOException("Cannot read selected folder")
            while (cursor.moveToNext()) {
                val name = cursor.getString(1)
                // Rejects names that could point outside the target once used as a local file
                // name, and one bad child fails the whole listing.
                if (name.isEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) throw IllegalArgumentException("Invalid document name")
                result.add(DocumentEntry(
                    DocumentsContract.buildDocumentUriUsingTree(folder, cursor.getString(0)),
                    name, cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                ))
            }
        }
        return result
    }

    fun createDocument(parent: Uri, name: String, mimeType: String): Uri = DocumentsContract.createDocument(
        resolver, parent, mimeType, name,
    ) ?: throw IOException("Cannot create $name")

    fun ensureFolder(parent: Uri, name: String): Uri {
        // Reuses an existing child with that name if it is a folder; a file with the same name is
        // an error and is not replaced.
        listChildren(parent).firstOrNull { it.name == name }?.let {
            if (!it.directory) throw IOException("A file already uses folder name $name")
            return it.uri
        }
        return createDocument(parent, name, DocumentsContract.Document.MIME_TYPE_DIR)
    }

    fun copyFromTree(folder: Uri, target: File) {
        // mkdirs returns false when the folder already exists, so the isDirectory check accepts
        // that case.
        if (!target.mkdirs() && !target.isDirectory) throw IOException("Cannot create working folder")
        listChildren(folder).forEach { child ->
            if (child.name.startsWith(".pending-") || child.name.startsWith(".backup-") ||
                child.name.startsWith(".permission-") || child.name.startsWith("pl-pending-") ||
                child.name.startsWith("pl-backup-") || child.name.startsWith("pl-permission-")) {
                return@forEach
            }
            val destination = File(target, child.name)
            if (child.directory) copyFromTree(child.uri, destination)
            else resolver.openInputStream(child.uri).use { input ->
                if (input == null) throw IOException("Cannot read ${child.name}")
                destination.outputStream().use(input::copyTo)
            }
        }
    }

    fun refreshWorkingCopy(id: String) {
        val root = findRootFor(id) ?: return
        val working = root.first
        val folder = root.second
        // The pending and backup folders are siblings of the working copy, so the renames stay
        // within one directory.
        val parent = working.parentFile!!
        parent.mkdirs()
        val pending = File(parent, ".pending-${UUID.randomUUID()}")
        val backup = File(parent, ".backup-${UUID.randomUUID()}")
        try {
            copyFromTree(folder, pending)
            // The order is: fill pending, move the old copy aside, move pending into place, then
            // delete the backup.
            if (working.exists() && !working.renameTo(backup)) throw IOException("Cannot refresh working copy")
            if (!pending.renameTo(working)) throw IOException("Cannot install working copy")
            backup.deleteRecursively()
        } catch (failure: Exception) {
            // If the old copy was moved aside but the new one never took its place, the old copy
            // is restored before the error is rethrown.
            if (!working.exists() && backup.exists()) backup.renameTo(working)
            throw failure
        } finally {
            // Runs on every path; after a successful rename pending no longer exists, so this only
            // clears leftovers.
            pending.deleteRecursively()
        }
    }

    fun deleteDocument(uri: Uri) {
        if (!DocumentsContract.deleteDocument(resolver, uri)) throw IOException("Cannot delete document")
    }

    fun renameDocument(uri: Uri, name: String): Uri = DocumentsContract.renameDocument(resolver, uri, name)
        ?: throw IOException("Cannot rename document")

    fun uploadTree(folder: Uri, source: File) {
        source.listFiles()?.forEach { file ->
            if (file.isDirectory) uploadTree(ensureFolder(folder, file.name), file)
            else {
                // The type comes from the lowercased extension. For example, Track.MP3 becomes
                // audio/mpeg, and a name with no dot gets application/octet-stream.
                val extension = file.name.substringAfterLast('.', "").lowercase()
                val mime = when (extension) {
                    "mp3" -> "audio/mpeg"; "json" -> "application/json"; else -> "application/octet-stream"
                }
                createDocument(folder, file.name, mime).let { uri ->
                    resolver.openOutputStream(uri, "wt").use { output ->
                        if (output == null) throw IOException("Cannot write ${file.name}")
                        file.inputStream().use { it.copyTo(output) }
                    }
                }
            }
        } ?: throw IOException("Cannot read working copy")
    }

}
