package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks.AccountsLinksHeadersListAdapter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens several adapters into one list: each section takes its header row plus its own rows, in
 * insertion order.
 */
public class GroupedListAdapter extends BaseAdapter {

	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final AccountsLinksHeadersListAdapter headers;
	public final static int TYPE_SECTION_HEADER = 0;
	private final ArrayList<Integer> noSectionElements = new ArrayList<Integer>();

	/**
	 * Constructor que inicializa el Adapter
	 *
	 * @param context
	 */
	public GroupedListAdapter(final Context context) {

		// The headers adapter supplies the header rows; its index order matches the section order.
		headers = new AccountsLinksHeadersListAdapter(context, R.layout.header_import_accounts_section, R.id.leftLabel);

	}

	/**
	 * Metodo para aniadir una seccion
	 *
	 * @param section
	 * @param adapter
	 */
	public void addSection(final String section, final Adapter adapter) {

		// The same name goes into both header lists and the map; a repeated name replaces the map
		// entry but adds another header.
		headers.add(section);
		headers.headerNames.add(section);
		sections.put(section, adapter);
	}

	/**
	 * Metodo que arroja el total de elementos en el adapter
	 */
	@Override
	public int getCount() {
		// Se suman los headers y los elementos de cada lista

		int total = 0;
		for (final Adapter adapter : sections.values()) {
			// Plus one for each section header: sections of 2 and 3 rows give 7.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);

			final int size = adapter.getCount() + 1;

			// check if position inside this section

			if (position == 0) {

				return section;
			} else if (position < size) {

				// Minus one skips the header row.
				return adapter.getItem(position - 1);

			} else {
				// otherwise jump into next section
				position -= size;
			}
		}
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * Metodo que verifica si el elemento es header o no
	 */
	@Override
	public int getItemViewType(int position) {

		int type = 1;
		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;

			// Si la posicion es header se arroja TYPE_SECTION_HEADER

			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}

			else if (position < size) {
				// Header rows are type 0; each section's types are shifted past those of earlier
				// sections, so types stay unique across adapters.
				return type + adapter.getItemViewType(position - 1);
			}

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Only reached for a position past the last row.
		return -1;
	}

	// get all no section elements count in list

	public ArrayList<Integer> getNoSectionElements() {
		// Row counts per section that the caller fills; the two position methods below read only
		// this list, not the sections map.
		return noSectionElements;
	}

	// we have absolute position in list

	// fetch relative position in section

	public int getPositionInSection(final int position) {

		int pos = 0;

		// find

		for (int i = 0; i < getSectionFromPosition(position); i++) {
			final int elemCount = noSectionElements.get(i);
			pos += elemCount + 1;
		}

		// Counts [2,3], position 4: section 1, earlier rows 3, so 4 - 3 - 1 = 0, the first row of
		// that section. A header row gives -1.
		pos = position - pos - 1;

		return pos;
	}

	// section index for given absolute position, based on the number of elements in each section

	public int getSectionFromPosition(final int position) {

		int pos = 0;

		// find

		for (int i = 0; i < noSectionElements.size(); i++) {
			final int elemCount = noSectionElements.get(i);
			pos += elemCount + 1;

			// Counts [2,3]: positions 0-2 are section 0 and 3-6 section 1; anything past the end
			// also returns 0.
			if (pos > position) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Metodo que verifica si elemento es HEADER o DATA
	 */
	@Override
	public View getView(int position, final View convertView,
			final ViewGroup parent) {

		int sectionIndex = 0;

		for (final Object section : sections.keySet()) {
			final Adapter adapter = sections.get(section);
			final int size = adapter.getCount() + 1;
			// check if position inside this section

			if (position == 0) {

				// convertView is handed to both headers and section adapters, which relies on
				// getItemViewType keeping their recycled views apart.
				return headers.getView(sectionIndex, convertView, parent);
			} else if (position < size) {

				return adapter.getView(position - 1, convertView, parent);
			} else {
				// otherwise jump into next section
				position -= size;
				sectionIndex++;
			}
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType can return for rows in range.
		int total = 1; // views of section headers
		for (final Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}

}
