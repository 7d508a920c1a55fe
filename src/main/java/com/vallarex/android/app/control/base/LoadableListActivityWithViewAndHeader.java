/*
 * List screen base that adds several parts on top of MyListActivity: a loading overlay, an
 * optional header and header button, an optional full view drawn by a renderer, a navigation bar
 * and a recommendation banner. Loading state comes from isLoading. onLoadingChanged shows or hides
 * the overlay and, unless a subclass opts out, hides the content while loading and restores it
 * afterwards. Content visibility is kept as a bit mask in _show, so the last chosen mix of full
 * view and list comes back after loading. The adapter set last is remembered so it can be released
 * on destroy and its row clicks forwarded.
 */
package com.vallarex.android.app.control.base;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.adapter.NotifiableAdapter;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.MyHeaderButton;
import com.vallarex.android.app.control.NavigationBar;
import com.vallarex.android.app.renderer.AbstractRenderer;
import com.vallarex.android.common.Releaseable;
import com.quararex.recommend.api.RecommendAPI;

import java.util.Date;

public class LoadableListActivityWithViewAndHeader extends MyListActivity {

	/**
	 * Bit flags for showContent; they can be combined, so 3 shows both the full view and the list.
	 */
	public static final int SHOW_FULLVIEW = 1;
	public static final int SHOW_LIST = 2;
	protected LoadableListActivityWithViewAndHeader me = this;
	/** loading动画 */
	static class AnimationStarter implements Runnable {
		/**
		 * Starts each given frame animation; it is run by posting it to the loading image view.
		 */
		AnimationDrawable[] animations;

		AnimationStarter(AnimationDrawable... animations) {
			this.animations = animations;
		}

		public void run() {
			for (AnimationDrawable animation : animations)
				animation.start();
		}
	}

	AnimationStarter animationStarter;

	protected ViewGroup main;
	View loadingContainer;
	private LinearLayout mLayoutHeader;
	MyHeaderButton mHeaderButton;

	ImageView loadingAnimation;

	TextView loadingTextView;
	/**
	 * Which content shows when not loading: a mask of SHOW_FULLVIEW and SHOW_LIST, list only by
	 * default.
	 */
	int _show = SHOW_LIST;

	@Override
	protected void onDestroy() {
		// The renderer and the last adapter set are released before super.onDestroy runs.
		this.setFullViewRenderer(null);
		animationStarter = null;
		this.releaseCurrentAdapter();

		super.onDestroy();
		me = null;
	}

	/** 单生面板 */
	View fullView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features are requested before any content view is set, which Android requires.
		AppUI.requestWindowFeatures(this);
		this.setContentView();
		main = (ViewGroup) findViewById(R.id.main);
		this.mLayoutHeader = (LinearLayout) findViewById(R.id.header);
		mHeaderButton = (MyHeaderButton) findViewById(R.id.myheaderbutton);
		loadingContainer = findViewById(R.id.loadingContainer);
		loadingAnimation = (ImageView) findViewById(R.id.loadingAnimation);
		loadingTextView = (TextView) findViewById(R.id.loadingTextView);

