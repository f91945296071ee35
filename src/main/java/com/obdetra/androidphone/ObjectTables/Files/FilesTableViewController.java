/*
 * Lists the files in the app's importFiles folder as a single-selection list, optionally filtered
 * by extension, with an add row as footer. reloadData scans the folder into filesPathArray, sorts
 * it and redraws the list. InnerAdapter renders that list and tags each row with its position. The
 * click handler reads that tag back to set the selection, and the long-click handler reads it to
 * pick a file to delete. selectedCellIndexPath indexes filesPathArray and is -1 when nothing is
 * selected; footer presses and successful deletes are reported to the OnFilesTableViewController
 * listener.
 */
package com.obdetra.androidphone.ObjectTables.Files;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.AddTableViewCell;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.brivivik.androidphone_free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilesTableViewController extends ListView implements AddTableViewCell.OnAddTableViewCellListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

    /**
     * Full paths of the listed files in sorted order; adapter positions and selectedCellIndexPath
     * both index into this list.
     */
    private List<String> filesPathArray = new ArrayList<String>();
    /**
     * Extensions are stored without a leading dot, because matching prepends one; when the list is
     * empty every file in the folder is listed.
     */
    private List<String> allowedExtensionsArray = new ArrayList<String>();
    /**
     * Row captured on long press and kept in a field so the dialog's delete handler can read it
     * after the dialog is shown.
     */
    private int rowIndexAskingForDeletion;

    public interface OnFilesTableViewController
    {
        void filesTablewViewControllerDidPressAdd(FilesTableViewController filesTableViewController);
        void fileWasDeleted(FilesTableViewController filesTableViewController);
    }

    private InnerAdapter adapter;
    private OnFilesTableViewController mOnFilesTableViewController;

    /**
     * -1 means no selection; any other value is a position in filesPathArray.
     */
    private int selectedCellIndexPath = -1;

    /*************************************************
     ************** Standard Initializers ************
     *************************************************/
    public FilesTableViewController(Context context) {
        super(context);
        commonInit();
    }

    public FilesTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public FilesTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Run by each constructor: styles the list, adds the add row as footer, attaches the adapter
     * and, outside the layout editor, loads the folder.
     */
    private void commonInit()
    {
        // set default values
        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);

        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);

        // A press on the footer cell comes back through filesAddTableViewCellDidPressed, which
        // forwards it to the listener.
        AddTableViewCell tmp = new AddTableViewCell(getContext());
        tmp.setOnAddTableViewCellListener(this);
        this.addFooterView(tmp);

        // Set on item click listener and on item long click listener
        this.setOnItemClickListener(this);
        this.setOnItemLongClickListener(this);

        // Create new InnerAdapter and set it as tables adapter
        adapter = new InnerAdapter(getContext(), 0, 0);
        this.setAdapter(adapter);

        // isInEditMode is true in the layout editor preview, where the folder scan is skipped and
        // getCount reports no rows.
        if(!this.isInEditMode())
            reloadData();

        // When exactly one file is found it is preselected, so getSelectedFilePath returns it
        // without a tap.
        if(filesPathArray.size() == 1)
            selectedCellIndexPath = 0;

        reloadTableData();
    }

    /*************************************************
     ************** AddTableViewCell *****************
     *************************************************/
    @Override
    public void filesAddTableViewCellDidPressed(AddTableViewCell selectionAccessoryTableViewCell) {

        if(mOnFilesTableViewController != null)
            mOnFilesTableViewController.filesTablewViewControllerDidPressAdd(FilesTableViewController.this);

    }


    /*************************************************
     *********** Getters/Setters/Actions *************
     *************************************************/
    public List<String> getAllowedExtensionsArray() {
        return allowedExtensionsArray;
    }

    public List<String> getFilesPathArray() {
        return filesPathArray;
    }

    public int getSelectedCellIndexPath() {
        return selectedCellIndexPath;
    }
    /**
     * Returns null when nothing is selected or the index is out of range, for example -1 right
     * after a delete.
     */
    public String getSelectedFilePath()
    {
        if(selectedCellIndexPath >= 0 && selectedCellIndexPath < filesPathArray.size())
            return filesPathArray.get(selectedCellIndexPath);

        return null;
    }

    /*************************************************
     ***************** OnItemClick *******************
     *************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows built by getView carry an Integer tag; a click on any view without one leaves
        // the selection unchanged.
        if(view.getTag() != null && view.getTag() instanceof Integer) {
            selectedCellIndexPath = (Integer) view.getTag();
            reloadTableData();
        }
    }

    /*************************************************
     ******************* OnItemLongClick *************
     *************************************************/
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if(view.getTag() != null && view.getTag() instanceof Integer)
        {
            rowIndexAskingForDeletion = (Integer)view.getTag();
            new AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.MSG_DELETE_FILE_CONFIRMATION)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The entry is removed only if File.delete reports success; otherwise
                            // the row stays and the listener is not told.
                            if(new File(filesPathArray.get(rowIndexAskingForDeletion)).delete())
                            {
                                // The selection is cleared rather than shifted, because removing
                                // the entry moves every later row up one position.
                                selectedCellIndexPath = -1;
                                filesPathArray.remove(rowIndexAskingForDeletion);
                                reloadTableData();

                                if(mOnFilesTableViewController != null)
                                    mOnFilesTableViewController.fileWasDeleted(FilesTableViewController.this);
                            }
                        }
                    }).show();
        }

        return false;
    }

    /*************************************************
     ******************** Actions ********************
     *************************************************/
    public void reloadData()
    {

        // Rebuilds the list from scratch; if the folder does not exist the list ends up empty.
        filesPathArray.clear();
        File folder = new File(FinanceDataImporterFactory.FOLDER_APP_DATA + "importFiles/");
        if(folder.exists())
        {
            File[] files = folder.listFiles();

            // Matching is case-insensitive on a ".extension" suffix: allowed "CSV" matches
            // "Report.csv" but not "Reportcsv".
            if(allowedExtensionsArray.size() > 0) {
                for(File f : files)
                {
                    for(String extension : allowedExtensionsArray)
                        if(f.getName().toLowerCase(Locale.getDefault()).endsWith(String.format(".%s", extension.toLowerCase(Locale.getDefault()))))
                            filesPathArray.add(f.getPath());
                }
            }
            else {
                for(File f : files)
                    filesPathArray.add(f.getPath());
            }
        }

        // Sorts by full path string; all entries share one folder, so this orders them by file
        // name, with uppercase before lowercase in String order.
        Collections.sort(filesPathArray);

        reloadTableData();
    }
    public void reloadTableData() {
        // The adapter reads filesPathArray and selectedCellIndexPath directly, so notifying it is
        // all that is needed to redraw rows after either changes.
        adapter.notifyDataSetChanged();
    }
    /**
     * Selects the entry whose path string equals file.toString() exactly; if none matches, the
     * selection stays as it was.
     */
    public void selectFile(File file) {

        int i = 0;
        for (String f : filesPathArray) {
            if (file.toString().equals(f)) {
                selectedCellIndexPath = i;

                this.reloadTableData();

                break;
            }
            i++;
        }
    }

    /**
     * The caller's list is copied into the field, so later changes to it do not affect filtering
     * until this is called again.
     */
    public void setAllowedExtensionsArray(List<String> allowedExtensionsArray) {

        this.allowedExtensionsArray.clear();
        this.allowedExtensionsArray.addAll(allowedExtensionsArray);

        reloadData();
    }
    public void setOnFilesTableViewController(OnFilesTableViewController mOnFilesTableViewController) {
        this.mOnFilesTableViewController = mOnFilesTableViewController;
    }


    /*************************************************
     ************** Table View Data Source ***********
     *************************************************/
    private class InnerAdapter extends ArrayAdapter<String>
    {

        /**
         * The base ArrayAdapter holds no items and gets no layout id; rows come from
         * filesPathArray through the getCount and getView overrides.
         */
        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {

            if(FilesTableViewController.this.isInEditMode())
                return 0;

            return filesPathArray.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its earlier text and background, so both are set again on every
            // call below.
            if(convertView == null)
                convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                                         .inflate(R.layout.cell_selection_accesory_button, parent, false);

            TextView nameTextView = (TextView) convertView.findViewById(R.id.txtName);

            // Shows just the file name while the file exists, otherwise the stored full path.
            File f = new File(filesPathArray.get(position));

            if(f.exists()) {
                nameTextView.setText(f.getName());
            }
            else
                nameTextView.setText(filesPathArray.get(position));

            View parentView = convertView.findViewById(R.id.parentView);

            if(selectedCellIndexPath == position)
                parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
            else
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);

            // This position tag is what onItemClick and onItemLongClick read to find the row's
            // entry.
            convertView.setTag(position);

            return convertView;
        }
    }

}
