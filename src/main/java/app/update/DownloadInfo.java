/*
 * Immutable value describing one available update: where to fetch it, its hash, build number,
 * version name and optional size, with field-by-field equality, hashing and a readable string
 * form.
 */
package app.update;

import java.net.URL;

public final class DownloadInfo {
    public final URL url;
    public final String hash;
    public final long build;
    public final String versionName;
    public final Long size;

    public DownloadInfo(URL url, String hash, long build, String versionName, Long size) {
        this.url = url;
        this.hash = hash;
        this.build = build;
        this.versionName = versionName;
        this.size = size;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadInfo d)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.url, d.url)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hash, d.hash)) return false;
        if (this.build != d.build) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.versionName, d.versionName)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.size, d.size)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes the fields in declaration order with the factor 31. url is dereferenced directly
        // and so must be non-null, while a null size adds 0.
        int result = this.url.hashCode();
        result = util.StringFormat.mixHash(31 * result, 31, this.hash);
        result = Long.hashCode(this.build) + result;
        result = util.StringFormat.mixHash(31 * result, 31, this.versionName);
        result = result + (this.size == null ? 0 : this.size.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        URL u = this.url;
        String h = this.hash;
        long b = this.build;
        String v = this.versionName;
        Long s = this.size;
        return "Download(url=" + u + ", hash=" + h + ", build=" + b + ", versionName=" + v + ", size=" + s + ")";
    }
}
