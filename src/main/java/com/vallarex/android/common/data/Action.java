/*
 * Models one action as a JSON object holding a type code, two description lines and an enabled
 * flag, plus an optional rewards array parsed on demand. Static factories assemble ordered lists
 * of actions. For a place, the list is the server-supplied actions, then a map action, then one
 * call action per usable phone number. For a user, friendship, card, task, store, friend-finding
 * and messaging actions are chosen from the user's relationship flags through createAction, which
 * maps each code to its texts. createActions dispatches on the object's runtime type.
 */
package com.vallarex.android.common.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Action extends AbstractDataObject {
	
	private static final long serialVersionUID = 7234284057032214358L;
	
	public static final int BUY = 2;
	public static final int CHECK_IN = 1;
	public static final int SELL = 3;

	public static final int STEAL_RENT = 5;
	public static final int COLLECT_RENT = 4;
	public static final int CLEAN = 6;
	
	public static final int COMMENT = 7;
	public static final int USE_CARD = 8;
	
	public static final int CREATE_FRIENDSHIP = 9;
	public static final int GET_CARD = 10;
	public static final int REPLY_ACTIVITY = 11;
	
	public static final int POST_PHOTO = 12;
	public static final int ADD_PLACE = 13;
	public static final int TAG_PLACE = 15;
	
	/**
	 * Negative codes are the ones this class builds itself through createAction and
	 * createActionsForPlace; they are kept apart from the positive codes.
	 */
	public static final int USER_ADD_FRIEND = -1;
	public static final int USER_USE_CARD = -2;
	public static final int USER_NEW_CONVERSATION = -3;
	public static final int USER_ME_FIND_FRIENDS = -4;
	public static final int USER_ME_SHOW_TASK = -5;
	public static final int USER_ME_SHOW_STORE = -6;
	public static final int USER_FRIENDSHIP_FOLLOWING = -10;

	public static final int USER_FRIENDSHIP_BEEN_FOLLOWED_ACCPET = -11;
	public static final int USER_FRIENDSHIP_BEEN_FOLLOWED_IGNORE = -12;
	
	public static final int PLACE_SHOW_MAP = -20;
	public static final int PLACE_CALL_PHONE = -21;
	
	/**
	 * Returns null, not an empty list, unless user is a friend requester.
	 */
	public static List<Action> createActionsForUserFriendship(UserSummary user) {
		// Only a friend requester gets these two actions, accept first and ignore second; a failed
		// build leaves that entry out, so the list can be shorter but is not null on this path.
		if (!user.isMyFriendRequester()) {
			return null;
		}
		
		List<Action> actions = new ArrayList<Action>();
		Action action;
		action = createAction(USER_FRIENDSHIP_BEEN_FOLLOWED_ACCPET, user);
		if (action != null) {
			actions.add(action);
		}
		
		action = createAction(USER_FRIENDSHIP_BEEN_FOLLOWED_IGNORE, user);
		if (action != null) {
			actions.add(action);
		}
		
		return actions;
	}

	public static List<Action> createActionsForUser(UserSummary user) {
		List<Action> actions = new ArrayList<Action>();
		
		UserBrief brief;
		Action action;
		
		if (user instanceof UserBrief) {
			brief = (UserBrief) user;
		} else {
			brief = null;
		}
		
		// At most one friendship entry is added: a pending friend gets the following notice, a
		// stranger gets the add-friend offer, and self, friends and requesters who are not pending
		// get none.
		if (user.isMeOrMyFriend() || user.isMyFriendRequester() || user.isMyPendingFriend()) {
			if (user.isMyPendingFriend()) {
				action = createAction(Action.USER_FRIENDSHIP_FOLLOWING, user);
				if (action != null) {
					actions.add(action);
				}
			}
		} else {
			action = createAction(Action.USER_ADD_FRIEND, user);
			if (action != null) {
				actions.add(action);
			}
		}

		// This is tried for every user, so a plain UserSummary stranger who cannot chat ends up
		// with add-friend followed by use-card.
		action = createAction(Action.USER_USE_CARD, user);
		if (action != null) {
			actions.add(action);
		}
		
		// The task, store and friend-finding entries need UserBrief data, so a plain UserSummary
		// never gets them.
		if (brief != null) {
			if (brief.isTaskEnabled()) {

				action = createAction(Action.USER_ME_SHOW_TASK, user);
				if (action != null) {
					actions.add(action);
				}
			}
			
			if (brief.isStoreEnabled()) {
				action = createAction(Action.USER_ME_SHOW_STORE, user);
				if (action != null) {
					actions.add(action);
				}
			}
		
			action = createAction(Action.USER_ME_FIND_FRIENDS, user);
			if (action != null) {
				actions.add(action);
			}
		}

		
		if (user.isChattable()) {
			action = createAction(Action.USER_NEW_CONVERSATION, user);
			if (action != null) {
				actions.add(action);
			}
		}
		
		return actions;
	}
	
	public static List<Action> createActions(WithActions object) {
		
		List<Action> actions;
		// PlaceDetail is checked first; any other WithActions type gets an empty list rather than
		// null.
		if (object instanceof PlaceDetail) {
			actions = createActionsForPlace((PlaceDetail) object);
			
		} else if (object instanceof UserSummary) {
			actions = createActionsForUser((UserSummary) object);
			
		} else {
			actions = new ArrayList<Action>();
		}
		
		return actions;
	}
	
	static public void addActionForCallPhone(List<Action> actions, String phone) {
		// Numbers under six characters are skipped, so "12345" adds nothing, while "123456" adds
		// an action whose second line is the number itself.
		if (phone.length() < 6) {
			return;
		}
		 
		
		Action action = null;
		try {
			action = new Action(PLACE_CALL_PHONE, "拨打电话", phone);
		} catch (JSONException e) {
		}
		
		if (action != null) {
			actions.add(action);
		}
	}
	static public List<Action> createActionsForPlace(PlaceDetail pd) {
		ArrayList<Action> result = new ArrayList<Action>();
		
		// A null place yields an empty list; otherwise the place's own actions come first, then
		// the map action, then the phone actions.
		if (pd != null) {
			result.addAll(pd.getActions());

			if (pd.hasGeoPoint()) {
				Action action = null;
				
				try {
					action = new Action(PLACE_SHOW_MAP, "显示地图", "在地图上显示该地点");
				} catch (JSONException e) {
				}
				if (action != null) {
					result.add(action);
				}
			}
			
			String phones = pd.getPhone();
			if (phones != null && phones.trim().length() > 0) {
				phones = phones.trim();
				// The whole trimmed text may hold only digits, hyphens, whitespace and plus signs,
				// or no phone action is added. Text with whitespace is split, so "010-1234 5678"
				// gives "010-1234" and "5678", and the second is then dropped by the six-character
				// rule.
				if (phones.matches("^[\\d\\-\\s\\+]+$")) {
					if (phones.matches("^\\S+$")) {
						addActionForCallPhone(result, phones);
						
					} else {
						String[] ps = phones.split("\\s+");
						for (String phone : ps) {
							addActionForCallPhone(result, phone);
						}
					}
				}
			}
			
			
		}
		
		return result;
	}
	
	/**
	 * Returns null for an unknown code or when building fails. user must be non-null for
	 * USER_USE_CARD.
	 */
	static public Action createAction(int action, UserSummary user) {
		Action nAction;
		
		// Any exception, whether a JSON build error or one caused by a null user in the card case,
		// is printed and turns into null, as does an unknown code.
		try {
			UserBrief brief;
			if (user instanceof UserBrief) {
				brief = (UserBrief) user;
			} else {
				brief = null;
			}
			
			switch (action) {
			case Action.USER_ADD_FRIEND:
				nAction = new Action(action, "马上加TA加为好友", "成为好友后可以在TA的地点收租金和打扫");
				break;
				
			case Action.USER_FRIENDSHIP_FOLLOWING:
				nAction = new Action(action, "已申请成为好友", "正在等待对方的回应", false);
				break;
				
			case Action.USER_FRIENDSHIP_BEEN_FOLLOWED_ACCPET:
				nAction = new Action(action, "同意好友请求", null);
				break;
				
			case Action.USER_FRIENDSHIP_BEEN_FOLLOWED_IGNORE:
				nAction = new Action(action, "忽略好友请求", null);
				break;
				
			case Action.USER_USE_CARD:
				nAction = new Action(action, "使用魔力卡", user.isMe() ? "对自己使用魔力卡" : "对TA使用魔力卡");
				break;
				
			case Action.USER_NEW_CONVERSATION:
				nAction = new Action(action, "发私信", "对TA说句悄悄话");
				break;
				
			case Action.USER_ME_FIND_FRIENDS:
				nAction = new Action(action, "找到更多好友", "人多一起玩更有意思");
				break;
				
			case Action.USER_ME_SHOW_TASK:
				// A plain UserSummary has no task data, so its task line reports a count of 0.
				int activeTaskCount = 0;
				if (brief != null) {
					activeTaskCount = brief.getTaskCount();
				}
				nAction = new Action(action, "查看任务", String.format("当前任务: %d", activeTaskCount));
				break;
				
			case Action.USER_ME_SHOW_STORE:
				nAction = new Action(action, "前往魔力商店", "购买卡片道具，武装自己！");
				break;
				
			default:
				nAction = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			nAction = null;
		}
		return nAction;
	}
	
	public Action() throws JSONException {
		super();
	}
	public Action(String json) throws JSONException {
		super(json);
	}
	
	/**
	 * Builds JSON text with quote-escaped descriptions and parses it through the String
	 * constructor, so quotes or other special characters in the texts stay intact; enabled is
	 * always stored as 1.
	 */
	public Action(int activityType, String desc1, String desc2) throws JSONException {
		this(String.format("{activity_type:%d, desc1: %s, desc2: %s, enabled: 1}",
				activityType,
				JSONObject.quote(desc1),
				JSONObject.quote(desc2)
				));
	}
	
	/**
	 * Works like the three-text form, but stores enabled as 1 or 0, which isEnabled reads back.
	 */
	public Action(int activityType, String desc1, String desc2, boolean enabled) throws JSONException {
		this(String.format("{activity_type:%d, desc1: %s, desc2: %s, enabled: %d}",
				activityType,
				JSONObject.quote(desc1),
				JSONObject.quote(desc2),
				enabled ? 1 : 0
				));
	}
	
	public int getActivityType() {
		return optInt("activity_type");
	}
	
	public String getDesc1() {
		return optString("desc1");
	}
	
	public String getDesc2() {
		return optString("desc2");
	}
	
	
	public boolean isEnabled() {
		// A missing enabled key reads as 0 through optInt, so such an action counts as disabled.
		return optInt("enabled") != 0;
	}
	
	public List<Reward> getRewards() {
		// The flag is set before parsing, so a missing or malformed rewards array is tried only
		// once, and later calls return the field, which is still null.
		if (rewardsLoaded) {
			return rewards;
		}
		
		try {
			rewardsLoaded = true;
			rewards = getList(Reward.class, "rewards");
			return rewards;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Per-instance cache for getRewards: the list starts null and the flag false until the first
	 * call.
	 */
	List<Reward> rewards;
	boolean rewardsLoaded;
	
}
