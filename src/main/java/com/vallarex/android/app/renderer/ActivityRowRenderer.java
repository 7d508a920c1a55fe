/*
 * Renders an ActivitySummary either as a feed row or, when isDetailView is set, in a detail
 * layout. The view shows the avatar, the author and time, a text and image body, and like, comment
 * and camera buttons. For summaries that carry replies it also shows a list of digg and reply
 * lines. The setters only store listeners, which are applied on the next render. render clears
 * text2, build() fills the body, and hideContainer2IfEmpty then sizes and styles the body from
 * what build produced, so that order matters.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.app.adapter.ActivityListAdapter_ActivitySummaryWithReplies;
import com.vallarex.android.app.control.PredicateLayout;
import com.vallarex.android.common.data.ActivityDetail;
import com.vallarex.android.common.data.ActivitySummary;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.ImageLoader;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;

public class ActivityRowRenderer extends AbstractRenderer<ActivitySummary> {

	ViewGroup root;

	PredicateLayout container1;
	ViewGroup container2;
	ImageView icon;
	TextView text2;
	ImageView image2;
	TextView time;

	ViewGroup likeButton;
	ViewGroup commentButton;
	ViewGroup cameraButton;

	ImageView likeIcon;
	ImageView commentIcon;
	ImageView cameraIcon;

	TextView likeCount;
	TextView commentCount;
	TextView cameraCount;

	LinearLayout replies;

	ViewGroup rightButtonsContainer;
	/**
	 * Fixed per instance. It picks the detail layout, makes the avatar and body text clickable,
	 * sizes the image to the screen and keeps the like and comment buttons always visible.
	 */
	protected boolean isDetailView;

	/**
	 * Applied to image2 only when non-null, so clearing it leaves any listener image2 already has.
	 */
	View.OnClickListener imageOnClick;

	View.OnClickListener likeOnClick;

	View.OnClickListener commentOnClick;

	View.OnClickListener cameraOnClick;

	public ActivityRowRenderer(Activity activity, boolean isDetailView) {
		super(activity);
		this.isDetailView = isDetailView;
	}

	@Override
	public void release() {
		likeOnClick = null;
		commentOnClick = null;
		cameraOnClick = null;
		imageOnClick = null;
		super.release();
	}
	
	@Override
	public void render(boolean rootViewChanged, boolean dataChanged) {

		// locate views
		if (rootViewChanged) {
			root = (ViewGroup) rootView;
			icon = (ImageView) findViewById(R.id.icon);
			container1 = (PredicateLayout) findViewById(R.id.container1);
			container2 = (ViewGroup) findViewById(R.id.container2);
			text2 = (TextView) findViewById(R.id.text2);
			image2 = (ImageView) findViewById(R.id.image2);
			time = (TextView) findViewById(R.id.time);
			likeButton = (ViewGroup) findViewById(R.id.likeButton);
			commentButton = (ViewGroup) findViewById(R.id.commentButton);
			cameraButton = (ViewGroup) findViewById(R.id.cameraButton);
			likeIcon = (ImageView) findViewById(R.id.likeIcon);
			commentIcon = (ImageView) findViewById(R.id.commentIcon);
			cameraIcon = (ImageView) findViewById(R.id.cameraIcon);
			likeCount = (TextView) findViewById(R.id.likeCount);
			commentCount = (TextView) findViewById(R.id.commentCount);
			cameraCount = (TextView) findViewById(R.id.cameraCount);
			rightButtonsContainer = (ViewGroup) findViewById(R.id.rightButtonsContainer);
			replies = (LinearLayout) findViewById(R.id.replies);
		}
		
		likeButton.setOnClickListener(likeOnClick);
		commentButton.setOnClickListener(commentOnClick);
		cameraButton.setOnClickListener(cameraOnClick);
		// The camera button appears only while a camera listener is set.
		cameraButton.setVisibility(cameraOnClick != null ? View.VISIBLE : View.GONE);
		
		if (imageOnClick != null) {
			image2.setOnClickListener(imageOnClick);
		}
		
		// Cleared on every render, so a reused row shows no earlier text when build sets none.
		text2.setText(null);

		// With no data only the replies list is hidden; the other views keep their earlier
		// content.
		if (data == null) {
			if (replies.getVisibility() != View.GONE) {
				replies.setVisibility(View.GONE);
			}
			return;
		}

		if (!isDetailView) {
			// In list mode image2 is unloaded from ImageLoader before the row is rebound to new
			// data.
			ImageLoader.getInstance().unload(image2);
		}
		
		// prepare other views
		if (data.isSubActivity()) {
			// INVISIBLE keeps the buttons' space in the layout. container1 is emptied for
			// sub-activities.
			rightButtonsContainer.setVisibility(View.INVISIBLE);
			container1.removeAllViews();
		} else {
			rightButtonsContainer.setVisibility(View.VISIBLE);
		}
		likeCount.setText(data.getLikesCount() + "");
		commentCount.setText(data.getCommentsCount() + "");
		if (!isDetailView) {
			// In list mode the like and comment buttons appear only when their count is above
			// zero.
			likeButton.setVisibility(data.getLikesCount() > 0 ? View.VISIBLE : View.GONE);
			commentButton.setVisibility(data.getCommentsCount() > 0 ? View.VISIBLE : View.GONE);
		}
		UIHelper.renderImageView(icon, data.getUserAvatar());
		// setClickable attaches this listener only in detail view.
		setClickable(icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// data is read when the avatar is clicked, so the listener uses whatever the
				// renderer holds at that moment.
				UserInfoActivity.show(activity, data.getUserSummary());
			}
		});
		time.setText(String.format("%s @ %s", data.getUserName(true), data.getCreatedAtString()));

		// build data
		build();

		// Must run after build(), because it checks the text that build wrote into text2.
		hideContainer2IfEmpty();

		// Other data types leave the replies list's visibility untouched; this type hides it
		// unless Replies is non-empty.
		if (data instanceof ActivityListAdapter_ActivitySummaryWithReplies) {
			ArrayList<ActivitySummary> repliesActivity = ((ActivityListAdapter_ActivitySummaryWithReplies) data).Replies;
			if (repliesActivity != null && !repliesActivity.isEmpty()) {
				replies.setVisibility(View.VISIBLE);
				replies.removeAllViews();

				// type 14 is a digg, type 11 is a reply
				int lastDigg = -1;
				int diggCount = 0;
				for (int i = 0; i < repliesActivity.size(); ++i) {
					if (repliesActivity.get(i).getActivityType() == 14) {
						lastDigg = i;
						++diggCount;
					}
				}
				for (int i = 0; i < repliesActivity.size(); ++i) {
					ActivitySummary as = repliesActivity.get(i);
					View viewToAdd = null;
					// Example: [digg by A, reply by B, digg by C] gives diggCount 2 and lastDigg
					// 2. The output is B's reply row, a splitter, then one line naming C with 1
					// other. Earlier diggs, and types other than 11 and 14, produce no view.
					if (i == lastDigg && as.getActivityType() == 14) {
						TextView diggText = new TextView(activity);
						diggText.setTextColor(ContextBridge.getResources().getColor(R.color.dark));
						diggText.setText(String.format(diggCount > 1 ? "%s 和其他 %d 人顶了这条动态" : "%s 顶了这条动态", as.getUserName(), diggCount - 1));
						viewToAdd = diggText;
					} else if (as.getActivityType() == 11) {
						LinearLayout quoteRow = new LinearLayout(activity);

						TextView name = new TextView(activity);
						name.setTextColor(ContextBridge.getResources().getColor(R.color.darkplus));
						name.setText(String.format("%s: ", as.getUserName()));
						quoteRow.addView(name, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

						TextView content = new TextView(activity);
						content.setTextColor(ContextBridge.getResources().getColor(R.color.dark));
						content.setText(as.getResult());
						quoteRow.addView(content, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

						viewToAdd = quoteRow;
					}
					
					if (viewToAdd != null) {
						// A splitter goes only between entries, never before the first: 2 dp high,
						// with 4 dp above and 2 dp below.
						if (replies.getChildCount() > 0) {
							LinearLayout spliter = new LinearLayout(activity);
							spliter.setBackgroundResource(R.drawable.background_spliter);
							int height = ContextBridge.dipToPx(2);
							LinearLayout.LayoutParams spliterLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
							spliterLP.topMargin = height * 2;
							spliterLP.bottomMargin = height;
							replies.addView(spliter, spliterLP);
						}
						
						replies.addView(viewToAdd, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
				
				// Returns here so the GONE below does not hide the list just filled.
				return;
			}
			replies.setVisibility(View.GONE);
		}
	}

	/**
	 * hasText is true when text2 holds non-empty text.
	 */
	protected void hideContainer2IfEmpty() {
		boolean hasText = text2.getText() != null
				&& text2.getText().length() != 0;

		// image2 is shown only when there is an image; in detail view its parent is toggled with
		// it.
		if (data != null && data.getImage() != null) {
			image2.setVisibility(View.VISIBLE);
			if (isDetailView) {
				((View) image2.getParent()).setVisibility(View.VISIBLE);
			}
		} else {
			image2.setVisibility(View.GONE);
			if (isDetailView) {
				((View) image2.getParent()).setVisibility(View.GONE);
			}
		}

		// With neither an image nor text, container2 is collapsed to 0x0; otherwise it fills the
		// width and wraps the height.
		if (data != null && (data.getImage() != null || hasText)) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container2.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.FILL_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container2.getLayoutParams();
			lp.width = 0;
			lp.height = 0;
		}

		// Over an image in list mode the text is white with a shadow and 6/3 px padding. In every
		// other case it uses the plain text color with no shadow or padding, so a reused view
		// drops the earlier styling.
		if (hasText) {
			int colorText = ContextBridge.getResources().getColor(R.color.text);
			int colorWhite = ContextBridge.getResources().getColor(R.color.white);
			
			// set text2
			if (data != null && data.getImage() != null && !isDetailView) {
				text2.setTextColor(colorWhite);
				text2.setShadowLayer(0.2f, 1, 1, colorText);
				text2.setPadding(6, 3, 6, 3);
			} else {
				text2.setTextColor(colorText);
				text2.setShadowLayer(0, 0, 0, 0);
				text2.setPadding(0, 0, 0, 0);
			}
		}
	}

	private void build() {
		// Types 1 and 7 get a quoted comment body with an image; every other type shows only the
		// plain result text.
		switch (data.getActivityType()) {
		case 1:
		case 7:
			buildContainer2Comment();
			break;

		default:
			buildContainer2();
			break;
		}
	}

	@Override
	protected View inflectView() {
		return isDetailView ? inflater.inflate(R.layout.activity_detail_item, null)
				: inflater.inflate(R.layout.activity_list_item, null);
	}

	/**
	 * No-op when data is null or in list view.
	 */
	protected void setClickable(ImageView image, View.OnClickListener listener) {
		if (data == null)
			return;

		if (isDetailView) {
			image.setOnClickListener(listener);
		}
	}

	protected void setClickable(TextView tv, View.OnClickListener listener) {
		if (data == null)
			return;

		// Assumes tv sits in a PredicateLayout. Its width is reset to WRAP_CONTENT on each call,
		// and detail view then widens it to REST_OF_LINE.
		PredicateLayout.LayoutParams pllp = (PredicateLayout.LayoutParams) tv
				.getLayoutParams();
		pllp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (isDetailView) {
			tv.setOnClickListener(listener);
			pllp.width = PredicateLayout.REST_OF_LINE;
			tv.setTextColor(ContextBridge.getResources().getColor(R.color.dark));
			tv.setBackgroundResource(R.drawable.background_focusable_white);
		}
	}

	public void setOnImageClickListener(View.OnClickListener listener) {
		imageOnClick = listener;
	}

	public void setOnLikeButtonClickListener(View.OnClickListener listener) {
		likeOnClick = listener;
	}

	public void setOnCommentButtonClickListener(View.OnClickListener listener) {
		commentOnClick = listener;
	}

	public void setOnCameraButtonClickListener(View.OnClickListener listener) {
		cameraOnClick = listener;
	}

	protected final void buildContainer2Comment(boolean withQuote) {
		// The result is used only if it has non-whitespace characters; with withQuote it is
		// wrapped in curly double quotes.
		if (data.getResult() != null && data.getResult().trim().length() > 0) {
			text2.setText(withQuote ? String.format("\u201c%s\u201d", data.getResult()) : data.getResult());
		}
		if (isDetailView) {
			Display display = ((WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Example: a 480x800 display gives a square image of 432x432, which is 90% of the
			// shorter side.
			int width = Math.min(display.getWidth(), display.getHeight());
			width = (int) (width * 0.9);
			image2.setLayoutParams(new FrameLayout.LayoutParams(width, width));
		}
		if (data.getImage() != null) {
			// In detail view the image is loaded only when data is an ActivityDetail.
			if (!isDetailView
					|| data instanceof ActivityDetail) {
				UIHelper.renderImageView(image2, data.getImage());

			}
			if (!isDetailView) {
				container2.setBackgroundResource(R.drawable.photo_bg);
			}
		} else {
			// With no image the background is removed, so a reused row never keeps the photo
			// background.
			container2.setBackgroundDrawable(null);
		}
	}

	protected void buildContainer2Comment() {
		buildContainer2Comment(true);
	}

	private void buildContainer2() {
		// Unlike the comment path there is no trim check here, so whitespace-only text counts as
		// text in hideContainer2IfEmpty.
		if (data.getResult() != null) {
			text2.setText(data.getResult());
		}
	}
}
