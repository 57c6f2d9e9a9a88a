/*
 * Immutable value for one child of a document tree, compared by name in the package code: its
 * document URI, display name and whether it is a folder. Two entries are equal only when all three
 * fields match.
 */
package app.update;

import android.net.Uri;

import java.util.Objects;

public final class DocumentEntry {
    public final Uri uri;
    public final String name;
    public final boolean directory;

    public DocumentEntry(Uri uri, String name, boolean directory) {
        this.uri = uri;
        this.name = name;
        this.directory = directory;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DocumentEntry)) return false;
        DocumentEntry that = (DocumentEntry) other;
        if (!Objects.equals(this.uri, that.uri)) return false;
        if (!Objects.equals(this.name, that.name)) return false;
        return this.directory == that.directory;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the multiply-by-31 scheme, so
        // equal entries get equal hashes.
        int result = uri.hashCode();
        result = result * 31 + name.hashCode();
        return result * 31 + Boolean.hashCode(directory);
    }

    @Override
    public String toString() {
        return "Entry(uri=" + uri + ", name=" + name + ", directory=" + directory + ")";
    }
}
