/*
 * Shows one folder as a list of its subfolders followed by its ".syx" files, and lets the user
 * browse, copy, move, delete, rename and send those files. Tapping a folder pushes a new instance
 * of this fragment for that folder onto the back stack, so each folder level has its own instance.
 * Copy and move do not share fields between instances: the source folder goes to shared
 * preferences under "currentShownDir_from", the selection's list text goes to the system
 * clipboard, and the static isMove records which action was chosen. paste() later reads all three
 * back in whichever instance is showing the target folder. Tapping a file while the device is
 * connected asks twice for confirmation and then hands the file to the activity's sendDumpFile.
 */
package com.evvelio.korgm1eng;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserFragment extends ListFragment {

    /**
     * Rows of the shown folder in display order, folders first; loadDirectory builds the adapter
     * from this list, so a list position is also an index here.
     */
    List<FileItem> entries;

    /**
     * Absolute path of the folder on screen, set only by loadDirectory when the folder exists;
     * paste and reloads use it as the target.
     */
    public String currentPath;
    /**
     * FileItems checked in the current action mode, kept in step with the list's checked rows by
     * the multi-choice listener.
     */
    List<FileItem> selected;
    /**
     * Names parsed from the clipboard text during paste(); it is filled and cleared within one
     * call.
     */
    List<String> clipboardItems;
    /**
     * Static, so a copy or move chosen in one folder's instance is still known when paste() runs
     * in another instance after navigation.
     */
    static boolean isMove;
    /**
     * Scroll state of the list, saved before each reload and restored after it, because
     * loadDirectory installs a new adapter.
     */
    Parcelable listState = null;
    /**
     * Set when exactly one row is checked; onPrepareActionMode shows the rename action only in
     * that case.
     */
    boolean isSingleSelected = true;
    boolean canDelete = true;

    /**
     * For a folder, creates dst if it is missing and recurses on each child name, so the whole
     * tree is copied under dst. For a file, streams the bytes across in 1 KB chunks, and
     * try-with-resources closes both streams even when a read or write throws.
     */
    public void copyRecursive(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists()) {
                // mkdir creates only the last path element, so dst's parent must already exist;
                // paste creates the top target folder first, and the recursion creates each level
                // before its children.
                dst.mkdir();
            }
            String[] files = src.list();
            for (int i = 0; i < files.length; i++) {
                copyRecursive(new File(src, files[i]), new File(dst, files[i]));

            }

        } else {

            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int length;
                // read returns -1 at end of stream, and the loop also stops on a zero-length read.
                while ((length = in.read(buf)) > 0) {
                    out.write(buf, 0, length);
                }
            }
        }
    }

    /**
     * Copies one file into the folder targetDir under its own name. While that name is taken, a
     * "Copy-" prefix is added, for example "a.syx" becomes "Copy-a.syx", then "Copy-Copy-a.syx".
     */
    public void copyFile(File source, File targetDir) throws IOException {
        String filename = source.getName();
        File dest = new File(targetDir, filename);
        while (dest.exists()) {
            dest = new File(targetDir, "Copy-" + dest.getName());
        }

        // copyRecursive is used, so a folder passed here would also be copied as a whole tree.
        copyRecursive(source, dest);
        // For a move the source file is deleted only after the copy returned without an exception;
        // a failed copy throws first and leaves the source in place.
        if (FileBrowserFragment.isMove)
            if (source != null) {
                source.delete();
            }
    }


    /**
     * Pastes the entries named on the clipboard into currentPath, taking them from the folder
     * saved under "currentShownDir_from". Files go through copyFile, which renames on a name
     * clash; folders are copied with copyRecursive and refused if a folder of that name already
     * exists. After the last item, the clipboard is emptied, the folder is reloaded, and the
     * copy/move bar is swapped back for the toolbar.
     */
    @SuppressLint("WrongConstant")
    public void paste() {
        // clipboardItems is created in onActivityCreated, so a paste before that point stops here.
        if (clipboardItems == null) {
            Toast.makeText(getActivity(), "Clipboard is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Written by the copy and move actions just before the clipboard is set; the "" default
        // gives source paths of the form "/name".
        String sourceDir = prefs.getString("currentShownDir_from", "");
        @SuppressLint({"NewApi", "LocalSuppress"}) ClipboardManager clipboardManager =
                (ClipboardManager) MainActivity.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager.hasPrimaryClip() == false) {
            Toast.makeText(getActivity(), "Clipboard is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        @SuppressLint({"NewApi", "LocalSuppress"}) ClipData clip = clipboardManager.getPrimaryClip();
        ClipData.Item item = clip.getItemAt(0);
        // The clipboard holds the selection as "[name1, name2, ...]": strip the brackets and split.
        String itemStr = item.getText().toString();
        // Removing the spaces also strips any space inside a name; rename below refuses names
        // containing spaces.
        String copiedStr = itemStr.replaceAll(" ", "").trim();
        // Emptied after each paste, or replaced by another app: too short to hold a list.
        if (copiedStr.length() < 2) {
            Toast.makeText(getActivity(), "Clipboard is empty.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: "[a.syx, b.syx]" becomes "[a.syx,b.syx]", then "a.syx,b.syx]", then
        // "a.syx,b.syx", which splits into "a.syx" and "b.syx".
        String subStr = copiedStr.substring(1, copiedStr.length());
        String subStr2 = subStr.substring(0, subStr.length() - 1);
        String[] itemArray = subStr2.split(",");
        // Parsed names are appended to clipboardItems, so the list is emptied before the parse;
        // a refused paste returns before the clear at the end.
        clipboardItems.clear();
        for (int i = 0; i < itemArray.length; i++) {
            clipboardItems.add(itemArray[i]);
        }
        File trgtFile = new File(currentPath);
        File srcFile;
        for (int i = 0; i < clipboardItems.size(); i++) {
            // Each name is joined to the saved source folder, e.g. "/sdcard/korg/bank1" and
            // "a.syx" give "/sdcard/korg/bank1/a.syx".
            String srcStr = sourceDir + "/" + clipboardItems.get(i);
            srcFile = new File(srcStr);
            try {
                if (srcFile.isFile()) {
                    copyFile(srcFile, trgtFile);

                } else if (srcFile.isDirectory()) {
                    // Only the folder's last name element is kept, so tDirFile is currentPath plus
                    // that name.
                    File sDirFile = new File(srcFile.getName());
                    File tDirFile = new File(trgtFile + "/" + sDirFile);
                    // Pasting a folder into itself or into a folder inside it is refused here.
                    // The return ends the whole paste, and items handled earlier in the loop stay
                    // copied or moved.
                    if(srcFile.compareTo(trgtFile) == 0 || trgtFile.toPath().startsWith(srcFile.toPath())) {
                        Toast.makeText(getActivity(), " The current folder is a copy folder!! \n Copy it to another folder and go!",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Unlike files, which get a "Copy-" prefix, a folder name clash stops the
                    // whole paste.
                    if (tDirFile.exists()) {
                        Toast.makeText(getActivity(), " There is a folder with the same name. \n Change the folder name.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The top target folder is created here, and copyRecursive then fills it.
                    tDirFile.mkdir();
                    copyRecursive(srcFile, tDirFile);
                } else {
                    Toast.makeText(getActivity(), " Bad File. Copy cannot be moved",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.toString(),
                        Toast.LENGTH_SHORT).show();
                // A failed copy ends the paste here, so a moved folder's source is not deleted.
                return;
            }
            // Moved folders are removed here, after their copy returned; moved files were already
            // deleted inside copyFile. An IOException from the folder delete is swallowed, so the
            // paste goes on with the next item.
            if (FileBrowserFragment.isMove) {
                if (srcFile.isDirectory()) {
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(srcFile);
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Replacing the clip with empty text makes the next paste stop at the length check instead
        // of repeating this one.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("clipboard data", ""));
        clipboardItems.clear();
        // Scroll position is saved before the reload and put back after it, since loadDirectory
        // sets a new adapter.
        listState = getListView().onSaveInstanceState();
        loadDirectory(new File(currentPath));
        getListView().onRestoreInstanceState(listState);
        ((MainActivity) getActivity()).selectedIndex = -1;
        ((FileListAdapter) getListAdapter()).notifyDataSetChanged();
        Toast.makeText(getActivity(), (isMove ? "Move completed" : "Copy completed"), Toast.LENGTH_SHORT).show();

        // Reverses what the copy and move actions did to the two bars.
        MainActivity.movingLayout.setVisibility(View.GONE);
        MainActivity.toolbarView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the scroll state last stored in listState.
     */
    public void restoreListState() {
        getListView().onRestoreInstanceState(listState);
    }

    /**
     * Stores the list's current scroll state in listState for a later restoreListState.
     */
    public void saveListState() {
        listState = getListView().onSaveInstanceState();
    }

    /**
     * Lists dir into entries, then builds a new adapter and a new multi-choice listener for it. A
     * path that is missing or is not a folder leaves the list and currentPath unchanged. Only
     * folders and names ending in ".syx", in any letter case, pass the filter.
     */
    public void loadDirectory(File dir) {
        if (!(dir.exists() && dir.isDirectory())) {
            return;
        }
        currentPath = dir.getAbsolutePath();
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().toLowerCase().endsWith(".syx");
            }
        };
        entries.clear();
        // Folders are added after the first sort in File's own path order, which is case-sensitive
        // on Android; files are added after the second sort, which ignores case. Example: files
        // "B.syx" and "a.syx" are listed as "a.syx", "B.syx".
        File[] tmp = dir.listFiles(fileFilter);
        Arrays.sort(tmp);
        for (File file : tmp) {
            if (file.isDirectory()) {
                entries.add(new FileItem(file));
            }
        }
        Arrays.sort(tmp, org.apache.commons.io.comparator.NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        for (File file : tmp) {
            if (!file.isDirectory()) {
                entries.add(new FileItem(file));
            }
        }
        // A new adapter is built on every load, so the scroll state must be saved and restored
        // around calls to this method.
        FileListAdapter adapter = new FileListAdapter(getActivity(), android.R.layout.simple_list_item_1, entries, true);
        adapter.setMainActivity(((MainActivity) getActivity()));
        // Rows are enabled through setAllEnabled only when the activity reports a connected
        // device.
        if (((MainActivity) getActivity()).isDeviceConnected()) {
            adapter.setAllEnabled(true);
        }
        getListView().setDivider(null);
        setListAdapter(adapter);
        // Modal multiple choice starts an action mode when a row is long-pressed; its callbacks
        // below keep selected in step with the checked rows.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(
                    ActionMode mode, int position, long id, boolean checked
            ) {
                // position indexes entries because the adapter was built from that list.
                if (checked) {
                    selected.add(entries.get(position));
                } else {
                    selected.remove(entries.get(position));
                }
                if (selected.size() > 0) {
                    mode.setTitle(selected.size() + " Select");
                }
                isSingleSelected = (selected.size() == 1);
                // invalidate makes onPrepareActionMode run again, so the rename action appears or
                // hides as the count changes.
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Each new action mode starts from an empty selection, so the title begins at "0
                // Select".
                selected.clear();
                mode.setTitle(selected.size() + " Select");

                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.main_contextual_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                MenuItem itemCopy = menu.findItem(R.id.contextualaction_copy_item);
                itemCopy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem itemMove = menu.findItem(R.id.contextualaction_move_item);
                itemMove.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item = menu.findItem(R.id.contextualaction_delete);
                // Delete is enabled or greyed out from canDelete each time the menu is prepared.
                item.setEnabled(canDelete);
                MenuItem item1 = menu.findItem(R.id.contextualaction_rename_item);
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.contextualaction_rename_item)
                        .setVisible(isSingleSelected);

                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Move and copy differ only in the value given to isMove. Both save the source
                    // folder and the selection text for paste(), show the moving bar, and close
                    // the action mode.
                    case R.id.contextualaction_move_item:

                        MainActivity.toolbarView.setVisibility(View.GONE);
                        isMove = true;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("currentShownDir_from", currentPath);
                        // commit writes synchronously, so the folder is stored before any later
                        // paste reads it.
                        prefsEditor.commit();
                        @SuppressLint({"NewApi", "LocalSuppress"}) ClipboardManager clipboardManager =
                                (ClipboardManager) MainActivity.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // String.valueOf gives the list's "[...]" text from each FileItem's
                        // toString; it has to be taken before selected is cleared two steps later.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("clipboard data", String.valueOf(selected)));
                        MainActivity.toolbarView.setVisibility(View.GONE);
                        MainActivity.movingLayout.setVisibility(View.VISIBLE);
                        mode.invalidate();
                        selected.clear();
                        mode.finish();
                        Toast.makeText(getActivity(), "Copy to clipboard", Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.contextualaction_copy_item:

                        MainActivity.toolbarView.setVisibility(View.GONE);
                        isMove = false;
                        SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor prefsEditor1 = prefs1.edit();
                        prefsEditor1.putString("currentShownDir_from", currentPath);
                        prefsEditor1.commit();
                        @SuppressLint({"NewApi", "LocalSuppress"}) ClipboardManager clipboardManager1 =
                                (ClipboardManager) MainActivity.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager1.setPrimaryClip(ClipData.newPlainText("clipboard data", String.valueOf(selected)));
                        MainActivity.toolbarView.setVisibility(View.GONE);
                        MainActivity.movingLayout.setVisibility(View.VISIBLE);
                        mode.invalidate();
                        selected.clear();
                        mode.finish();
                        Toast.makeText(getActivity(), "Copy to clipboard", Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.contextualaction_delete:
                        // With nothing checked, the action mode just closes; otherwise a
                        // confirmation dialog with a message for one file, one folder or several
                        // entries is shown.
                        if (selected.size() > 0) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            int lastIndex;
                            String fileName = " ";
                            String message = " ";
                            if (selected.size() == 1) {
                                if (!selected.get(0).isDirectory()) {
                                    // Only folders and ".syx" files are listed, so a listed file
                                    // name always contains a dot and the substring drops its
                                    // extension, e.g. "pad.syx" is shown as "pad".
                                    lastIndex = selected.get(0).getName().lastIndexOf(".");
                                    fileName = selected.get(0).getName().substring(0, lastIndex);
                                    adb.setTitle(" DELETE FILES ");
                                    message = "Do you want to delete" + fileName + " files?";
                                } else {
                                    adb.setTitle(" DELETE FOLDER ");
                                    message = "Are you sure you want to delete the [" + selected.get(0).getName() + "] folder?";
                                }
                            } else {
                                adb.setTitle("Delete Files and Folders");
                                message = "Are you sure you want to delete the [" + selected.size() + "] selected files or folders?" +
                                        "\n If it is a folder, all internal files are deleted.";
                            }
                            adb.setMessage(message);
                            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // deleted starts true and turns false on any failed delete, so
                                    // one failure shows "Delete failed!!" even though the other
                                    // entries may have been removed.
                                    boolean deleted = true;
                                    for (FileItem entry : selected) {
                                        if (entry.file.isDirectory()) {
                                            try {
                                                // deleteDirectory removes the folder with its
                                                // contents and throws on failure, while File.delete
                                                // reports failure by returning false.
                                                org.apache.commons.io.FileUtils.deleteDirectory(entry.file);
                                            } catch (IOException e) {
                                                deleted = false;
                                            }
                                        } else {
                                            deleted &= entry.file.delete();
                                        }
                                    }
                                    // The selection is cleared only after the loop, because the
                                    // loop reads it.
                                    selected.clear();
                                    mode.finish();
                                    dialog.dismiss();
                                    listState = getListView().onSaveInstanceState();
                                    loadDirectory(new File(currentPath));
                                    getListView().onRestoreInstanceState(listState);
                                    ((MainActivity) getActivity()).selectedIndex = -1;
                                    ((FileListAdapter) getListAdapter()).notifyDataSetChanged();
                                    Toast.makeText(getActivity(), deleted ? "Deleted successfully." : "Delete failed!!",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    selected.clear();
                                    mode.finish();
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = adb.create();
                            alertDialog.show();
                        } else {
                            selected.clear();
                            mode.finish();
                        }
                        return true;

                    // Rename shows the first checked entry's name in an editable dialog, without
                    // the extension for a file. The rename action is shown only when one row is
                    // checked, so selected.get(0) is that row.
                    case R.id.contextualaction_rename_item:
                        AlertDialog.Builder adb2 = new AlertDialog.Builder(getActivity());
                        LayoutInflater adbInflater = getActivity().getLayoutInflater();
                        View eLayout = adbInflater.inflate(R.layout.custom_dialog, null);
                        adb2.setView(eLayout); // 위에서 inflate 한 Layout 을 Dialog 에 추가
                        final EditText nameField = (EditText) eLayout.findViewById(R.id.edit1);
                        String oldName = selected.get(0).getName();
                        String name = " ";
                        int lastIndex = selected.get(0).getName().lastIndexOf(".");

                        if (!selected.get(0).isDirectory()) {
                            // Example: "pad.syx" fills the field with "pad"; saving "lead" renames
                            // the file to "lead.syx" in the same folder.
                            oldName = selected.get(0).getName().substring(0, lastIndex);
                            name = "Edit File Name";
                        }else {
                            name = "Edit Folder Name";
                        }
                        nameField.setText(oldName);
                        adb2.setTitle(name);
                        adb2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = nameField.getText().toString();
                                // Any space refuses the rename and closes the action mode.
                                if (newName.indexOf(" ") != -1) {
                                    Toast.makeText(getActivity(), "If the file name contains spaces," +
                                            " it cannot be modified!!\nCorrect it again. ", Toast.LENGTH_LONG).show();
                                    selected.clear();
                                    mode.finish();
                                    return;
                                }
                                File addFile = new File(currentPath);
                                if (!selected.get(0).isDirectory()) {
                                    // ".syx" is always added in lower case, so a file first listed
                                    // as "X.SYX" is renamed with a lower-case extension.
                                    addFile = new File(addFile, newName + ".syx");
                                    // On a name clash the method returns without renaming or
                                    // finishing the action mode.
                                    if (addFile.exists()) {
                                        Toast.makeText(getActivity(), "There is a file with the same file name. .\nPlease enter again.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    selected.get(0).file.renameTo(addFile);
                                    Toast.makeText(getActivity(), "The file name has been changed normally. ", Toast.LENGTH_SHORT).show();
                                } else {
                                    addFile = new File(addFile, newName);
                                    if (addFile.exists()) {
                                        Toast.makeText(getActivity(), "There are folders with the same folder name.\nPlease enter again. ", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    selected.get(0).file.renameTo(addFile);
                                    Toast.makeText(getActivity(), "The folder name has been changed normally.", Toast.LENGTH_SHORT).show();
                                }
                                mode.finish();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                                dialog.dismiss();
                                // Reload keeps the scroll position so the renamed row stays in
                                // view.
                                listState = getListView().onSaveInstanceState();
                                loadDirectory(new File(currentPath));
                                getListView().onRestoreInstanceState(listState);
                            }
                        });
                        adb2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                                mode.finish();
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog2 = adb2.create();
                        alertDialog2.show();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is forced up for the name field here and hidden again by
                        // both dialog buttons.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Closing the action mode by any route empties selected, so a later mode never
                // starts with stale entries.
                mode.invalidate();
                selected.clear();
                mode.finish();
            }

        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lists are created before loadDirectory, which fills entries and reads selected
        // through its listener.
        entries = new ArrayList<>();
        selected = new ArrayList<>();
        clipboardItems = new ArrayList<>();
        // During startup, check if arguments are passed to the fragment.
        Bundle args = getArguments();
        if (args != null) {
            // "rootDirStrKey" is set by onListItemClick when this fragment is created for a
            // subfolder.
            String str = args.getCharSequence("rootDirStrKey").toString();
            File file = new File(str);
            loadDirectory(file);
        }
        ((MainActivity) getActivity()).selectedIndex = -1;
        ((FileListAdapter) getListAdapter()).notifyDataSetChanged();

    }

    @Override
    public void onListItemClick(final ListView l, final View view, final int i, long id) {
        super.onListItemClick(l, view, i, id);
        // A folder tap opens a new instance of this fragment on that folder; a file tap, only
        // while the device is connected, leads to two dialogs before the file is sent.
        final FileItem itemAtPosition = (FileItem) l.getItemAtPosition(i);
        if (itemAtPosition.isDirectory()) {
            String rootDir = itemAtPosition.getPath();

            // Create new fragment and transaction
            ListFragment newFragment = new FileBrowserFragment();
            Bundle args = new Bundle();
            args.putCharSequence("rootDirStrKey", rootDir);
            newFragment.setArguments(args);
            if (getActivity().findViewById(R.id.fragment_container) != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack
                transaction.replace(R.id.fragment_container, newFragment);
                // The back stack entry makes Back return to the parent folder's instance, whose
                // onResume reloads its folder.
                transaction.addToBackStack(null);
                // Commit the transaction
                transaction.commit();
            }
        } else {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity.isDeviceConnected()) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater1 = LayoutInflater.from(getActivity());
                View view1 = inflater1.inflate(R.layout.custom_transdialog, null);

                final Button cancelButton;
                final Button confirmButton;

                cancelButton = (Button) view1.findViewById(R.id.cancel);
                confirmButton = (Button) view1.findViewById(R.id.confirm);
                dlg.setView(view1);
                // The first dialog cannot be dismissed by tapping outside, so only its two buttons
                // close it.
                dlg.setCancelable(false);
                dlg.setView(view1);
                final AlertDialog dialog2 = dlg.show();

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                    }
                });
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                        adb.setTitle(" ::: Alert ::: ");
                        adb.setCancelable(false);
                        adb.setMessage(
                                "When sending a one tone patch, it must be stored individually in the instrument.\n" + "\n" +
                                        "When the all patch is sent to the device, all user sources stored on the device will be erased and installed.\n" +
                                        "After the entire patch has been transferred to the instrument, the instrument's previous sound source cannot be restored.\n" +
                                        "\n" +
                                        "Once the transfer has started, it cannot be canceled.\n" +
                                        "Would you like to send it?");

                        adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The previous selectedIndex is kept so it can be restored if
                                // sending throws; on success the tapped row stays marked and
                                // highlighted.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        int pastIndexSelected = activity.selectedIndex;
                                        activity.selectedIndex = i;
                                        view.setBackground(androidx.core.content.ContextCompat
                                                .getDrawable(getActivity(),
                                                        R.color.colorListViewClick));
                                        try {
                                            activity.sendDumpFile(itemAtPosition.file);
                                        } catch (IOException e) {
                                            // Nothing was sent, so the row is not marked.
                                            activity.selectedIndex = pastIndexSelected;
                                            ((FileListAdapter) getListAdapter()).notifyDataSetChanged();
                                            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // Both buttons of the warning close the first dialog as well,
                                // since dialog2 is still open under it.
                                dialog2.dismiss();
                            }
                        });
                        adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog2.dismiss();

                            }
                        });
                        adb.show();
                    }
                });
            } else {
                // Without a connected device, a file tap only shows this message.
                Toast.makeText(activity, "Connect MIDI adapter.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll state is saved whenever the fragment is paused, so onResume can reload and
        // restore it.
        listState = getListView().onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // listState is null only until the first pause, so the first resume keeps the list built
        // in onActivityCreated. Later resumes reload currentPath to show changes made meanwhile,
        // such as a paste made in another folder's instance.
        if (listState != null) {
            if (currentPath != null) {
                loadDirectory(new File(currentPath));
            }
            getListView().onRestoreInstanceState(listState);
        }
        ((MainActivity) getActivity()).rootFolder = currentPath;
        // Show the path relative to the "korg" folder.
        int n = currentPath.indexOf("korg") + 5;
        ((MainActivity) getActivity()).setTextOnUiThread(((MainActivity) getActivity()).currentFolderText, currentPath.substring(n));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved again on stop so the latest scroll position is kept when the fragment is no longer
        // visible.
        listState = getListView().onSaveInstanceState();
    }

}
