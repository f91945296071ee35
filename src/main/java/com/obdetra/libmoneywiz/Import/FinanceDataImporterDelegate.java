package com.obdetra.libmoneywiz.Import;

/**
 * 
 * Financial data importer delegate 
 *
 */
public interface FinanceDataImporterDelegate 
{
	/**
	 * Called when the importing process started.
	 * 
	 * @param currentTaskPerformed number of task performed. 1 for loading data. 2 for importing
	 * @param totalTasks total tasks. 2.
	 */
	void financeDataImporterProgress(int currentTaskPerformed, int totalTasks);
	
	/**
	 * Called when the data is loaded from the data file. At this stage no task has been performed. Tasks are started only after binding.
	 * Bindings should be performed before receiving this callback.
	 * 
	 * @param importer The importer for which the event is called
	 * @param error YES if an error occurred. Check messageLog in the importer.
	 */
	void financeDataImporterDidFinishDataLoadingWithResult(FinanceDataImporter importer, boolean error);
	
	/**
	 * Called after the import finished. Imports could be entered into database
	 * 
	 * @param importer The importer object called the method
	 * @param error YES if an error occurred. Check messageLog in the importer.
	 */
	void financeDataImporterDidFinishImportingWithResult(FinanceDataImporter importer, boolean error);
}
