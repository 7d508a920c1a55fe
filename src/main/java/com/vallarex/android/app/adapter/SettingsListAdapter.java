/*
 * Builds the settings menu from a fixed array of menu items, each of which makes its own row view
 * and runs its own click action. The constructor copies the entries that are not debug-only into
 * items, in array order, and positions in getView and onClick both index that filtered list. Row
 * views come from getSettingsView, which depends on a static inflater that the constructor creates
 * once and all instances share. The host activity must route row clicks to onClick(position),
 * since BaseAdapter does not handle clicks.
 */
package com.vallarex.android.app.adapter;

import android.app.ListActivity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.Settings;
import com.vallarex.android.app.activity.CommonWebViewActivity;
import com.vallarex.android.app.activity.Test;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.common.Releaseable;
import com.vallarex.android.common.util.ContextBridge;

import java.util.ArrayList;
import java.util.List;

	public class SettingsListAdapter extends BaseAdapter implements Releaseable {
	    /**
	     * This inflates a row with no parent and sets the icon and first title. A null title2
	     * hides the second line. It needs the static inflater, which is set only by the
	     * constructor, so an adapter must be constructed before any call.
	     */
	    static  View getSettingsView(
				int icon
				,String title1
				, String title2) {
	    	View v = inflater.inflate(R.layout.settings_list_item, null);
			TextView tv1 = (TextView)v.findViewById(R.id.title1);
			TextView tv2 = (TextView)v.findViewById(R.id.title2);

			ImageView iv = (ImageView)v.findViewById(R.id.icon);
			iv.setImageResource(icon);
			tv1.setText(title1);
			if (title2 == null) {
				tv2.setVisibility(View.GONE);
			} else {
				tv2.setText(title2);
			}
			return v;
	    }
		/**
		 * Entries whose isDebugOnly returns true are left out of items by the constructor.
		 */
		private abstract static class MenuItem {
			abstract View getView();
			abstract void onClick();
			boolean isDebugOnly() {return false;}
		}

	    ListActivity context;
	    /**
	     * The array order is the row order. Because isDebugOnly is constant for each entry, items
	     * always holds the 9 non-debug entries.
	     */
	    MenuItem[] allItems = new MenuItem[] {
                new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_action_addfriend, "添加好友",null);
					}

					@Override
					public void onClick() {
						CommonWebViewActivity.showInviteFriendForm(context);
					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_refresh, "同步设置","将状态同步到微博和社交网络");
					}
					@Override
					public void onClick() {

						CommonWebViewActivity.showStatusSync(context);
					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_avatar, "导入头像","从您的微博或社交网络导入头像");
					}
					@Override
					public void onClick() {
						CommonWebViewActivity.showImportAvatarForm(context);
					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.ic_account, "更多设置",null);
					}
					@Override
					public void onClick() {
						CommonWebViewActivity.showAccountSettings(context);
					}
				}
				,new MenuItem() {
					// The sound row keeps its latest view and checkbox in these fields. Each
					// getView rebuilds the row and re-reads the stored setting, and each toggle
					// writes it back at once. Clicking the row itself does nothing.
					View v;
					CheckBox soundCheckBox;
                	@Override
                	View getView() {
						v = getSettingsView(R.drawable.icon_sound, "开启声音",null);
						v.setBackgroundResource(R.drawable.transparent);

						soundCheckBox = (CheckBox)v.findViewById(R.id.right_checkbox);
						soundCheckBox.setVisibility(View.VISIBLE);
						soundCheckBox.setChecked(Preferences.isSoundEnabled());
						soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								Preferences.setSoundEnabled(isChecked);
							}
						});

						v.findViewById(R.id.right_container).setVisibility(View.GONE);
						return v;
					}
					@Override
					public void onClick() {
						// do nothing
					}

				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_feedback, "发送反馈",null);
					}
					@Override
					public void onClick() {
						// The mail subject and body come from string resources, with the body
						// formatted from Settings.MACHINE_CONFIG. The chooser lets the user pick
						// the sending app.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });

						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								context.getString(R.string.feedback_title));
						emailIntent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								context.getString(R.string.feedback_content_format, Settings.MACHINE_CONFIG));

						context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_update
											,"检查更新"
											,String.format("当前版本: %s", Settings.VERSION_NAME));
					}
					@Override
					public void onClick() {
						AppUI.checkForUpdate(context, false);
					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_help, "帮助",null);
					}
					@Override
					public void onClick() {
						CommonWebViewActivity.showHelp(context);
					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_exit, "注销",String.format("当前账户: %s", Preferences.getUsername()));
					}
					@Override
					public void onClick() {
						// The activity finishes with result code 100, which its caller receives.
						context.setResult(100);
						context.finish();

					}
				}
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_exit, "自杀",
								"这是一个只有测试版才有的选项，用来测试crash report会被自动发回server而已。");
					}
					@Override
					public void onClick() {
						// Integer division by zero throws ArithmeticException here. This entry is
						// debug-only, so it never reaches items.
						int crash = 1/0;
						int next = crash+1;
					}
					@Override
					boolean isDebugOnly() {
						return true;
					}
				}

				//for test
				,new MenuItem() {
                	@Override
                	View getView() {
						return getSettingsView(R.drawable.icon_exit, "Test activity",
								"这是一个只有测试版才有的选项，我们在这个activity上做各种测试。");
					}
					@Override
					public void onClick() {
						// The Test activity is started through an intent built by ContextBridge.
						// This entry is also debug-only.
						Intent intent = ContextBridge.getIntentForClass(Test.class);
						context.startActivity(intent);

					}
					@Override
					boolean isDebugOnly() {
						return true;
					}
				}

		};
	    public List<MenuItem> items;
	    private static LayoutInflater inflater;

		public SettingsListAdapter(ListActivity context) {

			// The inflater is made from ContextBridge's context rather than the activity, and only
			// on first construction.
			if (inflater == null) {
				inflater = LayoutInflater.from(ContextBridge.getContext());
			}
			this.context=context;
			items = new ArrayList<MenuItem>();
			for (MenuItem mi : allItems) {
				if (!mi.isDebugOnly()) {
					items.add(mi);
				}
			}

		}

	    @Override
	    public int getCount() {
	        return items.size();
	    }

	    @Override
	    public Object getItem(int position)
	    {
	        // getItem returns the boxed position, not a MenuItem, and getItemId below also returns
	        // the position.
	        return position;
	    }

	    @Override
	    public long getItemId(int position)
	    {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on every call and convertView is ignored, so rows are never
			// recycled.
			return items.get(position).getView();
	    }
	    public void onClick(int position){
	    	// The position indexes the filtered items list, which matches the positions getView
	    	// used.
	    	items.get(position).onClick();
	    }


	    @Override
	    public void release() {
	    	// Only context and allItems are cleared. items still holds its entries, so getCount
	    	// and getView keep working, while click actions that read context then get null.
	    	context=null;
			allItems = null;
	    }
	}
