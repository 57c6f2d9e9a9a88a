/*
 * Drives the resource directory channel against FolderDocumentsProvider instances backed by real
 * folders, so every outcome can be checked on disk. map stores, in the resource_directory_roots
 * preferences, the working-copy path as key and the tree document URI of its device folder as
 * value. refresh, publish and delete use that mapping to move files between the working copy under
 * the app's files directory and the device folder. choose goes through the tree picker, whose
 * result the test feeds back through the shadow activity. Failures are read from the reply
 * envelope, whose second entry is the message.
 */
package com.fafanfang.pokerlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import device.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceDirectoryTest {
    static final String DIRECTORY = "pokerlight/resource_directory";
    /**
     * A picked tree must carry both grants; a read-only grant alone is refused.
     */
    static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    MainActivity activity;
    Dart dart;
    File device;
    File working;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new Dart(activity);
        // device is the provider's root folder on disk, so files written under it appear as
        // documents of device.documents.
        device = register("device.documents", FolderDocumentsProvider.Registered.class);
        // The same File supplies both the preferences key in map and the path arguments, so the
        // two always match.
        working = new File(activity.getFilesDir(), "saf_resource_packs/test/PokerLight").getCanonicalFile();
    }

    /**
     * Builds and creates the provider under the given authority and returns its folder on disk.
     * publishRules uses it to swap in a failing provider.
     */
    static File register(String authority, Class<? extends FolderDocumentsProvider.Registered> type) {
        return Robolectric.buildContentProvider(type).create(authority).get().documents.rootFolder();
    }

    /** Records the folder mapping as choose would, for the device folder PokerLight under authority. */
    void map(String authority) {
        new File(device, "PokerLight").mkdirs();
        // Document id root/PokerLight inside the tree whose root document id is root.
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(authority, "root"), "root/PokerLight");
        // commit writes synchronously and returns whether it succeeded, which assertTrue checks.
        assertTrue(activity.getSharedPreferences("resource_directory_roots", Context.MODE_PRIVATE).edit()
                .putString(working.getPath(), folder.toString()).commit());
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders so nested package paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static Map<String, Object> path(File file) {
        return Map.of("path", file.getPath());
    }

    Dart.Reply choose(Intent picked) {
        Dart.Reply reply = dart.call(DIRECTORY, "choose", null);
        // Takes the picker launched for a result; its intent must be the document tree picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A null pick is fed back as a cancelled result with no data.
        shadowOf(activity).receiveResult(picker, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        return reply;
    }

    Intent picked(int flags) {
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("device.documents", "root")).addFlags(flags);
    }

    @Test
    public void chooseCreatesTheFolderAndProbesWriting() {
        Dart.Reply reply = choose(picked(READ_WRITE));
        // The probe opens its file with PackageTask's hidden empty mode, which the provider refuses.
        assertEquals("resource_failed", reply.await().error());
        // The provider's refusal reaches Dart as the second envelope entry.
        assertEquals("Bad mode: ", reply.envelope.get(1));
        assertTrue(new File(device, "PokerLight").isDirectory());
        // The folder is created and the failed probe leaves no file in it, while the tree
        // permission is still persisted.
        assertEquals(0, new File(device, "PokerLight").list().length);
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void chooseRules() throws Exception {
        // A cancelled pick answers with null.
        assertNull(choose(null).await().value());
        dart.call(DIRECTORY, "choose", null);
        // While one picker is pending, a second choose is refused as picker_busy. The next line
        // cancels the pending one so later picks start clean.
        assertEquals("picker_busy", dart.call(DIRECTORY, "choose", null).error());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Dart.Reply readOnly = choose(picked(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals("Read and write folder access is required", readOnly.await().envelope.get(1));
        // A plain file standing where the folder would go is refused by name.
        write(new File(device, "PokerLight"), "a file");
        assertEquals("A file already uses folder name PokerLight", choose(picked(READ_WRITE)).await().envelope.get(1));
    }

    @Test
    public void refreshReplacesTheWorkingCopy() throws Exception {
        map("device.documents");
        write(new File(device, "PokerLight/deck/cards.json"), "{\"cards\":52}");
        // Entries starting with .pending- in the device folder are not copied into the working
        // copy.
        write(new File(device, "PokerLight/.pending-old/left.json"), "{}");
        write(new File(working, "stale.json"), "{}");
        // A successful refresh replaces the working copy: new files arrive, stale ones go, and no
        // temporary sibling remains beside it.
        assertNull(dart.call(DIRECTORY, "refresh", path(working)).await().value());
        assertEquals("{\"cards\":52}", Files.readString(new File(working, "deck/cards.json").toPath()));
        assertFalse(new File(working, "stale.json").exists());
        assertFalse(new File(working, ".pending-old").exists());
        assertEquals(Arrays.asList("PokerLight"), Arrays.asList(working.getParentFile().list()));
    }

    @Test
    public void refreshRefusesInvalidNamesAndKeepsTheOldCopy() throws Exception {
        map("device.documents");
        // A backslash in a device document name fails the whole refresh and leaves the working
        // copy unchanged.
        write(new File(device, "PokerLight/bad\\name.json"), "{}");
        write(new File(working, "kept.json"), "{}");
        Dart.Reply reply = dart.call(DIRECTORY, "refresh", path(working)).await();
        assertEquals("Invalid document name", reply.envelope.get(1));
        assertTrue(new File(working, "kept.json").exists());
    }

    @Test
    public void publishSwapsThePackageIn() throws Exception {
        map("device.documents");
        write(new File(device, "PokerLight/deck/old.json"), "old");
        write(new File(working, "deck/cards.json"), "new");
        write(new File(working, "deck/sounds/win.mp3"), "mp3");
        // publish takes one package folder under the working copy and replaces the device package
        // of the same name as a whole, nested folders included, leaving no pending folder behind.
        assertNull(dart.call(DIRECTORY, "publish", path(new File(working, "deck"))).await().value());
        assertEquals(Arrays.asList("deck"), Arrays.asList(new File(device, "PokerLight").list()));
        assertEquals("new", Files.readString(new File(device, "PokerLight/deck/cards.json").toPath()));
        assertEquals("mp3", Files.readString(new File(device, "PokerLight/deck/sounds/win.mp3").toPath()));
        assertFalse(new File(device, "PokerLight/deck/old.json").exists());
    }

    /** Refuses to rename the pending package into place once. */
    public static class FailingSwap extends FolderDocumentsProvider.Registered {
        public FailingSwap() {
            super(new FolderDocumentsProvider() {
                @Override
                public String renameDocument(String documentId, String displayName) throws java.io.FileNotFoundException {
                    // Any rename of a document whose id contains /pl-pending- fails; other renames
                    // go through to the folder provider.
                    if (documentId.contains("/pl-pending-")) throw new IllegalStateException("swap refused");
                    return super.renameDocument(documentId, displayName);
                }
            });
        }
    }

    @Test
    public void publishRules() throws Exception {
        // Reassigns device, so the files written below land in the failing provider's folder.
        device = register("failing.documents", FailingSwap.class);
        map("failing.documents");
        write(new File(device, "PokerLight/deck/old.json"), "old");
        write(new File(working, "deck/cards.json"), "new");
        assertEquals("swap refused", dart.call(DIRECTORY, "publish", path(new File(working, "deck"))).await().envelope.get(1));
        // After the refused swap, the old package is still in place and no pending folder remains
        // beside it.
        assertEquals(Arrays.asList("deck"), Arrays.asList(new File(device, "PokerLight").list()));
        assertEquals("old", Files.readString(new File(device, "PokerLight/deck/old.json").toPath()));
        write(new File(device, "PokerLight/file"), "a file");
        write(new File(working, "file/cards.json"), "new");
        // A file bearing the package's name is refused, and so is the working root itself, which
        // is not a package folder.
        assertEquals("Package name is already a file", dart.call(DIRECTORY, "publish", path(new File(working, "file"))).await().envelope.get(1));
        assertEquals("Expected a resource package folder", dart.call(DIRECTORY, "publish", path(working)).await().envelope.get(1));
    }

    @Test
    public void deleteRemovesThePackageButNotTheRoot() throws Exception {
        map("device.documents");
        write(new File(device, "PokerLight/deck/cards.json"), "{}");
        // delete removes the device package that matches a package path in the working copy.
        assertNull(dart.call(DIRECTORY, "delete", path(new File(working, "deck"))).await().value());
        assertFalse(new File(device, "PokerLight/deck").exists());
        // The mapped root itself cannot be deleted and stays a directory; missing arguments give
        // invalid_path.
        assertEquals("Cannot delete the resource root", dart.call(DIRECTORY, "delete", path(working)).await().envelope.get(1));
        assertTrue(new File(device, "PokerLight").isDirectory());
        assertEquals("invalid_path", dart.call(DIRECTORY, "delete", null).error());
    }

    @Test
    public void openSettingsOpensTheAppDetails() {
        // The settings channel answers true and starts the app details screen with a package: URI
        // for the app's own package.
        assertEquals(true, dart.call("pokerlight/app_settings", "openSettings", null).value());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.fafanfang.pokerlight", intent.getDataString());
    }
}
