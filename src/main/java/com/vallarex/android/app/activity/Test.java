/*
 * Shows a confirmation dialog with the "hi" query parameter of the launching intent's data URI, if
 * there is one. It then fills a text view with HTML holding two custom-scheme links, which
 * LinkMovementMethod makes tappable.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.util.UIHelper;

public class Test extends Activity {

	TextView testTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test);

		Uri data = this.getIntent().getData();
		if (data != null)
			UIHelper.showConfirmationDialog(this, data.getQueryParameter("hi"));

		testTextView = (TextView) findViewById(R.id.testTextView);

		testTextView.setText("haha");
        // Html.fromHtml turns the anchors into link spans. Without the movement method set below,
        // they would show as styled text but ignore taps.
        testTextView.setText(Html.fromHtml(
        		"<a href=\"molitown://place/1525000\">show<br />place</a>" +
        		"<br /> <br />" +
        		"<a href=\"molitown://user/1\">show<br />user</a>"));
        testTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
