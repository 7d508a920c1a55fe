/*
 * Shows one of two fixed hint messages chosen by a Boolean: true picks the first text, false the
 * second, and null leaves the previous text.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vallarex.android.R;

public class RichManHintRowRenderer extends AbstractRenderer<Boolean>{
	TextView tvText;

	public RichManHintRowRenderer(Activity activity) {
		super(activity);
	}

	@Override
	public void render(boolean rootViewChanged, boolean dataChanged) {
		// tvText is found only for a new root view, so the first render must have rootViewChanged
		// true.
		if (rootViewChanged){
			tvText = (TextView) findViewById(R.id.tvText);
		}

		if (data != null){
			if (data.booleanValue()){
				tvText.setText("这么多朋友还不能满足你么？\n\t\t再去加几个富翁富婆吧");
			}else{
				tvText.setText("朋友不够多？\n\t\t去加几个富翁富婆吧");
			}
		}
	}

	@Override
	protected View inflectView() {
		return inflater.inflate(R.layout.rich_man_hint_row, null);
	}
}
