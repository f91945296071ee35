/*
 * Runs the wizard page where each CSV column is matched to an import field. onCreate inflates the
 * page, connects the match table to this activity and hands the application's stored importer to
 * the base class. reloadData feeds that importer into the table and installs its adapter. Picker
 * results come back through onActivityResult and go to the table. Next copies the table's links
 * into the importer and converts the fields on a background thread; on success it saves the
 * matchups and asks the wizard listener for the next step, and on failure it shows an error alert.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class MatchCSVViewActivity extends ImportWizardPageViewController implements View.OnClickListener{

    //Variables:-----------------------------------------------------------------------------------------------------------------------------------------------

    private MatchCSVTableView matchCSVTableView;
    private TextView leftLabel, rightLabel;

    //LifeCycle:-----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results from the option picker are handled here; all other request codes go to the
        // base class. On RESULT_OK, data is assumed to be non-null.
        if(requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP){

            if(resultCode == Activity.RESULT_OK){

                if(data.hasExtra("selectedValue") && data.hasExtra("indexPath")){

                    int selectedValue = data.getIntExtra("selectedValue", -1);
                    int indexPath = data.getIntExtra("indexPath", -1);

                    matchCSVTableView.didPressButtonWithValue(selectedValue, indexPath);

                }

            }
        }
        else {

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {

        tapNext();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        screenName = "Settings / Import / Wizard / Step 1 - CSV Match";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_import_match_match_csv_activity);

        setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);

        matchCSVTableView = (MatchCSVTableView)findViewById(R.id.matchCSVTableView);
        // The cells launch the picker through this activity, so the result returns to
        // onActivityResult here.
        matchCSVTableView.setActivity(this);

        View titleBar = findViewById(R.id.viewHeader);
        leftLabel = (TextView)titleBar.findViewById(R.id.leftLabel);
        leftLabel.setText(com.obdetra.libmoneywiz.R.string.CSV);
        rightLabel = (TextView)titleBar.findViewById(R.id.rightLabel);
        rightLabel.setText(R.string.app_name);

        nextStepButton = (Button)findViewById(R.id.nextStepButton);
        nextStepButton.setOnClickListener(this);

        setImporter(((AppDelegate)getApplication()).getImporter());

    }

    //PublicMethods:-------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void reloadData() {

        // setImporter must run before setupTable so that the link array already exists when the
        // adapter first asks for its count.
        matchCSVTableView.setImporter(importer);
        matchCSVTableView.setActivity(this);
        matchCSVTableView.setupTable();

    }

    //InterfaceCallBacks:--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void tapNext() {

        super.tapNext();

        new AsyncTask<Void, Void, Void>(){

            private ProgressDialog progressDialog;
            private CSVImporter csvImporter = (CSVImporter) importer;

            private boolean couldConvertFieldsIntoImportClasses = false;

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(MatchCSVViewActivity.this);
                progressDialog.setMessage(String.format("%s...", MatchCSVViewActivity.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {

                csvImporter.firstLineContainsNames = false;

                // Gives the importer a copy, so later edits in the table do not change the list it
                // is converting.
                csvImporter.linkedCSVArray = MatchCSVViewActivity.this.linkedCSVArray();

                ((AppDelegate)MatchCSVViewActivity.this.getApplication()).setImporter(csvImporter);

                // The flag is assigned inside the condition and read later in onPostExecute; the
                // listener is called from the background thread.
                if((couldConvertFieldsIntoImportClasses = csvImporter.convertFieldsIntoImportClasses())){

                    csvImporter.saveCurrentMatchupFields();
                    mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(MatchCSVViewActivity.this);

                }

                return null;

            }

            @Override
            protected void onPostExecute(Void aVoid) {

                progressDialog.dismiss();

                if(!couldConvertFieldsIntoImportClasses){

                    try {
                        // Pauses the UI thread for half a second after the progress dialog closes,
                        // before the alert is shown.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    new AlertDialog.Builder(MatchCSVViewActivity.this)
                            .setMessage(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CSV_ERROR_PARSING)
                            .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                            .show();
                }

            }
        }.execute();

    }

    //PrivateMethods:------------------------------------------------------------------------------------------------------------------------------------------

    private ArrayList<Integer> linkedCSVArray(){

        // Builds a new list so the importer and the table never share the same instance.
        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.addAll(matchCSVTableView.getLinkedCSVArray());

        return arrayList;

    }

}
