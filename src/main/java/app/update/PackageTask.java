/*
 * Performs resource-folder work as a Kotlin Function0, with kind choosing the branch and deciding
 * how the three untyped fields are cast. Kind 0 finishes a folder pick: it persists the tree
 * grant, settles on the app's folder inside the tree, and proves it can create, write, rename and
 * delete a probe file there. It then stores a local directory path mapped to that folder in
 * preferences, refreshes it and returns the path. Kind 1 serves a channel call for a local package
 * path: refresh it, publish it into the tree by staging and swapping, or delete its tree copy.
 * Other kinds delegate to helper objects.
 */
package app.update;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.fafanfang.pokerlight.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class PackageTask implements Function0<Object> {
    /**
     * Selects the branch in invoke: 0 authorizes a picked folder, 1 handles a method-channel call,
     * and any other value takes the default branch.
     */
    public final int kind;
    /**
     * The runtime type of target, argument and extra depends on kind, because invoke casts them
     * blindly; a kind paired with the wrong objects fails with ClassCastException.
     */
    public final Object target;
    public final Object argument;
    public final Object extra;

    /**
     * General constructor; note that kind comes last here, after the three objects.
     */
    public PackageTask(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Kind 1 constructor: the channel call is stored in argument and the requested local path in
     * extra, which is where invoke reads them.
     */
    public PackageTask(MethodCall call, MainActivity target, String argument) {
        kind = 1;
        this.argument = call;
        this.target = target;
        this.extra = argument;
    }

    /**
     * All branches run inside one try, so any Throwable, checked or not, leaves invoke unchanged
     * even though Function0.invoke declares no exceptions.
     */
    @Override
    public Object invoke() {
        try {
            switch (kind) {
                case 0: {
                    MainActivity target = (MainActivity) this.target;
                    Uri tree = (Uri) this.argument;
                    Intent data = (Intent) this.extra;
                    ResourceDirectory resources = target.resourceDirectory.getValue();
                    // A null intent yields flags 0, which fails the read/write check below and
                    // surfaces as a FolderAccessException for step authorize.
                    int requestedFlags = data != null ? data.getFlags() : 0;
                    // Only the read and write bits are passed on to takePersistableUriPermission,
                    // and other bits are masked off; for example, requested flags 0x43 (read,
                    // write, persistable) become 0x3.
                    int actualFlags = requestedFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // operation is reassigned before each stage, so the exception built in the
                    // catch at the end names the last stage that was entered.
                    String operation = "authorize";
                    try {
                        if ((requestedFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0 || (requestedFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0)
                            throw new SecurityException("Read and write folder access is required");
                        // Persisting the grant keeps access to the tree after the app restarts,
                        // not only for this session.
                        resources.resolver.takePersistableUriPermission(tree, actualFlags);

                        operation = "folder";
                        // A tree URI is not itself a document; this builds the URI of the tree's
                        // root document so it can be queried and used as a parent.
                        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                        Objects.requireNonNull(root);
                        String name = null;
                        try (Cursor cursor = resources.resolver.query(root, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                            // Only the first row's display name is read; a null cursor or an empty
                            // result leaves name null, which is treated as a vanished folder.
                            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                        }
                        if (name == null) throw new IOException("Selected folder no longer exists");
                        // If the picked folder already has the app folder's name, in any letter
                        // case, it is used as is; otherwise ensureFolder supplies a child of that
                        // name, so picking the parent folder also works.
                        Uri targetRoot = name.equalsIgnoreCase("PokerLight") ? root : resources.ensureFolder(root, "PokerLight");
                        operation = "create";
                        // Probe write access with a temporary file that is renamed and removed again.
                        Uri probe = resources.createDocument(targetRoot, "pl-permission-" + UUID.randomUUID() + ".tmp", "application/octet-stream");
                        // The final delete uses the URI that renameDocument returns rather than
                        // probe, since the renamed document is addressed through that value.
                        Uri renamed;
                        try {
                            try {
                                try (OutputStream output = resources.resolver.openOutputStream(probe, "")) {
                                    if (output == null) throw new IOException("Cannot write to selected folder");
                                    output.write(new byte[]{1});
                                }
                            } catch (Exception failure) {
                                // Open and write failures are relabelled as step write, although
                                // the stage began as create; the rethrow reaches the outer
                                // handler, which deletes the probe.
                                operation = "write";
                                throw failure;
                            }
                            operation = "rename";
                            // A second random name exercises rename permission without risking a
                            // clash with an existing file.
                            renamed = resources.renameDocument(probe, "pl-permission-" + UUID.randomUUID() + ".tmp");
                        } catch (Exception failure) {
                            // After a failed write or rename the probe is deleted so no temporary
                            // file is left behind; a cleanup error is attached as suppressed so
                            // the original failure is still what gets reported.
                            try {
                                resources.deleteDocument(probe);
                            } catch (Exception cleanupFailure) {
                                failure.addSuppressed(cleanupFailure);
                            }
                            throw failure;
                        }
                        operation = "delete";
                        // Deleting the renamed probe completes the permission check; if it fails
                        // the renamed file stays and the step reported is delete.
                        resources.deleteDocument(renamed);
                        operation = "cache";
                        // The local directory name is derived from a hash of the selected document.
                        String logicalRoot = targetRoot.getAuthority() + ":" + DocumentsContract.getDocumentId(targetRoot);
                        String diskName = "";
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] hash = digest.digest(logicalRoot.getBytes(StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        sb.append(diskName);
                        int count = 0;
                        for (byte b : hash) {
                            count++;
                            if (count > 1) sb.append(diskName);
                            sb.append(String.format(diskName, Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                        }
                        sb.append(diskName);
                        diskName = sb.toString();
                        // Canonicalizing gives a single spelling of the path, which is used both
                        // as the preferences key and as the returned value.
                        File directory = new File(resources.context.getFilesDir(), "saf_resource_packs/" + diskName + "/PokerLight").getCanonicalFile();
                        // commit writes synchronously and reports failure, which becomes an
                        // IOException under step cache; an existing key is overwritten, so the
                        // path is re-mapped to the newly picked tree.
                        if (!resources.prefs.edit().putString(directory.getAbsolutePath(), targetRoot.toString()).commit())
                            throw new IOException("Cannot retain selected folder");
                        operation = "read";
                        // This runs only after the mapping has been saved, and any failure here is
                        // reported as step read.
                        resources.refreshWorkingCopy(directory.getAbsolutePath());
                        return directory.getAbsolutePath();
                    } catch (Exception failure) {
                        // Every failure in this branch, including the SecurityException for
                        // missing flags, is wrapped together with the last step reached, the
                        // tree's authority and the raw requested flags.
                        throw new FolderAccessException(operation, tree.getAuthority(), requestedFlags, failure);
                    }
                }
                case 1: {
                    MethodCall call = (MethodCall) this.argument;
                    MainActivity target = (MainActivity) this.target;
                    // For kind 1, extra carries the local path the channel sent as its path
                    // argument.
                    String requestedPath = (String) extra;
                    // Any method other than refresh and publish falls through to default, which
                    // deletes; the channel handler only sends refresh, publish or delete to this
                    // task.
                    switch (call.method) {
                        case "refresh":
                            target.resourceDirectory.getValue().refreshWorkingCopy(requestedPath);
                            return null;
                        case "publish": {
                            ResourceDirectory resources = target.resourceDirectory.getValue();
                            // findRootFor pairs the local path with a root directory and its tree
                            // URI; when it returns null, nothing is published and the call still
                            // returns null.
                            Pair<File, Uri> mapping = resources.findRootFor(requestedPath);
                            if (mapping != null) {
                                File root = mapping.getFirst();
                                Uri rootUri = mapping.getSecond();
                                File packageDir = new File(requestedPath).getCanonicalFile();
                                // The root itself, or a path that is not an existing directory, is
                                // rejected, so only a folder below the root can be published.
                                if (Objects.equals(packageDir, root) || !packageDir.isDirectory())
                                    throw new IllegalArgumentException("Expected a resource package folder");
                                // Make sure each folder along the relative path exists in the document tree.
                                Iterator iterator = kotlin.collections.CollectionsKt.dropLast(kotlin.text.StringsKt.split(kotlin.io.FilesKt.getInvariantSeparatorsPath(kotlin.io.FilesKt.relativeTo(packageDir, root)), new char[]{}, false, 0), 1).iterator();
                                // parent walks down from the tree root to the folder that should
                                // hold the package; dropLast leaves out the final segment, the
                                // package name itself.
                                Uri parent = rootUri;
                                while (iterator.hasNext()) {
                                    parent = resources.ensureFolder(parent, (String) iterator.next());
                                }
                                // Looks for a child that already has the package's name; a file
                                // with that name blocks publishing, while a folder becomes the
                                // package to replace.
                                DocumentEntry existing = null;
                                for (DocumentEntry entry : resources.listChildren(parent)) {
                                    if (entry.name.equals(packageDir.getName())) {
                                        existing = entry;
                                        break;
                                    }
                                }
                                if (existing != null && !existing.directory)
                                    throw new IOException("Package name is already a file");
                                // The package is built under a pending name and swapped in once complete.
                                Uri pending = resources.createDocument(parent, "pl-pending-" + UUID.randomUUID(), "vnd.android.document/directory");
                                // backup is set only after the old package has been renamed aside,
                                // so the handlers below know whether there is anything to restore
                                // or remove.
                                Uri backup = null;
                                try {
                                    try {
                                        // The whole local package goes into the pending folder
                                        // first, so a failed upload leaves the visible package
                                        // untouched.
                                        resources.uploadTree(pending, packageDir);
                                        File audio = new File(root, "");
                                        if (audio.isFile()) {
                                            Uri audioFolder = resources.ensureFolder(rootUri, "");
                                            boolean present = false;
                                            for (DocumentEntry entry : resources.listChildren(audioFolder)) {
                                                if (entry.name.equals("")) {
                                                    present = true;
                                                    break;
                                                }
                                            }
                                            if (!present) {
                                                Uri audioUri = resources.createDocument(audioFolder, "pl-pending-" + UUID.randomUUID() + "", "audio/mpeg");
                                                try {
                                                    OutputStream stream = resources.resolver.openOutputStream(audioUri, "");
                                                    if (stream == null) throw new IOException("Cannot write low battery audio");
                                                    try (OutputStream output = stream; FileInputStream input = new FileInputStream(audio)) {
                                                        byte[] buffer = new byte[8192];
                                                        int read;
                                                        while ((read = input.read(buffer)) >= 0) {
                                                            output.write(buffer, 0, read);
                                                        }
                                                    }
                                                    resources.renameDocument(audioUri, "");
                                                } catch (Exception failure) {
                                                    try {
                                                        resources.deleteDocument(audioUri);
                                                    } catch (Throwable ignored) {
                                                        // Best-effort cleanup of the partial audio file.
                                                    }
                                                    throw failure;
                                                }
                                            }
                                        }
                                        // Swap step: the old package is renamed to a random backup
                                        // name, then the pending folder takes the package name, so
                                        // at no point do two children share that name.
                                        if (existing != null) {
                                            backup = resources.renameDocument(existing.uri, "pl-backup-" + UUID.randomUUID());
                                        }
                                        resources.renameDocument(pending, packageDir.getName());
                                    } catch (Exception failure) {
                                        // Give the previous package its name back.
                                        if (backup != null) {
                                            try {
                                                resources.renameDocument(backup, packageDir.getName());
                                            } catch (Exception restoreFailure) {
                                                // A failed restore is kept as suppressed, so the
                                                // error that stopped the publish is still the one
                                                // thrown.
                                                failure.addSuppressed(restoreFailure);
                                            }
                                        }
                                        throw failure;
                                    }
                                } catch (Throwable failure) {
                                    // Reached for every failure in the staging block, after any
                                    // restore attempt; removal of the pending folder is tried, and
                                    // its own errors are ignored so the original failure
                                    // propagates.
                                    try {
                                        resources.deleteDocument(pending);
                                    } catch (Throwable ignored) {
                                        // Best-effort cleanup of the pending folder.
                                    }
                                    throw failure;
                                }
                                // The old package is deleted only once the new one holds its name,
                                // and only then.
                                if (backup != null) {
                                    try {
                                        resources.deleteDocument(backup);
                                    } catch (Throwable ignored) {
                                        // A leftover backup does not fail the publish.
                                    }
                                }
                            }
                            return null;
                        }
                        default: {
                            ResourceDirectory resources = target.resourceDirectory.getValue();
                            Pair<File, Uri> mapping = resources.findRootFor(requestedPath);
                            if (mapping != null) {
                                File root = mapping.getFirst();
                                Uri current = mapping.getSecond();
                                File packageDir = new File(requestedPath).getCanonicalFile();
                                // The root itself may not be deleted; any other path, whether it
                                // exists or not, is looked up segment by segment in the tree.
                                if (Objects.equals(packageDir, root))
                                    throw new IllegalArgumentException("Cannot delete the resource root");
                                Objects.requireNonNull(packageDir);
                                // Follow the relative path through the document tree; a missing segment leaves nothing to delete.
                                for (String segment : (List<String>) kotlin.text.StringsKt.split(kotlin.io.FilesKt.getInvariantSeparatorsPath(kotlin.io.FilesKt.relativeTo(packageDir, root)), new char[]{}, false, 0)) {
                                    DocumentEntry match = null;
                                    if (current != null) {
                                        for (DocumentEntry entry : resources.listChildren(current)) {
                                            if (entry.name.equals(segment)) {
                                                match = entry;
                                                break;
                                            }
                                        }
                                    }
                                    // Once a segment has no match, current stays null and later
                                    // segments are skipped, so nothing is deleted; for example,
                                    // with path a/b/c, if a has no child b, then current is still
                                    // null at c.
                                    current = match != null ? match.uri : null;
                                }
                                if (current != null) {
                                    // Deletes whatever document the full path resolved to, whether
                                    // a folder or a file.
                                    resources.deleteDocument(current);
                                }
                            }
                            // Returns null whether or not anything was found or deleted.
                            return null;
                        }
                    }
                }
                // Any other kind casts its fields to the helper types and returns the result of
                // the call made on them; mismatched objects fail with ClassCastException.
                default: {
                    a4.d_2 helper = (a4.d_2) target;
                    a4.k_2 key = (a4.k_2) argument;
                    a4.a_2 source = (a4.a_2) extra;
                    com.bumptech.glide.c_2 glide = helper.b;
                    Objects.requireNonNull(glide);
                    List list = key.a();
                    return glide.g(source.h.d, list);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable without wrapping it; the generic return type only
            // lets this line compile as a throw statement.
            throw PackageTask.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions, which invoke() cannot declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the Throwable is thrown as it is;
        // the method never returns normally.
        throw (T) thrown;
    }
}
