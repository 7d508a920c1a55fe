/*
 * Draws each download as a row built in code instead of from layout XML, reusing the rows the
 * ListView recycles. newRow makes the views once and stores them in a RowViews holder as the row's
 * tag; getView reads the holder back and fills it from the DownloadInfo at that position.
 * Progress, state text and action image all follow the item's nStatus code.
 */
package com.quararex.recommend.listview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.Const;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;

import java.util.ArrayList;

/**
 * Rows of DownloadActivity, built in code: the app's icon, its title, a progress bar, the
 * progress and state, and an image of what a tap does (pause, continue or install). The list
 * given is used as it is, so changes to it show after notifyDataSetChanged.
 */
public class DownloadItemListAdapter extends ArrayAdapter<DownloadInfo> {

	/**
	 * Edge of the square icon in dp, converted to pixels with dp2px.
	 */
	private static final int ICON_SIZE = 48;

	public DownloadItemListAdapter(DownloadActivity activity, ArrayList<DownloadInfo> listItems,
			ListView listView) {
		// Resource id 0 is passed because getView never inflates a layout.
		super(activity, 0, listItems);
	}

	private static class RowViews {
		ImageView icon;
		TextView title;
		ProgressBar progress;
		TextView state;
		ImageView action;
	}

	@Override
	public View getView(int nPosition, View convertView, ViewGroup parent) {
		RowViews row;
		// A recycled row already carries its holder; only a new row needs building.
		if (convertView == null) {
			convertView = newRow(getContext());
		}
		row = (RowViews) convertView.getTag();

		DownloadInfo info = getItem(nPosition);
		Context ctx = getContext();
		if (info.bitmap != null) {
			row.icon.setImageBitmap(info.bitmap);
		} else {
			// The default icon shows while the item has no bitmap.
			row.icon.setImageResource(MiscUtil.getDrawableResIDByName(ctx, "sdw_default_icon"));
		}
		row.title.setText(info.strFileTitle);

		int nPercent = 0;
		// A complete download shows 100 even when its size is unknown (-1).
		if (info.nStatus == 2) {
			nPercent = 100;
		} else if (info.lTotalSize > 0) {
			// Multiplying before dividing keeps precision in long arithmetic: 512000 of 2048000
			// bytes gives 25.
			nPercent = (int) (info.lFinishedSize * 100 / info.lTotalSize);
		}
		row.progress.setProgress(nPercent);

		String strState;
		String strAction;
		if (info.nStatus == 0) {
			strState = "正在下载";
			strAction = "sdw_pause";
		} else if (info.nStatus == 1) {
			strState = "已暂停";
			strAction = "sdw_play";
		} else if (info.nStatus == 2) {
			strState = "下载完成，点击安装";
			strAction = "sdw_finish";
		} else {
			// Status 3 and any other unknown code show as failed, with the play image.
			strState = "下载失败";
			strAction = "sdw_play";
		}
		// For 524288 of 1048576 bytes while paused this reads "50%  512KB/1024KB  已暂停"; an unknown
		// total shows as 0KB.
		row.state.setText(nPercent + "%  " + (info.lFinishedSize / 1024) + "KB/"
				+ (info.lTotalSize > 0 ? info.lTotalSize / 1024 : 0) + "KB  " + strState);
		row.action.setImageResource(MiscUtil.getDrawableResIDByName(ctx, strAction));
		return convertView;
	}

	private static View newRow(Context ctx) {
		RowViews row = new RowViews();
		int nPadding = MiscUtil.dp2px(6);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(nPadding, nPadding, nPadding, nPadding);

		row.icon = new ImageView(ctx);
		layout.addView(row.icon, new LinearLayout.LayoutParams(MiscUtil.dp2px(ICON_SIZE),
				MiscUtil.dp2px(ICON_SIZE)));

		LinearLayout textLayout = new LinearLayout(ctx);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setPadding(nPadding, 0, nPadding, 0);
		// Width 0 with weight 1 lets the text column take all the space left between the icon and
		// the action image.
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		layout.addView(textLayout, textLp);

		row.title = new TextView(ctx);
		row.title.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
		row.title.setTextSize(16);
		textLayout.addView(row.title);

		// The horizontal style makes a bar instead of a spinner; max 100 matches the percent set
		// in getView.
		row.progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
		row.progress.setMax(100);
		textLayout.addView(row.progress, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		row.state = new TextView(ctx);
		row.state.setTextColor(Const.INSTALLED_TEXT_COLOR);
		row.state.setTextSize(12);
		textLayout.addView(row.state);

		row.action = new ImageView(ctx);
		layout.addView(row.action, new LinearLayout.LayoutParams(MiscUtil.dp2px(32),
				MiscUtil.dp2px(32)));

		// getView casts this tag back to RowViews.
		layout.setTag(row);
		return layout;
	}
}
