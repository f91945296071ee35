/*
 * Lets the user walk the folder tree one level at a time. loadFileList sets currentPath and
 * fileList to the readable subfolders, sorted case-insensitively, plus ".." when a parent exists.
 * createFileDialog then builds an AlertDialog from that state. Tapping a folder reloads the state
 * and replaces the dialog with a fresh one. The done button, when enabled before showDialog, hands
 * the current path to the registered listeners.
 */
package com.obdetra.androidphone.ObjectTables.Files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog to choose a folder: it lists the folders of the current path (and ".." to go up);
 * tapping one opens it, and when the select-directory option is on the done button hands the
 * current path to the directory listeners.
 */
public class FileDialog {

	private static final String PARENT_DIR = "..";

	public interface DirectorySelectedListener {
		void directorySelected(File directory);
	}

	private final Activity activity;
	private File currentPath;
	private String[] fileList;
	private boolean selectDirectoryOption;
	private final ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		// A start folder that does not exist yet is replaced by its nearest existing parent.
		while (path != null && !path.exists()) {
			path = path.getParentFile();
		}
		// When no ancestor exists, for example a relative path whose parents run out, the dialog
		// starts at the root.
		loadFileList(path == null ? new File("/") : path);
	}

	public void addDirectoryListener(DirectorySelectedListener listener) {
		dirListenerList.add(listener);
	}

	public void setSelectDirectoryOption(boolean selectDirectoryOption) {
		this.selectDirectoryOption = selectDirectoryOption;
	}

	public void showDialog() {
		createFileDialog().show();
	}

	private Dialog createFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(currentPath.getPath());
		// This is read only when the dialog is built, so the option must be set before showDialog.
		if (selectDirectoryOption) {
			builder.setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DONE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fireDirectorySelectedEvent(currentPath);
				}
			});
		}
		builder.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null);
		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String chosen = fileList[which];
				// ".." maps to the parent folder, and the null check below guards against a path
				// that has no parent.
				File chosenFile = chosen.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, chosen);
				if (chosenFile != null && chosenFile.isDirectory()) {
					loadFileList(chosenFile);
					// The item list is fixed once the dialog is built, so the old dialog is
					// cancelled and a new one is shown with the reloaded list and title.
					dialog.cancel();
					showDialog();
				}
			}
		});
		return builder.create();
	}

	private void fireDirectorySelectedEvent(final File directory) {
		dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
			@Override
			public void fireEvent(DirectorySelectedListener listener) {
				listener.directorySelected(directory);
			}
		});
	}

	private void loadFileList(File path) {
		currentPath = path;
		List<String> names = new ArrayList<String>();
		if (path.getParentFile() != null) {
			names.add(PARENT_DIR);
		}
		File[] dirs = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && file.canRead();
			}
		});
		// listFiles gives null when the folder cannot be read, which leaves only ".." in the list.
		if (dirs != null) {
			List<String> dirNames = new ArrayList<String>();
			for (File dir : dirs) {
				dirNames.add(dir.getName());
			}
			String[] sorted = dirNames.toArray(new String[dirNames.size()]);
			// For example, "b", "A", "c" sort as "A", "b", "c".
			Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
			names.addAll(Arrays.asList(sorted));
		}
		fileList = names.toArray(new String[names.size()]);
	}
}
