/*
 * Shows a vertical column of first letters built from a word list, one label for each run of words
 * sharing an initial, and reports touches on it to a listener. setListWords rebuilds the letter
 * list, a letter-to-index map and the label views together. Once the labels are laid out, a posted
 * task removes the letters with the fewest words if some labels were squeezed. The touch listener
 * turns the touch height into a label position, looks up that letter's index in the map and passes
 * both on.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ListViewSideIndex extends LinearLayout
{
	/**
	 * Each letter with the number of consecutive words under it, in display order; kept
	 * index-aligned with the child labels.
	 */
	private List<Pair<String, Integer>> listMapDisplayedLettersAndNoItems = new ArrayList<Pair<String, Integer>>();
	/**
	 * Maps each letter to its index in the display list as first built; trimming after layout does
	 * not change it.
	 */
	private Map<String, Integer> listMapRealLettersAndNoItems = new HashMap<String, Integer>();

	public ListViewSideIndex(Context context)
	{
		super(context);
		this.commonInit();
	}

	public ListViewSideIndex(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.commonInit();
	}

	public ListViewSideIndex(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.commonInit();
	}

	private void commonInit()
	{
		this.setOrientation(LinearLayout.VERTICAL);
		this.setId(R.id.viewSideIndex);

		final ListViewSideIndex viewSideIndex = this;

		// The width comes from a dimension resource; the height follows the labels.
		ViewGroup.LayoutParams layoutParamsList = new ViewGroup.LayoutParams((int) this.getResources().getDimension(
				R.dimen.widthSectionIndexTitles), ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParamsList);

		this.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (viewSideIndex.getChildCount() > 0)
				{
					int height = viewSideIndex.getMeasuredHeight();
					float touchY = event.getY();

					// Splits the measured height evenly among the labels: height 520 with 26
					// letters gives 20 pixel rows, so touchY 95 gives position 4. Touches above or
					// below the view clamp to the first or last label.
					int position = (int) (touchY / (height / (double) ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.size()));
					
					if (position < 0)
					{
						position = 0;
					}
					else if (position >= ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.size())
					{
						position = ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.size() - 1;
					}
					
					String title = ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.get(position).first;
					// sectionId is the letter's index before trimming, so it can differ from
					// position once letters were removed.
					int sectionId = ListViewSideIndex.this.listMapRealLettersAndNoItems.get(title);

					if (ListViewSideIndex.this.mOnListViewSideIndexListener != null)
					{
						ListViewSideIndex.this.mOnListViewSideIndexListener.onSideIndexTouched(viewSideIndex,
								position, sectionId);
					}
				}

				// Returning true keeps move events arriving, so dragging along the column reports
				// each label passed.
				return true;
			}
		});
	}

	public void setListPayees(List<Payee> payees)
	{
		List<String> words = new ArrayList<String>();

		for (Payee p : payees)
		{
			words.add(p.getName());
		}

		setListWords(words);
	}

	public void setListWords(List<String> words)
	{
		// All three structures are reset together so labels, counts and map stay aligned.
		this.listMapDisplayedLettersAndNoItems.clear();
		this.listMapRealLettersAndNoItems.clear();
		this.removeAllViews();

		Iterator<String> i = words.iterator();
		while (i.hasNext())
		{
			String currentWord = i.next();
			if (currentWord.isEmpty())
			{
				continue;
			}

			String lastCategory = null;
			if (this.listMapDisplayedLettersAndNoItems.size() > 0)
			{
				lastCategory = this.listMapDisplayedLettersAndNoItems.get(this.listMapDisplayedLettersAndNoItems.size() - 1).first;
			}

			// A new entry starts only when the first letter changes, so unsorted input produces
			// repeated letters. Empty words are skipped above.
			if (lastCategory == null
					|| !lastCategory.equals((currentWord.substring(0, 1)).toUpperCase(Locale.getDefault())))
			{
				// Starts a new letter at count 0, which the lines below raise to 1. Example:
				// apple, avocado, banana gives A with 2 and B with 1.
				this.listMapDisplayedLettersAndNoItems.add(new Pair<String, Integer>((currentWord.substring(0, 1))
						.toUpperCase(Locale.getDefault()), 0));
			}

			Pair<String, Integer> pairTemp = this.listMapDisplayedLettersAndNoItems
					.get(this.listMapDisplayedLettersAndNoItems.size() - 1);
			// Pair is immutable, so the last entry is replaced by a copy with the higher count.
			Pair<String, Integer> pairNew = new Pair<String, Integer>(pairTemp.first, pairTemp.second + 1);

			this.listMapDisplayedLettersAndNoItems.set(this.listMapDisplayedLettersAndNoItems.size() - 1, pairNew);
		}

		// If a letter appears in more than one entry, the later index overwrites the earlier one.
		for (int k = 0; k < this.listMapDisplayedLettersAndNoItems.size(); k++)
		{
			Pair<String, Integer> pairTemp = this.listMapDisplayedLettersAndNoItems.get(k);
			this.listMapRealLettersAndNoItems.put(pairTemp.first, k);
		}

		Iterator<Pair<String, Integer>> j = this.listMapDisplayedLettersAndNoItems.iterator();
		while (j.hasNext())
		{
			String current = j.next().first;

			TextView tv = new TextView(this.getContext());

			tv.setText(current);
			tv.setTextSize(12);
			tv.setTextColor(this.getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));
			tv.setGravity(Gravity.CENTER);

			this.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// Once laid out, drop the letters with the fewest items for every row that got squeezed.
		this.post(new Runnable()
		{
			public void run()
			{
				// The first label's height is the reference, and each label with a different
				// height counts as one letter to remove.
				int noChild = ListViewSideIndex.this.getChildCount();

				int height = 0;
				if (noChild > 0)
				{
					height = ListViewSideIndex.this.getChildAt(0).getMeasuredHeight();
				}
				
				int differentItems = 0;
				for (int i = 0; i < noChild; i++)
				{
					View currentView = ListViewSideIndex.this.getChildAt(i);
					if (currentView.getMeasuredHeight() != height)
					{
						differentItems++;
					}
				}

				for (int i = 0; i < differentItems; i++)
				{
					// Counts are at least 1, so 0 means no minimum chosen yet; on a tie the first
					// entry wins because the test is strict.
					int minNoObjects = 0;
					int minIndex = 0;

					for (int j = 0; j < ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.size(); j++)
					{
						if (minNoObjects == 0 || minNoObjects > ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.get(j).second)
						{
							minNoObjects = ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.get(j).second;
							minIndex = j;
						}
					}

					// Removing the same index from the list and the views keeps them aligned for
					// the touch lookup.
					ListViewSideIndex.this.listMapDisplayedLettersAndNoItems.remove(minIndex);
					ListViewSideIndex.this.removeViewAt(minIndex);
				}
			}
		});

	}

	private OnListViewSideIndexListener mOnListViewSideIndexListener;

	public void setOnListViewSideIndexListener(OnListViewSideIndexListener onListViewSideIndexListener)
	{
		this.mOnListViewSideIndexListener = onListViewSideIndexListener;
	}

	public interface OnListViewSideIndexListener
	{
		public void onSideIndexTouched(ListViewSideIndex listViewSideIndex, int position, int sectionId);
	}
}
