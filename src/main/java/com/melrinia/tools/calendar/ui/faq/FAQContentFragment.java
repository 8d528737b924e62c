/*
 * Loads an FAQ page from the app's assets into a WebView and decides where tapped links go. Mail
 * links start a send intent and web links open outside the app, while every other link stays in
 * the view.
 */
package com.melrinia.tools.calendar.ui.faq;

import android.app.Fragment;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrinia.tools.calendar.AppSettings;
import com.melrinia.tools.calendar.R;

public class FAQContentFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.faq_contents, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle args = getArguments();
		// The argument bundle must hold "content_file", as FAQListFragment sets it, before this
		// fragment is shown.
		final String fileName = args.getString("content_file");

		WebView wv = (WebView)getView().findViewById(R.id.web_view);
		wv.loadUrl("file:///android_asset/" + fileName);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A mailto link opens a mail app, with the device model, SDK level and app version
				// appended to the body after blank lines.
				if(url.startsWith("mailto")) {
					MailTo mt = MailTo.parse(url);

					Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					// EXTRA_EMAIL takes an array, so the one recipient is wrapped.
					mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					// A null body becomes empty, so the text then starts with the three newlines.
					String body = (mt.getBody() == null ? "" : mt.getBody()) + "\n\n\n" + Build.DEVICE + "(" + Build.VERSION.SDK_INT + ")," + AppSettings.getInstance(getActivity()).getAppVersion();
					mailIntent.putExtra(Intent.EXTRA_TEXT, body);
					getActivity().startActivity(mailIntent);
					// Returning true stops the WebView from loading the link itself.
					return true;
				} else if(url.startsWith("http")) {
					// The "http" prefix also matches https links.
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(webIntent);
					return true;
				}
				// Other links, such as relative asset pages, load inside the WebView.
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Newer platforms call this overload, and delegating keeps both on one rule set.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}
		});
	}
}
