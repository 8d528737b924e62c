package com.melrinia.tools.calendar.ui.faq;

import android.app.Activity;
import android.os.Bundle;

public class FAQAcitivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a rotation the fragment manager restores the page that was shown.
		if (savedInstanceState != null) {
			return;
		}
		FAQListFragment listFragment = new FAQListFragment();
		// Uses the window's content area directly, so no layout file is needed.
		getFragmentManager().beginTransaction().replace(android.R.id.content, listFragment).commit();
	}
}
