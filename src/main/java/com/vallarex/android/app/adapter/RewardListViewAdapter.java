/*
 * Builds list rows for a mix of badges and rewards that belong to one operation result. The
 * anonymous constructor gives each row a fresh holder that carries the same result and total flag.
 * For every row, getListItemLayoutId picks the layout, prepare looks up the three views and render
 * fills them in. render reads the views that prepare assigns, so prepare must run first on the
 * same holder. In total mode a reward row lists every reward of its type from the result, not just
 * itself.
 */
package com.vallarex.android.app.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.data.AbstractDataObject;
import com.vallarex.android.common.data.Badge;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.Reward;
import com.vallarex.android.common.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

	public class RewardListViewAdapter extends AbstractListAdapter implements SeparatedListAdapter.StandardStyleListAdapter {

		public RewardListViewAdapter(
				final Activity context,
				List dataList,
				final OperationResult result,
				final boolean total
		){

		// The factory is called once for each holder and hands it the shared result and total
		// flag.
		super(context, dataList, new AbstractListAdapter.ViewHolderConstructor() {
			@Override
			public AbstractListAdapter.ViewHolder constructViewHolder() {
				return new RewardListViewAdapter.ViewHolder(context, result,total);
			}
		});
	}

	/**
	 * SeparatedListAdapter reads these two flags to give the first row under a titled header the
	 * static "first" background.
	 */
	@Override
	public boolean isStandardStyleListAdapter() {
    	return true;
    }

	@Override
	public boolean isStaticStyle() {
		return true;
	}

	/**
	 * The holder caches the row's views after prepare, and keeps the result and total mode used by
	 * render.
	 */
	private static class ViewHolder extends AbstractListAdapter.ViewHolder<AbstractDataObject> {
		TextView content;
		TextView info;
		ImageView icon;


		OperationResult result;
		boolean total;

		ViewHolder(
				Activity me, OperationResult result, boolean total
		){

			this.result=result;
			this.total=total;

		}

		@Override
		public void prepare(AbstractDataObject data, View listItemRootView) {
			content = (TextView) listItemRootView.findViewById(R.id.content);
			info = (TextView) listItemRootView.findViewById(R.id.info);
			icon = (ImageView)listItemRootView.findViewById(R.id.icon);

		}


		/**
		 * A Badge gets the badge layout. Any other item is cast to Reward, so a non-Reward throws
		 * ClassCastException. A level-up reward takes precedence over its type, type 2 gets the XP
		 * layout, and every other type falls back to the money layout.
		 */
		@Override
		public int getListItemLayoutId(AbstractDataObject data) {
			int result;
			if (data instanceof Badge) {
				result = R.layout.reward_list_item_badge;
			} else {
				Reward r=(Reward)data;
				if (r.IsLevelUpReward) {
					result = R.layout.reward_list_item_levelup;
				} else {
					// type 2 is an XP reward
					if (r.getTypeI()==2) {
						result = R.layout.reward_list_item_xp;
					} else {
						result = R.layout.reward_list_item_money;
					}

				}

			}
			return result;
		}

		@Override
		public void render(AbstractDataObject abstractdata, boolean initialize) {
			Reward rdata=null;
			Badge bdata=null;
			String IconString;
	    	int type;
			// Badges are given type 3 so the icon and message branches below treat them like the
			// types that carry their own icon.
			if (abstractdata instanceof Badge) {
				bdata=(Badge)abstractdata;
	    		info.setText(bdata.getName());
	    		IconString=bdata.getIcon();
	    		type=3;
	    		
	    	} else {
				rdata=(Reward)abstractdata;
	        	info.setText(rdata.getType() + "+" + rdata.getValue());
	        	IconString=rdata.getIcon();
	        	type=rdata.getTypeI();
			}
	    	
	        // types 3 and 4 carry their own icon, 2 is XP, 1 is money
	        if (type==3||type==4) {
	        	UIHelper.renderImageView(icon, IconString);
	        } else {
	        	if (type==2) {
	        	icon.setImageResource(R.drawable.graphic_xp);

	        	} else if (type==1) {
	        	icon.setImageResource(R.drawable.graphic_money);

	        	}
	        }

	        // In total mode, content lists every reward in result of this row's type, one per
	        // line. Each line is the reward's message, a space, this row's type label, "+" and
	        // that reward's value. A badge row shows its own message in either mode.
	        if (total && rdata != null) {

	        	// This cast requires getRewardsofType to return an ArrayList. Example: the result
	        	// holds two type-2 rewards with messages Quest and Bonus and values 5 and 10, and
	        	// this row's getType() is XP. Content then becomes "Quest XP+5\nBonus XP+10".
	        	ArrayList<Reward> rewardsoftype=(ArrayList<Reward>)
	        	result.getRewardsofType(rdata.getTypeI());
	        	String detail="";
	        	for (int i = 0; i < rewardsoftype.size(); i++) {
	        		Reward r=rewardsoftype.get(i);
		        	if (detail.length() > 0) {
		        		detail+="\n";
		        	}

	        		detail += r.getMessage() + " " + rdata.getType() + "+" + r.getValue();

	        	}
	    		// Any carriage return becomes a space, while the "\n" separators added above are
	    		// kept.
	    		detail=detail.replace('\r',' ');
	    		content.setText(detail);
	    	} else {
	    		// Outside total mode, content is set only for types 1, 2 and 3. Type 4 and any
	    		// other type leave it as it was.
	    		if (type==2||type==1) {
		    		content.setText(rdata.getMessage().replace('\r',' '));
		    	}else if (type==3) {

		    		content.setText(bdata.getMessage().replace('\r',' '));
		    	}
	    	}

	        // An empty content view is hidden so the row shows only the info line and icon.
	        if (content.getText() == null || content.getText().length() == 0) {
	            content.setVisibility(View.GONE);
	        } else {
	            content.setVisibility(View.VISIBLE);
	        }
		}
	}
}
