/*
 * Feeds a pinned-section list of payees that supports select-all. Each entry of listData pairs a
 * view type with its data, and getView picks the row view from that type: pinned text headers,
 * PayeeCell rows for payees and plain strings, and a CellFilterSingleButton row that reports taps
 * back through onFilterClicked. Rows are ticked by comparing payee names with checkedPayeesArray,
 * while select-all compares the objects themselves and adds or removes every payee row before
 * redrawing.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.PinnedSectionListView;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.OnCellFiltersListener;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PayeesGroupedAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter, OnCellFiltersListener {

	private static final String TAG = "PayeesGroupedAdapter";

	// constants
	public static final int VIEW_TYPE_OPTIONAL = 0;
	/**
	 * The type is the first element of each listData pair; ListView needs types from 0 to
	 * VIEW_TYPE_COUNT - 1, so a new type needs the count raised.
	 */
	public static final int VIEW_TYPE_SELECT_ALL_BUTTON = 1;
	public static final int VIEW_TYPE_HEADER = 2;
	public static final int VIEW_TYPE_PAYEE_CELL = 3;
	public static final int VIEW_TYPE_TYPE_IN_FEATURE_RESULT = 4;
	/** last ID+1 */
	private static final int VIEW_TYPE_COUNT = 5;

	// data
	private List<Pair<Integer, Object>> listData = new ArrayList<>();

	// Select all / Deselect all
    public static final String kDisplaySelectAllButton = "_selectAllButton_";
    /**
     * Holds Payee objects or plain name strings; the setter keeps the caller's list, so select-all
     * changes reach that list too.
     */
    private ArrayList<Object> checkedPayeesArray = new ArrayList<Object>();
    /**
     * The select-all row most recently bound in getView, kept so its label can be refreshed; null
     * until that row is first drawn.
     */
    private CellFilterSingleButton cellFilter;

	public PayeesGroupedAdapter(Context context, List<Pair<Integer, Object>> listData) {
        super(context, 0);
        this.listData = listData;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public int getItemViewType (final int position) {
		return listData.get(position).first;

	}

	@Override
	public Object getItem(int position) {
		return listData.get(position).second;
	}

    public List<Object> getPayeesArray() {
        List<Object> payees = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            // Only entries typed VIEW_TYPE_PAYEE_CELL count as payees; headers, typed-in results
            // and the select-all row are left out.
            if (listData.get(i).first == PayeesGroupedAdapter.VIEW_TYPE_PAYEE_CELL) {
                if (listData.get(i).second instanceof Payee) {
                    payees.add(listData.get(i).second);
                } else if(listData.get(i).second instanceof String) {
                    payees.add(listData.get(i).second);
                }
            }
        }
        return payees;
    }

    public List<String> getPayeesNamesArray() {
        List<String> payees = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            if (listData.get(i).first == PayeesGroupedAdapter.VIEW_TYPE_PAYEE_CELL) {
                if (listData.get(i).second instanceof Payee) {
                    payees.add(((Payee)listData.get(i).second).getName());
                } else if(listData.get(i).second instanceof String) {
                    payees.add(((String)listData.get(i).second));
                }
            }
        }
        return payees;
    }

    private ArrayList<Object> getCheckedPayeesArray() {
        return checkedPayeesArray;
    }

    public void setCheckedPayeesArray(ArrayList<Object> checkedPayeesArray) {
        this.checkedPayeesArray = checkedPayeesArray;
    }

    private ArrayList<String> getCheckedPayeeNamesArray() {
        ArrayList<String> names = new ArrayList<>();
        // Payees are reduced to names so that a Payee and a plain string with the same name count
        // as the same checked entry.
        for (int i = 0; i < checkedPayeesArray.size(); i++) {
            if (checkedPayeesArray.get(i) instanceof Payee) {
                names.add(((Payee)checkedPayeesArray.get(i)).getName());
            } else if (checkedPayeesArray.get(i) instanceof String) {
                names.add(((String)checkedPayeesArray.get(i)));
            }
        }
        return names;
    }

	@Override
	public View getView (final int position, View convertView, final ViewGroup parent) {
		int type = getItemViewType(position);

		if (type == VIEW_TYPE_HEADER) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(com.brivivik.androidphone_free.R.layout.header_pinned_listview, parent, false);
			}
            ((TextView)convertView.findViewById(com.brivivik.androidphone_free.R.id.txtHeader)).setText((String)listData.get(position).second);
			return convertView;
        } else if (type==VIEW_TYPE_PAYEE_CELL) {
            // The cast holds because ListView only recycles a view into a row of the same view
            // type.
            PayeeCell cell = (PayeeCell) convertView;
            if (cell == null)
                cell = new PayeeCell(getContext());

            String payeeName = null;

            if (listData.get(position).second instanceof Payee) {
                cell.setPayee((Payee) listData.get(position).second, position);
                payeeName = ((Payee) listData.get(position).second).getName();
            } else if(listData.get(position).second instanceof String) {
                cell.setPayee((String) listData.get(position).second, position);
                payeeName = ((String) listData.get(position).second);
            }

            // Matching is by name, e.g. a checked Payee named Rent also ticks a plain-string row
            // reading Rent; data that is neither type leaves payeeName null and the row unticked.
            cell.setIsChecked(getCheckedPayeeNamesArray().contains(payeeName));

            return cell;
        } else if (type == VIEW_TYPE_TYPE_IN_FEATURE_RESULT) {
            PayeeCell cell = (PayeeCell) convertView;
            if (cell == null)
                cell = new PayeeCell(getContext());

            // Typed-in results and optional rows both go through setupCell and never show a tick.
            cell.setupCell((String) listData.get(position).second, position);

            return cell;

        } else if (type == VIEW_TYPE_OPTIONAL) {
            PayeeCell cell = (PayeeCell) convertView;
            if (cell == null)
                cell = new PayeeCell(getContext());

            cell.setupCell((String) listData.get(position).second, position);

            return cell;

        } else if (type==VIEW_TYPE_SELECT_ALL_BUTTON) {
            // The bound view is kept in cellFilter so its label can be refreshed; the listener is
            // attached only when the view is first created, since a recycled one was created here
            // and already has it.
            cellFilter = (CellFilterSingleButton) convertView;

            if (cellFilter==null) {
                cellFilter = new CellFilterSingleButton(getContext(), parent);

                cellFilter.setOnCellFiltersListener(this);
            }
            refreshSelectAllButton();
            return cellFilter;

		} else {
			Log.e(TAG, "cell type not implemented yet: " + type);
		}

		// Unknown types fall through here after the log line and return no view.
		return null;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section headers stay pinned at the top while scrolling.
		return viewType == VIEW_TYPE_HEADER;
	}

    private boolean hasAllItemsSelected() {
        // getPayeesArray holds only the rows the search filter shows; checked payees it hides stay
        // checked and do not count.
        return checkedPayeesArray.containsAll(getPayeesArray());
    }

    private void refreshSelectAllButton () {
        //check current state
        if (cellFilter != null) {
            // With no payee rows, containsAll of an empty list is true, so the button reads
            // Deselect all; the boolean passed with the text follows the same state.
            if (hasAllItemsSelected()) {
                cellFilter.setBtnActionText(getContext().getResources().getString(R.string.LBL_DESELECT_ALL).toUpperCase(Locale.getDefault()), true);
            } else {
                cellFilter.setBtnActionText(getContext().getResources().getString(R.string.LBL_SELECT_ALL).toUpperCase(Locale.getDefault()), false);
            }
        }
    }

    private void tapSelectAllButton ()
    {
        if (hasAllItemsSelected()) {
            checkedPayeesArray.removeAll(getPayeesArray());
        } else {
            // Removing the payee rows first keeps entries that were already checked from being
            // added twice.
            checkedPayeesArray.removeAll(getPayeesArray());
            checkedPayeesArray.addAll(getPayeesArray());
            refreshSelectAllButton();
        }
        // The redraw calls getView for the select-all row again, and that refreshes its label in
        // the deselect branch too.
        PayeesGroupedAdapter.this.notifyDataSetChanged();
    }

    @Override
    public void onFilterClicked(int type) {
        //select all button
        tapSelectAllButton();

    }

    @Override
    public void onFilterValueChanged(int filterType, int newValue) {
        //nothing to do here
    }
}
