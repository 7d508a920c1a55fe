/*
 * Demo screen for the SDK that shows the result of RecommendAPI.getUpdateCount in a layout looked
 * up by resource name. Its button sets up RecommendAPI with sample values, then opens the
 * recommendation screen.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.util.MiscUtil;

public class TestActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtil.getLayoutResIDByName(this, "main"));
		
		TextView tx = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this, "updateCountText"));
		if (tx != null)
		{
			int nUpdateCount = RecommendAPI.getUpdateCount(this);
			tx.setText("可更新数目："+nUpdateCount);
		}
		
		Button openBtn = (Button) this.findViewById(MiscUtil.getIdResIDByName(this, "button1"));
		openBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each press runs init again, before the setters and openRecommendActivity.
				RecommendAPI.init(TestActivity.this,"YOUR_APP_ID","9999");
				RecommendAPI.setSdid("1000000");
				RecommendAPI.setPhoneNum("13000000000");
				RecommendAPI.setFromPos(TestActivity.this,0);
				RecommendAPI.openRecommendActivity(TestActivity.this);
			}
		});
	} 
}