		getListView().setDividerHeight(0);
	}

	public void onPause() {
		super.onPause();
		// Because the adapter is detached on pause, a subclass must set it again on resume, for
		// instance through setListAdapterAndBindListener.
		getListView().setAdapter(null);
		getListView().setOnItemClickListener(null);
	}

	public String getLoadingText() {
		return "载入中...";
	}
	
	public void onLoadingChanged() {
		// Skipped once the activity is finishing.
		if (!this.isFinishing())
			renderLoading(isLoading());
	}

	protected boolean hideContentWhenLoading() {
		return true;
	}

	/**
	 * Acts only on a change: hiding needs the overlay visible and showing needs it not visible, so
	 * repeated calls with the same state do nothing.
	 */
	private void renderLoading(boolean loading) {
		if (!loading && loadingContainer.getVisibility() == View.VISIBLE) {
			loadingContainer.setVisibility(View.INVISIBLE);
			if(this.hideContentWhenLoading())
			showContent();
		} else if (loading && loadingContainer.getVisibility() != View.VISIBLE) {
			loadingTextView.setText(this.getLoadingText());
			loadingContainer.setVisibility(View.VISIBLE);
			if(this.hideContentWhenLoading())
				hideContent();

			// Only the first loading pass starts the frame animation; the image background must be
			// an AnimationDrawable or the cast fails.
			if (animationStarter == null) {
				AnimationDrawable frameAnimation = (AnimationDrawable) loadingAnimation.getBackground();
				animationStarter = new AnimationStarter(frameAnimation);
				loadingAnimation.post(animationStarter);
			}
		}

	}

	/*************************************************************************
	 * 
	 * HEADER IMPLEMENTATION
	 * 
	 *************************************************************************/

	public LinearLayout getHeaderLayout() {
		return this.mLayoutHeader;
	}
	
	public ViewGroup getHeaderBorder(){
		// Needs the header still attached; after removeHeaderLayout the field is null.
		return (ViewGroup)this.mLayoutHeader.getParent();
	}

	/**
	 * 移除header
	 */
	public void removeHeaderLayout() {
		// Removes the header button first, then detaches the header and clears the field so later
		// calls do nothing.
		if (this.mLayoutHeader != null) {
			this.removeHeaderButton();
			ViewGroup vg = (ViewGroup) this.mLayoutHeader.getParent();
			vg.removeView(this.mLayoutHeader);
			this.mLayoutHeader = null;
		}
	}

	public void hideHeaderLayout() {
		if (this.mLayoutHeader != null) {
			this.mLayoutHeader.setVisibility(View.GONE);
		}
	}

	public MyHeaderButton getHeaderButton() {
		return this.mHeaderButton;
	}

	public void removeHeaderButton() {
		if (mHeaderButton != null) {
			ViewGroup vg = (ViewGroup) mHeaderButton.getParent();
			vg.removeView(mHeaderButton);
			mHeaderButton = null;
		}
	}

	public void hideHeaderButton() {
		if (mHeaderButton != null) {
			mHeaderButton.setVisibility(View.GONE);
		}
	}

	/*************************************************************************
	 * 
	 * FULLVIEW
	 * 
	 *************************************************************************/
	AbstractRenderer fullViewRenderer;

	/**
	 * Releases the old renderer and detaches its view before adding the new one; passing null just
	 * clears both, which onDestroy relies on.
	 */
	protected void setFullViewRenderer(AbstractRenderer renderer) {
		if (fullViewRenderer != null) {
			fullViewRenderer.release();
			fullViewRenderer = null;
		}

		if (fullView != null) {
			main.removeView(fullView);
		}
		fullViewRenderer = renderer;
		if (fullViewRenderer != null) {
			// The renderer supplies an empty view that is appended to main and later filled by
			// refreshFullViewRenderer.
			fullView = fullViewRenderer.renderEmptyView();
			main.addView(fullView);
		}
	}

	@SuppressWarnings("unchecked")
	protected void refreshFullViewRenderer(Object data) {
		// Needs a renderer set through setFullViewRenderer; fullView is the view it produced.
		fullViewRenderer.refreshView(fullView, data);
	}

	/**
	 * Saves the mask so showContent() can restore it: 1 shows the full view and hides the list,
	 * and 2 does the reverse.
	 */
	protected void showContent(int what) {
		this._show = what;
		if (fullView != null && (_show & SHOW_FULLVIEW) != 0) {
			fullView.setVisibility(View.VISIBLE);
		} else {
			if (fullView != null)
				fullView.setVisibility(View.GONE);
		}

		if ((_show & SHOW_LIST) != 0)
			getListView().setVisibility(View.VISIBLE);
		else
			getListView().setVisibility(View.GONE);

	}

	protected void showContent() {
		showContent(_show);
	}

	protected void hideContent() {
		if (fullView != null)
			fullView.setVisibility(View.GONE);
		// The saved mask is left as is, so the next showContent() restores the same mix.
		getListView().setVisibility(View.GONE);

	}
	
	private NavigationBar navigationBar;
	
	protected NavigationBar getNavigationBar(){
		// Inflated on first use and inserted at index 0 of main so it sits above the other
		// content.
		if(navigationBar==null){
			navigationBar=(NavigationBar)getLayoutInflater().inflate(R.layout.navigation_bar, null);
			main.addView(navigationBar,0);
		}
		return navigationBar;
	}

	protected void setContentView() {
		this.setContentView(R.layout.loadable_list_activity);
		
		View recommend_container=findViewById(R.id.recommend_container);
		
		Long nextRecommendVisibleTime = com.vallarex.android.Preferences.getNextRecommendVisibleTime();
        Long now = new Date().getTime();
        // The banner stays hidden while a stored next-visible time lies in the future; if no time
        // is stored, it shows.
        if (nextRecommendVisibleTime != null && nextRecommendVisibleTime > now) {
            /*
             * next recommend time is set, and the time has not arrived.
             */
        	recommend_container.setVisibility(View.GONE);
        }else{
        	recommend_container.setVisibility(View.VISIBLE);
        }
        
        Button recommendButton=(Button) findViewById(R.id.recommend);
        
        recommendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				// The SDK is initialised on each click; the recommendation screen opens only if
				// init succeeds, but the banner is hidden either way.
				boolean bRet = RecommendAPI.init(me, "APP_ID_PLACEHOLDER", "9999");
				RecommendAPI.setSdid("1000000");
				RecommendAPI.setPhoneNum("10000000000");
				RecommendAPI.setFromPos(me, 0);	    // 设置统计值
				if (bRet) {
					RecommendAPI.openRecommendActivity(me);
				}
            	// The next showing is pushed out by 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms
            	// from the click.
            	findViewById(R.id.recommend_container).setVisibility(View.GONE);
            	
                //Set the time of next visible. 14 days later.
                Preferences.setNextRecommendVisibleTime(new Date().getTime() + 14L * 24 * 60 * 60 * 1000);
            }
        });
        
        Button closeRecommendButton=(Button) findViewById(R.id.close_recommend_btn);
        closeRecommendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Closing only hides the banner for now; no next-visible time is stored, so it can
            	// show again the next time the content view is set.
            	findViewById(R.id.recommend_container).setVisibility(View.GONE);
            }
        });
	}

	/**************************************************************************
	 * 
	 * LISTVIEW utilities
	 * 
	 *************************************************************************/

	/** The adapter set last; onPause takes it off the list view, so it is kept here to be released. */
	private ListAdapter currentAdapter;

	private void releaseCurrentAdapter() {
		// Only adapters implementing Releaseable are released; the click listener is cleared for
		// any adapter.
		Adapter old = currentAdapter;
		if (old instanceof Releaseable) {
			((Releaseable) old).release();
		}
		getListView().setOnItemClickListener(null);
	}

	/**
	 * 设置Adapter，并在点击列表项时通知 NotifiableAdapter
	 * 
	 * @param adapter
	 */
	@SuppressWarnings("unchecked")
	protected void setListAdapterAndBindListener(final ListAdapter adapter) {
		// The previous adapter is released before the new one is stored and set.
		releaseCurrentAdapter();

		currentAdapter = adapter;
		getListView().setAdapter(adapter);
		// Null leaves the list without a click listener; otherwise clicks reach the adapter only
		// if it is a NotifiableAdapter.
		if (adapter != null) {
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (adapter instanceof NotifiableAdapter) {
						((NotifiableAdapter) adapter).notifyRowSelected(position, view);
					}
				}
			});
		}
	}
}
