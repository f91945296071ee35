/*
 * Shows one list row for each entry of the CSV importer's csvLineArray and tracks which import
 * option is linked to each row in linkedCSVArray, where 0 means not linked. setImporter builds
 * that array from saved matchups and from the importer's own linkedCSVArray, and setupTable then
 * installs an adapter that reads the array for its row count and labels. When a picker result
 * arrives, didPressButtonWithValue finds the tapped row through the cell's static index. That cell
 * calls back didSelectOption, which rewrites the array, clears clashing options and refreshes the
 * list.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class MatchCSVTableView extends ListView implements MatchCSVTableViewCell.OnMatchCSVTableViewCellListener{

    //Variables:-----------------------------------------------------------------------------------------------------------------------------------------------

    private InnerAdapter adapter;
    private CSVImporter importer;
    /**
     * Holds one entry per CSV line item, storing the option value linked to it. It is filled with
     * zeros only while empty, so a later setImporter call keeps the size set by the first call.
     */
    private List<Integer> linkedCSVArray = new ArrayList<>();
    private Activity activity;

    //LifeCycle:-----------------------------------------------------------------------------------------------------------------------------------------------


    public MatchCSVTableView(Context context) {
        super(context);
        commonInit();
    }

    public MatchCSVTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MatchCSVTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Removes dividers and the selection highlight, so only the cells' own alternating backgrounds
     * are visible.
     */
    private void commonInit(){

        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);

    }

    //PublicMethods:-------------------------------------------------------------------------------------------------------------------------------------------

    public void didPressButtonWithValue(int selectedValue, int indexPath) {

        // The indexPath argument is not used; the row comes from the static index that the tapped
        // cell stored. getView is passed a null convertView, so it builds a fresh bound cell, and
        // that cell's callback leads into didSelectOption. The adapter must already exist, which
        // means setupTable has to run first.
        int buttonLinkedPressedIndexPath = MatchCSVTableViewCell.getButtonLinkedPressedAtIndexPath();

        if(adapter.getView(buttonLinkedPressedIndexPath + this.getHeaderViewsCount(), null, this) instanceof MatchCSVTableViewCell){

            MatchCSVTableViewCell matchCSVTableViewCell = (MatchCSVTableViewCell)adapter.getView(buttonLinkedPressedIndexPath + this.getHeaderViewsCount(), null, this);
            matchCSVTableViewCell.didPressButtonWithValue(selectedValue);
        }

    }

    public List<Integer> getLinkedCSVArray(){

        return linkedCSVArray;

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The cast throws ClassCastException for any importer that is not a CSVImporter; a null
     * importer skips the building step and only refreshes the list.
     */
    public void setImporter(FinanceDataImporter importer) {

        this.importer = (CSVImporter)importer;

        if(this.importer != null){

        /*---------create linkedCSVArray box that has the same row count as the no of titles of the fields---------*/

            if(linkedCSVArray != null && linkedCSVArray.size() == 0 && this.importer.csvLineArray != null){

                // Seeds one unlinked slot per column title; for example, five titles give
                // [0,0,0,0,0].
                for (int i=0; i< this.importer.csvLineArray.size(); i++) {
                    linkedCSVArray.add(0);
                }

            }

            ArrayList<CSVImporter.CSVImporterMatchupObject> arrayList = this.importer.loadCurrentMatchupFields();

            if(this.importer.csvLineArray != null){

                // Each saved matchup whose matchTitle equals a column title puts its option on the
                // first matching column, unless that option is already used somewhere. For
                // example, saved {"Date"→1} with columns ["Amount","Date"] gives [0,1]. When the
                // option is already used, the loop logs the clash and keeps scanning the remaining
                // columns.
                for (CSVImporter.CSVImporterMatchupObject csvImporterMatchupObject : arrayList) {

                    for (int j=0; j< this.importer.csvLineArray.size(); j++) {

                        String item = this.importer.csvLineArray.get(j);
                        if(csvImporterMatchupObject.matchTitle.equals(item)){

                            if(linkedCSVArray != null && !linkedCSVArray.contains(NumberHelper.intNumber(csvImporterMatchupObject.optionIndex))){

                                linkedCSVArray.set(j, NumberHelper.intNumber(csvImporterMatchupObject.optionIndex));
                                break;
                            }
                            else {

                                Log.e("MatchCSVTableView", "found a repetition for: "+item);
                            }

                        }
                    }

                }

            }


        /*---------parse through the linked array, - where there is 0 but importer.linkedCSVArray has a linking  - then match  ------*/

            if(this.importer.linkedCSVArray != null && linkedCSVArray != null){

                // Fills any slot still 0 with the importer's value at the same position, as long
                // as that value is not already linked elsewhere. The importer's list must be at
                // least as long as this one, or get(i) throws.
                for (int i=0; i< linkedCSVArray.size(); i++) {

                    if(linkedCSVArray.get(i).intValue() == 0 && this.importer.linkedCSVArray.get(i).intValue() != 0){

                        int valueFromImporterLinkedArray = this.importer.linkedCSVArray.get(i).intValue();

                        if(!linkedCSVArray.contains(valueFromImporterLinkedArray)){

                            linkedCSVArray.set(i, valueFromImporterLinkedArray);

                        }
                    }

                }
            }

        }


        // Does nothing until setupTable has created the adapter.
        reloadTableData();
    }

    public void setupTable(){

        // The adapter holds no items of its own; its count and row contents come from
        // linkedCSVArray and importer.csvLineArray. Each call replaces the previous adapter.
        adapter = new InnerAdapter(getContext(), 0, 0);
        this.setAdapter(adapter);

    }

    //InterfaceCallBacks:--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void didSelectOption(MatchCSVTableViewCell matchCSVTableViewCell, int optionValue, int indexPath) {

        int buttonLinkedPressedIndexPath = MatchCSVTableViewCell.getButtonLinkedPressedAtIndexPath();

        // If the chosen option already sits at this cell's position, the array is left unchanged;
        // otherwise the row that held it is first reset to 0.
        int oldLocation = linkedCSVArray.indexOf(optionValue);

        if(oldLocation != this.getIndexPathForCell(matchCSVTableViewCell)){

            if(oldLocation != -1){
                linkedCSVArray.set(oldLocation, 0);
            }

            // Option 2 cannot coexist with options 3 or 4, so choosing 2 clears them and choosing
            // 3 or 4 clears 2; options 3 and 4 may coexist. For example, [3,4,0] with option 2
            // chosen on row 2 becomes [0,0,2].
            if(optionValue == 2){

                int indexToRestore;
                if((indexToRestore = linkedCSVArray.indexOf(3)) != -1){

                    linkedCSVArray.set(indexToRestore, 0);
                }
                if((indexToRestore = linkedCSVArray.indexOf(4)) != -1){

                    linkedCSVArray.set(indexToRestore, 0);
                }

            }
            else if(optionValue == 3 || optionValue == 4){

                int indexToRestore;
                if((indexToRestore = linkedCSVArray.indexOf(2)) != -1){

                    linkedCSVArray.set(indexToRestore, 0);
                }

            }

            // Writes to the row recorded by the tapped cell, not to the indexPath argument.
            linkedCSVArray.set(buttonLinkedPressedIndexPath, optionValue);

            // Labels a freshly built cell; the reload that follows rebinds the visible rows from
            // the updated array.
            MatchCSVTableViewCell matchCSVTableViewCell1 = (MatchCSVTableViewCell)adapter.getView(buttonLinkedPressedIndexPath + this.getHeaderViewsCount(), null, this);
            matchCSVTableViewCell1.setLinkedOptionButtonTitle(optionValue);
            matchCSVTableViewCell1.setLastSelectedValueOption(optionValue);

            reloadTableData();

        }

    }

    //PrivateMethods:------------------------------------------------------------------------------------------------------------------------------------------

    private int getIndexPathForCell(MatchCSVTableViewCell matchCSVTableViewCell) {

        // Returns the child index of the first visible row whose trimmed item text equals the
        // given cell's text, or -1 if none matches; duplicate titles always match the first one.
        for (int i=0; i<this.getChildCount(); i++){

            MatchCSVTableViewCell matchCSVTableViewCell1 = (MatchCSVTableViewCell)this.getChildAt(i);
            if(matchCSVTableViewCell1.getItem().equals(matchCSVTableViewCell.getItem())){

                return i;

            }

        }
        return -1;

    }

    /**
     * Requires setImporter to have set a non-null importer, or this dereference throws.
     */
    private List<String> importCSVArray(){

        return importer.csvLineArray;

    }

    private void reloadTableData(){

        if(adapter != null){

            adapter.notifyDataSetChanged();
        }

    }

    //PrivateInnerClasses:-------------------------------------------------------------------------------------------------------------------------------------

    private class InnerAdapter extends ArrayAdapter<String> {

        //LifeCycle:---------------------------------------------------------------------------------------------------------------------------------------

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        //PublicMethods:-----------------------------------------------------------------------------------------------------------------------------------

        @Override
        public int getCount(){

            // There are no rows until setImporter has filled linkedCSVArray.
            return linkedCSVArray.size();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled cell when one is available; the cast assumes every row is a
            // MatchCSVTableViewCell.
            MatchCSVTableViewCell matchCSVTableViewCell = (MatchCSVTableViewCell)convertView;
            if (matchCSVTableViewCell == null){

                matchCSVTableViewCell = new MatchCSVTableViewCell(getContext());

            }

            matchCSVTableViewCell.setActivity(activity);

            int optionLinked = linkedCSVArray.get(position);

            if (importCSVArray() != null) {

                // The title is trimmed before binding, so getItem comparisons use the trimmed
                // text.
                matchCSVTableViewCell.setImportCSVLine(importCSVArray().get(position).trim(), optionLinked, position);

            }

            // The listener is set on every bind so that freshly built cells also report selections
            // back to this table.
            matchCSVTableViewCell.setOnMatchCSVTableViewCellListener(MatchCSVTableView.this);

            return matchCSVTableViewCell;

        }

    }

}
