/*
 * Lists FAQ titles from string resources and, on a tap, swaps in a FAQContentFragment that carries
 * the HTML file name for that row. The row position is the only link between a title and its file,
 * so the title array and the switch in getContentFileName must keep the same order.
 */
package com.melrinia.tools.calendar.ui.faq;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrinia.tools.calendar.R;

public class FAQListFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Index i here must match case i in getContentFileName.
		final String[] faqTitles = {
				getString(R.string.faq_1),
				getString(R.string.faq_2),
				getString(R.string.faq_3),
				getString(R.string.faq_4),
				getString(R.string.faq_5),
				getString(R.string.faq_6),
				getString(R.string.faq_7),
				getString(R.string.faq_8),
				getString(R.string.faq_9),
				getString(R.string.faq_99),
		};

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1, faqTitles
		);

		setListAdapter(arrayAdapter);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// 別フラグメントに遷移する
				FAQContentFragment contentFragment = new FAQContentFragment();
				Bundle args = new Bundle();
				args.putString("content_file", getContentFileName(position));
				contentFragment.setArguments(args);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(android.R.id.content, contentFragment);
				// The back-stack entry lets the back button return from the content page to this
				// list.
				ft.addToBackStack(null);
				ft.commit();
			}

			// Maps a row position to a file name, and position 9 maps to faq_99.html to match the
			// last title. Any position outside 0–9 leaves the name empty, but the ten titles above
			// only produce positions 0–9.
			private String getContentFileName(int position) {
				String fileName = "";
				switch(position) {
					case 0: { fileName = "faq_1.html" ; break; }
					case 1: { fileName = "faq_2.html" ; break; }
					case 2: { fileName = "faq_3.html" ; break; }
					case 3: { fileName = "faq_4.html" ; break; }
					case 4: { fileName = "faq_5.html" ; break; }
					case 5: { fileName = "faq_6.html" ; break; }
					case 6: { fileName = "faq_7.html" ; break; }
					case 7: { fileName = "faq_8.html" ; break; }
					case 8: { fileName = "faq_9.html" ; break; }
					case 9: { fileName = "faq_99.html"; break; }
				}
				return fileName;
			}
		});
	}
}
