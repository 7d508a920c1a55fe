/*
 * Fills an action_list_item row from an Action. The row holds two optional description lines, an
 * icon chosen by activity type, and experience and money totals summed from the rewards. Child
 * views are looked up only when the root view changes and are reused after that. Reward labels
 * appear only for enabled actions, and the row's enabled state follows the action's.
 */
package com.vallarex.android.app.renderer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.R;
import com.vallarex.android.common.data.Action;
import com.vallarex.android.common.data.Reward;

import java.util.List;

public class ActionListRowRenderer extends AbstractRenderer<Action> {

	ImageView icon;
	TextView exp;
	TextView money;
	TextView title1;
	TextView title2;
	View spliter;

	public ActionListRowRenderer(Activity activity) {
		super(activity);
	}

	@Override
	public void render(boolean rootViewChanged, boolean dataChanged) {

		if (rootViewChanged) {
			icon = (ImageView) findViewById(R.id.icon);
			exp = (TextView) findViewById(R.id.exp);
			money = (TextView) findViewById(R.id.money);
			title1 = (TextView) findViewById(R.id.title1);
			title2 = (TextView) findViewById(R.id.title2);
			spliter = findViewById(R.id.spliter);
		}
		
		// With null data the child views are found but nothing is changed, so the row keeps its
		// previous content.
		if (data == null) return;
		
		if (data.getDesc1() != null && data.getDesc1().length() != 0) {
			// A description is shown only when it is non-null and non-empty; otherwise its line is
			// removed with GONE.
			if (title1.getVisibility() != View.VISIBLE) {
				title1.setVisibility(View.VISIBLE);
			}
			title1.setText(data.getDesc1());
		} else {
			title1.setVisibility(View.GONE);
		}

		if (data.getDesc2() != null && data.getDesc2().length() != 0) {
			if (title2.getVisibility() != View.VISIBLE) {
				title2.setVisibility(View.VISIBLE);
			}
			title2.setText(data.getDesc2());
		} else {
			title2.setVisibility(View.GONE);
		}

		// Several types share one icon. Any unlisted type gets a transparent image, so a reused
		// row never keeps an earlier icon.
		switch (data.getActivityType()) {
		case 1:
			icon.setImageResource(R.drawable.icon_action_checkin);
			break;
		case 2:
			icon.setImageResource(R.drawable.icon_action_buy);
			break;
		case 3:
			icon.setImageResource(R.drawable.icon_action_sell);
			break;
		case 4:
		case 5:
			icon.setImageResource(R.drawable.icon_action_getmoney);
			break;
		case 7:
			icon.setImageResource(R.drawable.icon_action_comment);
			break;
		case -2:
		case 8:
			icon.setImageResource(R.drawable.icon_action_usecard);
			break;
		case 6:
			icon.setImageResource(R.drawable.icon_action_clean);
			break;
		case 12:
			icon.setImageResource(R.drawable.icon_action_addimage);
			break;
		case 15:
			icon.setImageResource(R.drawable.icon_action_tagplace);
			break;
		case -6:
			icon.setImageResource(R.drawable.icon_action_store);
			break;
		case -5:
			icon.setImageResource(R.drawable.icon_action_tasks);
			break;
		case -12:
			icon.setImageResource(R.drawable.icon_action_declinefriendship);
			break;
		case -10:
		case -4:
		case -1:
			icon.setImageResource(R.drawable.icon_action_addfriend);
			break;
		case -11:
			icon.setImageResource(R.drawable.icon_action_acceptfriendship);
			break;
		case -3:
			icon.setImageResource(R.drawable.icon_action_newconversation);
			break;
		case -21:
			icon.setImageResource(R.drawable.icon_action_call);
			break;
		case -20:
			icon.setImageResource(R.drawable.icon_action_poi);
			break;
		default:
			icon.setImageResource(R.drawable.transparent);
			break;
		}

		List<Reward> rewards = data.getRewards();
		// Rewards count only for enabled actions; disabled or reward-less actions hide both
		// labels.
		if (rewards != null && rewards.size() != 0 && data.isEnabled()) {
			int exps = 0, moneys = 0;
			// Example: rewards (type 2, 10), (type 1, 5), (type 2, 3) give "+13" experience and
			// "+5" money. Rewards of any other type are ignored.
			for (Reward reward : rewards) {
				// type 2 is experience, type 1 is money
				if (reward.getTypeI() == 2) {
					exps += reward.getValue();
				} else if (reward.getTypeI() == 1) {
					moneys += reward.getValue();
				}
			}

			// A total of zero hides the label, including when the values of that type sum to zero.
			if (exps == 0) {
				exp.setVisibility(View.GONE);
			} else {
				exp.setVisibility(View.VISIBLE);
				exp.setText("+" + exps);
			}

			if (moneys == 0) {
				money.setVisibility(View.GONE);
			} else {
				money.setVisibility(View.VISIBLE);
				money.setText("+" + moneys);
			}
		} else {
			exp.setVisibility(View.GONE);
			money.setVisibility(View.GONE);
		}

		// The splitter is shown only when both labels are visible.
		if (exp.getVisibility() == View.GONE
				|| money.getVisibility() == View.GONE) {
			spliter.setVisibility(View.GONE);
		} else {
			spliter.setVisibility(View.VISIBLE);
		}
		
		(rootView).setEnabled(data.isEnabled());
	}

	@Override
	protected View inflectView() {
		return inflater.inflate(R.layout.action_list_item, null);
	}
}
