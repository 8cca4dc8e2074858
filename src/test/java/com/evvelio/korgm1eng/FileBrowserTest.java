/*
 * Drives MainActivity's file browser over real files under root. It covers the listing order,
 * moving between folders and back, the exit dialog, new folders, copy, move and paste through the
 * contextual action mode and the moving bar, delete, and rename. Helpers create paths relative to
 * root, find rows by their names, check rows the way the contextual mode does, and press that
 * mode's menu items. Every UI step is followed by idle(), so each assertion sees what the step
 * posted.
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class FileBrowserTest extends AppTest {

    /**
     * Creates missing parent folders, so one call makes nested paths such as "Tree/Sub/c.syx".
     */
    File file(String path, String content) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    File folder(String path) {
        File folder = new File(root, path);
        folder.mkdirs();
        return folder;
    }

    ListView list() {
        return browser().getListView();
    }

    void tap(String name) {
        shadowOf(list()).performItemClick(rows().indexOf(name));
        idle();
    }

    /** Long press on the first row, then a tap on each further one, as the contextual mode takes them. */
    void select(String... names) {
        for (String name : names) list().setItemChecked(rows().indexOf(name), true);
        idle();
    }

    void action(int item) {
        // Reads the list's private field that holds the running contextual mode, since the list
        // offers no public getter for it.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    void answer(String text, int button) {
        AlertDialog dialog = dialog();
        // Passing null leaves the dialog's edit field alone, which suits the delete dialog where
        // only a button is pressed.
        if (text != null) ((EditText) dialog.findViewById(R.id.edit1)).setText(text);
        dialog.getButton(button).performClick();
        idle();
    }

    String folderText() {
        return ((TextView) activity.findViewById(R.id.currentFolderShownTV)).getText().toString();
    }

    @Test
    public void browseListsFoldersThenSyxFilesAndBackReturnsThenAsksToExit() throws IOException {
        file("b.SYX", "x");
        file("a.syx", "x");
        file("notes.txt", "x");
        folder("Zeta");
        folder("Alpha/Inner");
        start();
        // Folders come first, then .syx files; notes.txt is not listed, and "Inner" only shows
        // inside Alpha.
        assertEquals(Arrays.asList("Alpha", "Zeta", "a.syx", "b.SYX"), rows());

        tap("Alpha");
        assertEquals(Arrays.asList("Inner"), rows());
        // The header shows the path from "M1" down to the current folder.
        assertEquals("M1/Alpha", folderText());

        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Alpha", "Zeta", "a.syx", "b.SYX"), rows());
        assertEquals("M1", folderText());

        // Back at the top folder opens the exit dialog instead of leaving.
        activity.onBackPressed();
        idle();
        MainActivity.ExitConfirmDialog exit = (MainActivity.ExitConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        MainActivity.ExitConfirmDialog again = (MainActivity.ExitConfirmDialog) ShadowDialog.getLatestDialog();
        // Yes closes the dialog and finishes the activity.
        again.findViewById(R.id.btn_yes).performClick(); // no interstitial has loaded here
        assertFalse(again.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newFolderIsCreatedEmptyNameDoesNothingTakenNameIsRefused() {
        folder("Taken");
        start();
        menu(R.id.action_create_new_folder);
        answer("Pads", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(root, "Pads").isDirectory());
        // The new folder shows at once, sorted before "Taken".
        assertEquals(Arrays.asList("Pads", "Taken"), rows());

        menu(R.id.action_create_new_folder);
        answer("", AlertDialog.BUTTON_POSITIVE);
        // An empty name creates nothing: root still holds exactly Pads and Taken.
        assertEquals(2, root.list().length);

        menu(R.id.action_create_new_folder);
        answer("Taken", AlertDialog.BUTTON_POSITIVE);
        assertEquals("A folder with the same name exists.\nMake it different.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyTwoFilesAndPasteInAnotherFolder() throws IOException {
        file("a.syx", "A");
        file("b.syx", "B");
        folder("Dest");
        start();
        // Copy puts the selection's string form into the clipboard and shows the moving bar until
        // the paste is accepted or declined.
        select("a.syx", "b.syx");
        action(R.id.contextualaction_copy_item);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[a.syx, b.syx]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moving_layout).getVisibility());

        tap("Dest");
        // Accepting pastes into the folder now shown, Dest, so the rows become Dest's contents. A
        // copy leaves the original a.syx in place.
        activity.findViewById(R.id.accept_move).performClick();
        idle();
        assertEquals(Arrays.asList("a.syx", "b.syx"), rows());
        assertArrayEquals("B".getBytes(), Files.readAllBytes(new File(root, "Dest/b.syx").toPath()));
        assertTrue(new File(root, "a.syx").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.moving_layout).getVisibility());
    }

    @Test
    public void moveTakesAFileAndAWholeFolderTreeAndDeclineLeavesThemAndAFailedCopyKeepsTheSource() throws IOException {
        file("a.syx", "A");
        file("Tree/Sub/c.syx", "C");
        file("Broken/d.syx", "D");
        // A link to a file that doesn't exist makes copying Broken fail partway, which the last
        // part of the test relies on.
        Files.createSymbolicLink(new File(root, "Broken/gone.syx").toPath(), new File(root, "nowhere.syx").toPath());
        folder("Dest");
        start();
        select("a.syx");
        action(R.id.contextualaction_copy_item);
        // Declining hides the bar and pastes nothing.
        activity.findViewById(R.id.decline_move).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.moving_layout).getVisibility());

        // The selection mixes a folder and a file. The move takes the whole tree, including the
        // nested c.syx, and then removes both sources.
        select("Tree", "a.syx");
        action(R.id.contextualaction_move_item);
        tap("Dest");
        activity.findViewById(R.id.accept_move).performClick();
        idle();
        assertTrue(new File(root, "Dest/a.syx").isFile());
        assertArrayEquals("C".getBytes(), Files.readAllBytes(new File(root, "Dest/Tree/Sub/c.syx").toPath()));
        assertFalse(new File(root, "a.syx").exists());
        assertFalse(new File(root, "Tree").exists());

        // Goes back from Dest to root, where Broken is listed.
        activity.onBackPressed();
        idle();
        select("Broken");
        action(R.id.contextualaction_move_item);
        tap("Dest");
        activity.findViewById(R.id.accept_move).performClick();
        idle();
        // The Toast carries the exception's text, and d.syx is still in the source, so a failed
        // move deletes nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
        assertArrayEquals("D".getBytes(), Files.readAllBytes(new File(root, "Broken/d.syx").toPath()));
    }

    @Test
    public void pastingAFolderIntoItselfItsSubfolderOrOntoATakenNameIsRefusedAndARetryCopiesOnce() {
        folder("Alpha/Sub");
        folder("Beta/Alpha");
        start();
        select("Alpha");
        action(R.id.contextualaction_move_item);
        // Pasting Alpha into Alpha is refused, and so is pasting it into Alpha/Sub below; the bar
        // stays so another target can be tried.
        tap("Alpha");
        activity.findViewById(R.id.accept_move).performClick();
        assertEquals(" The current folder is a copy folder!! \n Copy it to another folder and go!", ShadowToast.getTextOfLatestToast());
        tap("Sub");
        activity.findViewById(R.id.accept_move).performClick();
        assertEquals(" The current folder is a copy folder!! \n Copy it to another folder and go!", ShadowToast.getTextOfLatestToast());
        // Sub is still empty after both refusals: nothing was copied.
        assertArrayEquals(new String[0], new File(root, "Alpha/Sub").list());

        // Two backs climb from Alpha/Sub to root.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        select("Alpha");
        action(R.id.contextualaction_copy_item);
        tap("Beta");
        activity.findViewById(R.id.accept_move).performClick();
        // Beta already holds an "Alpha", so the paste is refused with the bar still showing.
        assertEquals(" There is a folder with the same name. \n Change the folder name.", ShadowToast.getTextOfLatestToast());

        // Moving the clashing folder aside lets the same pending paste succeed on the second
        // accept. It copies once, leaves Alpha and AlphaOld side by side, and hides the bar.
        assertTrue(new File(root, "Beta/Alpha").renameTo(new File(root, "Beta/AlphaOld")));
        activity.findViewById(R.id.accept_move).performClick();
        idle();
        assertEquals("Copy completed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "AlphaOld"), rows());
        assertTrue(new File(root, "Beta/Alpha/Sub").isDirectory());
        assertEquals(View.GONE, activity.findViewById(R.id.moving_layout).getVisibility());
    }

    @Test
    public void deleteRemovesFileAndFolderTreeAfterYesAndNoLeavesThem() throws IOException {
        file("a.syx", "A");
        file("Tree/Sub/c.syx", "C");
        start();
        select("Tree", "a.syx");
        action(R.id.contextualaction_delete);
        // Delete asks first, and No keeps everything.
        assertEquals("Delete Files and Folders", title(dialog()));
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(root, "a.syx").exists());

        select("Tree", "a.syx");
        action(R.id.contextualaction_delete);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        // Yes removes both the file and the whole folder tree, leaving root empty.
        assertEquals(0, root.list().length);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void renameKeepsSyxForFilesAndRefusesSpacesAndTakenNames() throws IOException {
        file("a.syx", "A");
        file("taken.syx", "T");
        folder("Old");
        start();
        select("a.syx");
        action(R.id.contextualaction_rename_item);
        // The rename field opens with the name minus ".syx", and the typed "Brass" is saved as
        // "Brass.syx" with the same content.
        assertEquals("a", ((EditText) dialog().findViewById(R.id.edit1)).getText().toString());
        answer("Brass", AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals("A".getBytes(), Files.readAllBytes(new File(root, "Brass.syx").toPath()));

        select("Old");
        action(R.id.contextualaction_rename_item);
        // A folder is renamed as typed, with no extension added.
        answer("New", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(root, "New").isDirectory());
        // The sorted rows show the renamed folder first, then the files.
        assertEquals(Arrays.asList("New", "Brass.syx", "taken.syx"), rows());

        select("Brass.syx");
        action(R.id.contextualaction_rename_item);
        // A name with a space is refused with a Toast.
        answer("two words", AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If the file name contains spaces"));

        select("Brass.syx");
        action(R.id.contextualaction_rename_item);
        // "taken" clashes with taken.syx once ".syx" is added, so Brass.syx keeps its name.
        answer("taken", AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is a file with the same file name"));
        assertTrue(new File(root, "Brass.syx").exists());
    }
}
