// Part of the stand-in of the game's server (see StandInServer): the game's state in memory and its rules.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in of the game's server: the game's state, held in memory and seeded at start,
 * the rules that change it, and the JSON views of it that the app parses (shared/notes/api.md §2).
 * Every method runs under the lock of this object (the server takes it for each request).
 */
public final class World {
	/** The seeded point the places lie around; also the answer when a position is unknown. */
	public static final double SEED_LAT = 31.23, SEED_LNG = 121.47;

	public static final class User {
		public int id;
		public String name, email, password, phone = "";
		public int gender, money, exp, rentSlots;
		/** Set when the user uploaded an avatar: the path of the stored photo. */
		public String avatarPath;
		public int lastPlaceId;
		public final Set<Integer> friends = new LinkedHashSet<Integer>();
		/** Users this user asked for friendship, still unanswered. */
		public final Set<Integer> requested = new LinkedHashSet<Integer>();
		public final Set<Integer> badges = new LinkedHashSet<Integer>();
		public final List<Integer> cards = new ArrayList<Integer>();
		/** Cards in effect on this user (shown as the profile's active cards). */
		public final List<Integer> operatingCards = new ArrayList<Integer>();
		/** System messages (friend requests, rent stolen, ...); the first unreadNotices are new. */
		public final List<String> notices = new ArrayList<String>();
		public int unreadNotices;
		public Date lastShake;
		/** The page the app opens once after sign-in ("popurl" of the brief); "" for none. */
		public String popUrl = "";
	}

	public static final class Place {
		public int id, categoryId, price, creatorId;
		public String name, address, crossstreet = "", region = "", phone = "", tagLine = "";
		public double lat, lng;
		/** 0 when nobody rents it. */
		public int renterId;
		public Date rentalExpires;
		/** 0 dirty, 3 clean. */
		public int cleanliness = 3;
		/** Rent waiting to be collected by the renter (or stolen by the renter's friends). */
		public int rentDue;
		public final Set<Integer> stolenBy = new HashSet<Integer>();
		public final List<String> tags = new ArrayList<String>();
	}

	public static final class Comment {
		public int userId;
		public String content;
		public Date createdAt;
	}

	public static final class Activity {
		public int id, parentId, type, userId, placeId, subjectUserId, badgeId;
		public boolean isPrivate;
		public String result = "", photoPath;
		public Date createdAt;
		public final List<Integer> likes = new ArrayList<Integer>();
		public final List<Comment> comments = new ArrayList<Comment>();
	}

	public static final class Message {
		public int id, fromId, toId;
		public String content;
		public Date createdAt;
	}

	public static final class Category {
		public int id, parentId;
		public String name;
	}

	public static final class Region {
		public String name;
		public double lat, lng;
	}

	public static final class Badge {
		public int id;
		public String name, message, description;
	}

	public static final class Fix {
		public int placeId, userId, errorType;
		public String content;
	}

	public static final class CrashReport {
		public Map<String, String> fields;
		public String body;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	public final List<Category> categories = new ArrayList<Category>();
	public final List<Region> regions = new ArrayList<Region>();
	public final List<Activity> activities = new ArrayList<Activity>();
	public final List<Message> messages = new ArrayList<Message>();
	public final Map<Integer, Badge> badges = new LinkedHashMap<Integer, Badge>();
	public final List<Fix> fixes = new ArrayList<Fix>();
	public final List<CrashReport> crashReports = new ArrayList<CrashReport>();
	/** Known cell towers ("cell:&lt;cell_id&gt;") and wifi stations ("wifi:&lt;mac&gt;") for loc.php. */
	public final Map<String, double[]> towers = new LinkedHashMap<String, double[]>();
	/** Uploaded photos; photo n is served at /photo/n.jpg. */
	public final List<byte[]> photos = new ArrayList<byte[]>();
	/** What /version answers: the latest version code, the oldest one still supported. */
	public int latestVersion = 1, minVersion = 0;
	public String versionMessage = "", versionUrl = "";

	/** "http://host:port" as the current request named the server; image URLs start with it. */
	String base = "http://127.0.0.1";
	private int nextUser = 1, nextPlace = 1, nextActivity = 1, nextMessage = 1;

	// ---------------------------------------------------------------- seed

	World() {
		Date now = new Date();
		User alice = addUser("alice", "alice@example.com", "alice123", 1000, 250, 2);
		User bob = addUser("bob", "bob@example.com", "bob12345", 500, 120, 1);
		User carol = addUser("carol", "carol@example.com", "carol123", 300, 40, 1);
		User dave = addUser("dave", "dave@example.com", "dave1234", 50, 0, 1);
		befriend(alice, bob);
		carol.requested.add(bob.id);
		bob.notices.add("carol 想成为你的好友");
		bob.unreadNotices = 1;

		addBadge(1, "新手上路", "第一次签到", "完成第一次签到获得");
		addBadge(2, "地产新贵", "第一次购置地产", "购置第一处地产获得");
		addBadge(3, "社交达人", "有了第一位好友", "有了第一位好友获得");
		addBadge(101, "清洁卡", "使用后地点立即变干净", "对地点使用");
		addBadge(102, "加速卡", "使用后租金加速生成", "对地点使用");
		alice.badges.addAll(java.util.Arrays.asList(1, 2, 3));
		bob.badges.addAll(java.util.Arrays.asList(1, 3));
		carol.badges.add(2);
		alice.cards.add(101);

		// Top-level ids are those of the app's category gallery.
		addCategory(1, 1, "餐饮");
		addCategory(11, 1, "中餐");
		addCategory(12, 1, "咖啡馆");
		addCategory(2, 2, "娱乐");
		addCategory(21, 2, "公园");
		addCategory(3, 3, "购物");
		addCategory(31, 3, "商场");
		addCategory(4, 4, "服务");
		addCategory(6, 6, "住宅");
		addCategory(7, 7, "交通");
		addCategory(71, 7, "地铁站");
		addCategory(8, 8, "公用");
		addCategory(9, 9, "企业");

		addRegion("黄浦区", 31.2300, 121.4800);
		addRegion("静安区", 31.2290, 121.4480);
		addRegion("徐汇区", 31.1880, 121.4370);
		addRegion("浦东新区", 31.2210, 121.5440);

		Place p1 = addPlace("人民广场咖啡馆", "人民大道 120 号", 12, 31.2310, 121.4710, 120, "021-63271234");
		Place p2 = addPlace("南京路小笼包", "南京东路 300 号", 11, 31.2350, 121.4750, 80, "021-63225678");
		Place p3 = addPlace("来福士广场", "西藏中路 268 号", 31, 31.2325, 121.4760, 300, "");
		addPlace("人民广场地铁站", "人民大道地下", 71, 31.2330, 121.4700, 200, "");
		Place p5 = addPlace("人民公园", "南京西路 231 号", 21, 31.2340, 121.4690, 150, "");
		addPlace("静安寺", "南京西路 1686 号", 2, 31.2240, 121.4460, 250, "");
		Place p7 = addPlace("新天地", "太仓路 181 号", 2, 31.2190, 121.4750, 180, "");
		addPlace("外滩", "中山东一路", 21, 31.2400, 121.4900, 500, "");
		rent(p1, alice, now);
		p1.rentDue = 30;
		p1.tagLine = "欢迎来喝咖啡";
		rent(p2, bob, now);
		p2.rentDue = 12;
		p2.cleanliness = 0;
		rent(p5, carol, now);
		rent(p7, alice, now);
		p7.cleanliness = 0;
		p3.tags.add("购物");
		p1.tags.add("咖啡");

		Activity a;
		a = addActivity(0, 9, alice, 0, ago(now, 24 * 60));
		a.subjectUserId = bob.id;
		addActivity(0, 2, carol, p5.id, ago(now, 180));
		a = addActivity(0, 13, alice, p7.id, ago(now, 150));
		p7.creatorId = alice.id;
		a = addActivity(0, 1, alice, p1.id, ago(now, 120));
		a.result = "咖啡不错";
		int first = a.id;
		a.likes.add(bob.id);
		addActivity(first, 14, bob, p1.id, ago(now, 100));
		a.comments.add(comment(bob, "同意!", ago(now, 95)));
		addActivity(first, 11, bob, p1.id, ago(now, 95)).result = "同意!";
		addActivity(0, 1, bob, p2.id, ago(now, 90)).result = "排队的人好多";
		addActivity(0, 7, bob, p1.id, ago(now, 60)).result = "拿铁很好喝";
		addActivity(0, 4, bob, p2.id, ago(now, 45)).result = "收取了 20 魔力币租金";
		a = addActivity(0, 10, alice, 0, ago(now, 40));
		a.badgeId = 101;
		a = addActivity(0, 15, dave, p3.id, ago(now, 30));
		a.result = "<a href=\"molitown://user/4\">dave</a> 给 <a href=\"molitown://place/3\">来福士广场</a> 添加了标签 “购物”";
		a = addActivity(0, 16, alice, p1.id, ago(now, 20));
		a.result = "<a href=\"molitown://user/1\">alice</a> 成为了 <a href=\"molitown://place/1\">人民广场咖啡馆</a> 的大亨";
		alice.lastPlaceId = p1.id;
		bob.lastPlaceId = p2.id;
		carol.lastPlaceId = p5.id;

		addMessage(bob, alice, "晚上一起去外滩?", ago(now, 30));
		addMessage(alice, bob, "好啊", ago(now, 25));
	}

	private static Date ago(Date now, int minutes) {
		return new Date(now.getTime() - minutes * 60000L);
	}

	private User addUser(String name, String email, String password, int money, int exp, int rentSlots) {
		User u = new User();
		u.id = nextUser++;
		u.name = name;
		u.email = email;
		u.password = password;
		u.money = money;
		u.exp = exp;
		u.rentSlots = rentSlots;
		users.put(u.id, u);
		return u;
	}

	private void addBadge(int id, String name, String message, String description) {
		Badge b = new Badge();
		b.id = id;
		b.name = name;
		b.message = message;
		b.description = description;
		badges.put(id, b);
	}

	private void addCategory(int id, int parentId, String name) {
		Category c = new Category();
		c.id = id;
		c.parentId = parentId;
		c.name = name;
		categories.add(c);
	}

	private void addRegion(String name, double lat, double lng) {
		Region r = new Region();
		r.name = name;
		r.lat = lat;
		r.lng = lng;
		regions.add(r);
	}

	private Place addPlace(String name, String address, int categoryId, double lat, double lng, int price, String phone) {
		Place p = new Place();
		p.id = nextPlace++;
		p.name = name;
		p.address = address;
		p.categoryId = categoryId;
		p.lat = lat;
		p.lng = lng;
		p.price = price;
		p.phone = phone;
		p.region = nearestRegion(lat, lng);
		places.put(p.id, p);
		return p;
	}

	private Activity addActivity(int parentId, int type, User u, int placeId, Date at) {
		Activity a = new Activity();
		a.id = nextActivity++;
		a.parentId = parentId;
		a.type = type;
		a.userId = u.id;
		a.placeId = placeId;
		a.createdAt = at;
		activities.add(a);
		return a;
	}

	private static Comment comment(User u, String content, Date at) {
		Comment c = new Comment();
		c.userId = u.id;
		c.content = content;
		c.createdAt = at;
		return c;
	}

	private Message addMessage(User from, User to, String content, Date at) {
		Message m = new Message();
		m.id = nextMessage++;
		m.fromId = from.id;
		m.toId = to.id;
		m.content = content;
		m.createdAt = at;
		messages.add(m);
		return m;
	}

	private static void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		a.requested.remove(b.id);
		b.requested.remove(a.id);
	}

	private static void rent(Place p, User u, Date now) {
		p.renterId = u.id;
		p.rentalExpires = new Date(now.getTime() + 7 * 24 * 3600000L);
		p.rentDue = 0;
		p.stolenBy.clear();
	}

	// ---------------------------------------------------------------- lookups and derived values

	public User findUser(String nameOrEmail) {
		for (User u : users.values()) {
			if (u.name.equals(nameOrEmail) || u.email.equalsIgnoreCase(nameOrEmail)) {
				return u;
			}
		}
		return null;
	}

	public Activity findActivity(int id) {
		for (Activity a : activities) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	static int level(int exp) {
		return 1 + exp / 100;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private String nearestRegion(double lat, double lng) {
		String best = "";
		double bestKm = Double.MAX_VALUE;
		for (Region r : regions) {
			double d = km(lat, lng, r.lat, r.lng);
			if (d < bestKm) {
				bestKm = d;
				best = r.name;
			}
		}
		return best;
	}

	private int count(User u, boolean checkinsOnly) {
		int n = 0;
		for (Activity a : activities) {
			if (a.userId == u.id && a.parentId == 0 && (checkinsOnly ? a.type == 1 : a.photoPath != null)) {
				n++;
			}
		}
		return n;
	}

	private int checkins(Place p) {
		int n = 0;
		for (Activity a : activities) {
			if (a.placeId == p.id && a.type == 1) {
				n++;
			}
		}
		return n;
	}

	private List<Place> placesOf(User u) {
		List<Place> result = new ArrayList<Place>();
		for (Place p : places.values()) {
			if (p.renterId == u.id) {
				result.add(p);
			}
		}
		return result;
	}

	private int position(User u) {
		int pos = 1;
		for (User o : users.values()) {
			if (o.money > u.money || (o.money == u.money && o.id < u.id)) {
				pos++;
			}
		}
		return pos;
	}

	/** 1 self, 2 friend, 3 viewer asked u, 4 u asked viewer, 0 none. */
	static int relationship(User u, User viewer) {
		if (viewer == null) {
			return 0;
		}
		if (u.id == viewer.id) {
			return 1;
		}
		if (viewer.friends.contains(u.id)) {
			return 2;
		}
		if (viewer.requested.contains(u.id)) {
			return 3;
		}
		return u.requested.contains(viewer.id) ? 4 : 0;
	}

	private boolean collectable(Place p, User viewer) {
		if (p.renterId == 0 || p.rentDue <= 0) {
			return false;
		}
		return p.renterId == viewer.id || (viewer.friends.contains(p.renterId) && !p.stolenBy.contains(viewer.id));
	}

	private boolean cleanable(Place p, User viewer) {
		return p.renterId != 0 && p.cleanliness == 0 && (p.renterId == viewer.id || viewer.friends.contains(p.renterId));
	}

	/** Tasks shown on /task: name and whether done. */
	List<Object[]> tasks(User u) {
		List<Object[]> t = new ArrayList<Object[]>();
		t.add(new Object[] { "签到一次", count(u, true) > 0 });
		t.add(new Object[] { "购置一处地产", !placesOf(u).isEmpty() });
		t.add(new Object[] { "添加一位好友", !u.friends.isEmpty() });
		return t;
	}

	private int openTasks(User u) {
		int n = 0;
		for (Object[] t : tasks(u)) {
			if (!(Boolean) t[1]) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- JSON views

	String image(String kind, int id) {
		return base + "/image/" + kind + "/" + id + ".png";
	}

	String avatar(User u) {
		return u.avatarPath != null ? base + u.avatarPath : image("avatar", u.id);
	}

	static String date(Date d) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	/** UserSummary; lat/lng (may be null) give "dist" to the user's last check-in place. */
	Map<String, Object> userSummary(User u, User viewer, Double lat, Double lng) {
		Place last = places.get(u.lastPlaceId);
		Map<String, Object> m = Json.obj("id", u.id, "name", u.name, "avatar", avatar(u), "level", level(u.exp),
				"last_checkin", last == null ? null : last.name, "relationship", relationship(u, viewer),
				"chattable", viewer != null && viewer.friends.contains(u.id) ? 1 : 0, "assets", u.money);
		if (last != null && lat != null && lng != null) {
			m.put("dist", km(lat, lng, last.lat, last.lng));
		}
		return m;
	}

	Map<String, Object> userDetail(User u, User viewer) {
		Map<String, Object> m = userSummary(u, viewer, null, null);
		int level = level(u.exp);
		m.put("exp", u.exp);
		m.put("current_level_exp", (level - 1) * 100);
		m.put("next_level_exp", level * 100);
		m.put("avatar_uploaded", u.avatarPath != null ? 1 : 0);
		m.put("money", u.money);
		m.put("checkins_count", count(u, true));
		m.put("badge_count", u.badges.size());
		m.put("photos_count", count(u, false));
		m.put("cards_count", u.cards.size());
		m.put("estates_count", placesOf(u).size());
		m.put("friends_count", u.friends.size());
		m.put("position", position(u));
		List<Object> operating = new ArrayList<Object>();
		for (int bid : u.operatingCards) {
			operating.add(badge(badges.get(bid)));
		}
		m.put("operating_badges", operating);
		return m;
	}

	Map<String, Object> userBrief(User me) {
		Map<String, Object> m = userDetail(me, me);
		int mine = 0, others = 0;
		for (Place p : places.values()) {
			if (collectable(p, me)) {
				if (p.renterId == me.id) {
					mine++;
				} else {
					others++;
				}
			}
		}
		int requests = 0;
		for (User u : users.values()) {
			if (u.requested.contains(me.id)) {
				requests++;
			}
		}
		m.put("email", me.email);
		m.put("rentable_count", me.rentSlots);
		m.put("requested_friends_count", requests);
		m.put("messages_count", me.unreadNotices);
		m.put("my_collectable_count", mine);
		m.put("other_collectable_count", others);
		Set<Integer> who = new HashSet<Integer>(me.friends);
		who.add(me.id);
		m.put("activities", feed(new Filter() {
			public boolean take(Activity a) {
				return who.contains(a.userId);
			}
		}, me));
		m.put("popurl", me.popUrl);
		m.put("poptitle", "");
		m.put("store_enabled", true);
		m.put("tasks_enabled", true);
		m.put("tasks_count", openTasks(me));
		return m;
	}

	Map<String, Object> placeSummary(Place p, User viewer) {
		User renter = users.get(p.renterId);
		int belongs = renter == null ? 3 : renter.id == viewer.id ? 1 : viewer.friends.contains(renter.id) ? 2 : 0;
		return Json.obj("id", p.id, "name", p.name, "address", p.address, "icon", image("category", p.categoryId),
				"price", p.price, "tag_line", p.tagLine, "renter_name", renter == null ? null : renter.name,
				"cleanable", cleanable(p, viewer), "collectable", collectable(p, viewer), "belongingness", belongs,
				"lat", p.lat, "lng", p.lng);
	}

	Map<String, Object> placeDetail(final Place p, User viewer) {
		Map<String, Object> m = placeSummary(p, viewer);
		User renter = users.get(p.renterId);
		m.put("checkins_count", checkins(p));
		m.put("phone", p.phone);
		m.put("cleanliness", p.cleanliness);
		m.put("crossstreet", p.crossstreet);
		m.put("region", p.region);
		if (renter != null) {
			m.put("renter", userSummary(renter, viewer, null, null));
			m.put("rental_expires", date(p.rentalExpires));
		}
		List<Object> tags = new ArrayList<Object>();
		for (String t : p.tags) {
			tags.add(Json.obj("name", t));
		}
		m.put("tags", tags);
		List<Object> photos = feed(new Filter() {
			public boolean take(Activity a) {
				return a.placeId == p.id && a.photoPath != null;
			}
		}, viewer);
		m.put("photos", photos.size() > 5 ? new ArrayList<Object>(photos.subList(0, 5)) : photos);
		m.put("operating_badges", new ArrayList<Object>());
		m.put("actions", actions(p, viewer));
		m.put("current_rents", renter == null ? 0 : 1);
		m.put("threshold_rents", 1);
		m.put("rentable", renter == null ? 1 : 0);
		return m;
	}

	private List<Object> actions(Place p, User v) {
		List<Object> l = new ArrayList<Object>();
		l.add(action(1, "签到", "签到获得经验和魔力币", true, rewards(5, 10, "签到奖励")));
		if (p.renterId == 0) {
			l.add(action(2, "购置", String.format("价格 %d 魔力币", p.price), v.money >= p.price && v.rentSlots > 0, rewards(0, 10, "购置奖励")));
		} else if (p.renterId == v.id) {
			l.add(action(3, "变卖", String.format("售价 %d 魔力币", p.price * 9 / 10), true, null));
			l.add(action(4, "收租", p.rentDue > 0 ? String.format("可收 %d 魔力币", p.rentDue) : "租金正在生成中", p.rentDue > 0, rewards(p.rentDue, 5, "收租奖励")));
		} else if (v.friends.contains(p.renterId)) {
			l.add(action(5, "偷租", collectable(p, v) ? "偷取一半租金" : "暂时没有可偷的租金", collectable(p, v), null));
		}
		if (cleanable(p, v)) {
			l.add(action(6, "打扫", "打扫获得经验和魔力币", true, rewards(5, 5, "打扫奖励")));
		}
		l.add(action(7, "留言", "说说你对这里的看法", true, rewards(0, 5, "留言奖励")));
		l.add(action(12, "拍照", "上传这里的照片", true, rewards(0, 10, "拍照奖励")));
		l.add(action(8, "使用魔力卡", String.format("你有 %d 张卡", v.cards.size()), !v.cards.isEmpty(), null));
		l.add(action(15, "添加标签", "给这里贴个标签", true, null));
		return l;
	}

	private static Map<String, Object> action(int type, String desc1, String desc2, boolean enabled, List<Object> rewards) {
		return Json.obj("activity_type", type, "desc1", desc1, "desc2", desc2, "enabled", enabled ? 1 : 0, "rewards", rewards);
	}

	private List<Object> rewards(int money, int exp, String reason) {
		List<Object> l = new ArrayList<Object>();
		if (money != 0) {
			l.add(reward(1, money, reason));
		}
		if (exp != 0) {
			l.add(reward(2, exp, reason));
		}
		return l;
	}

	/** A reward row; the client builds "type+value" itself, so message carries the reason. */
	private Map<String, Object> reward(int typeI, int value, String reason) {
		String[] labels = { "", "魔力币", "经验", "徽章", "地产认购证" };
		return Json.obj("type", labels[typeI], "type_i", typeI, "value", value, "message", reason,
				"icon", typeI >= 3 ? image("reward", typeI) : null);
	}

	Map<String, Object> badge(Badge b) {
		return Json.obj("id", b.id, "name", b.name, "icon", image("badge", b.id), "message", b.message, "description", b.description);
	}

	Map<String, Object> activity(Activity a, User viewer) {
		User u = users.get(a.userId);
		Map<String, Object> m = Json.obj("id", a.id, "parent_id", a.parentId, "activity_type", a.type, "user_id", u.id,
				"user_name", u.name, "user_avatar", avatar(u), "user_level", level(u.exp));
		if (a.type == 9) {
			User s = users.get(a.subjectUserId);
			m.putAll(Json.obj("subject_id", s.id, "subject_name", s.name, "subject_icon", avatar(s)));
		} else if (a.type == 8 || a.type == 10) {
			Badge b = badges.get(a.badgeId);
			m.putAll(Json.obj("subject_id", b.id, "subject_name", b.name, "subject_icon", image("badge", b.id)));
		} else if (places.containsKey(a.placeId)) {
			Place p = places.get(a.placeId);
			m.putAll(Json.obj("subject_id", p.id, "subject_name", p.name, "subject_icon", image("category", p.categoryId)));
		}
		m.put("is_private", a.isPrivate ? 1 : 0);
		m.put("photo_url", a.photoPath == null ? null : base + a.photoPath);
		m.put("activity_result", a.result);
		m.put("comments_count", a.comments.size());
		m.put("likes_count", a.likes.size());
		m.put("created_at", date(a.createdAt));
		return m;
	}

	Map<String, Object> activityDetail(Activity a, User viewer) {
		Map<String, Object> m = activity(a, viewer);
		List<Object> comments = new ArrayList<Object>();
		for (Comment c : a.comments) {
			Map<String, Object> cm = commenter(users.get(c.userId));
			cm.put("content", c.content);
			cm.put("created_at", date(c.createdAt));
			comments.add(cm);
		}
		List<Object> likes = new ArrayList<Object>();
		for (int id : a.likes) {
			likes.add(commenter(users.get(id)));
		}
		m.put("comments", comments);
		m.put("likes", likes);
		return m;
	}

	private Map<String, Object> commenter(User u) {
		return Json.obj("user_id", u.id, "user_name", u.name, "user_avatar", avatar(u), "user_level", level(u.exp));
	}

	Map<String, Object> message(Message msg, User viewer) {
		User from = users.get(msg.fromId), to = users.get(msg.toId);
		return Json.obj("id", msg.id, "from_user", userSummary(from, viewer, null, null), "to_user", userSummary(to, viewer, null, null),
				"content", msg.content, "created_at", date(msg.createdAt));
	}

	interface Filter {
		boolean take(Activity a);
	}

	/**
	 * The newest 50 top-level activities the filter takes (a private check-in only for its author),
	 * followed by the replies and likes under them.
	 */
	List<Object> feed(Filter filter, User viewer) {
		List<Activity> top = new ArrayList<Activity>();
		for (Activity a : activities) {
			if (a.parentId == 0 && (!a.isPrivate || (viewer != null && a.userId == viewer.id)) && filter.take(a)) {
				top.add(a);
			}
		}
		Collections.sort(top, new Comparator<Activity>() {
			public int compare(Activity x, Activity y) {
				return y.id - x.id;
			}
		});
		if (top.size() > 50) {
			top = top.subList(0, 50);
		}
		Set<Integer> ids = new HashSet<Integer>();
		List<Object> result = new ArrayList<Object>();
		for (Activity a : top) {
			ids.add(a.id);
			result.add(activity(a, viewer));
		}
		for (Activity a : activities) {
			if (a.parentId != 0 && ids.contains(a.parentId)) {
				result.add(activity(a, viewer));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- rules (each returns an OperationResult)

	static Map<String, Object> result(int code, String message, String detail) {
		return Json.obj("result", code, "message", message, "detailed_message", detail);
	}

	/** Gains of one game action, applied to the user; result() adds the level-up and badges. */
	final class Gain {
		final User u;
		final String reason;
		final int oldLevel;
		final List<Object> rewards = new ArrayList<Object>();
		final List<Object> newBadges = new ArrayList<Object>();

		Gain(User u, String reason) {
			this.u = u;
			this.reason = reason;
			this.oldLevel = level(u.exp);
		}

		Gain money(int n) {
			if (n != 0) {
				u.money += n;
				rewards.add(reward(1, n, reason));
			}
			return this;
		}

		Gain exp(int n) {
			u.exp += n;
			rewards.add(reward(2, n, reason));
			return this;
		}

		Gain badge(int id) {
			if (u.badges.add(id)) {
				newBadges.add(World.this.badge(badges.get(id)));
			}
			return this;
		}

		Map<String, Object> result(String message, String detail, Place p) {
			Map<String, Object> m = World.result(0, message, detail);
			m.put("rewards", rewards);
			m.put("total_rewards", rewards);
			m.put("badges", newBadges);
			int level = level(u.exp);
			if (level > oldLevel) {
				u.rentSlots += level - oldLevel;
				m.put("level_up_message", String.format("恭喜你升到了 %d 级!", level));
				m.put("level_up_rewards", java.util.Arrays.asList((Object) reward(4, level - oldLevel, "升级奖励")));
			}
			if (p != null) {
				m.put("place", placeDetail(p, u));
			}
			m.put("user", userSummary(u, u, null, null));
			return m;
		}
	}

	private String storePhoto(byte[] photo) {
		if (photo == null || photo.length == 0) {
			return null;
		}
		photos.add(photo);
		return "/photo/" + photos.size() + ".jpg";
	}

	Map<String, Object> signup(String email, String name, String password, String gender, String phone) {
		if (isEmpty(email) || isEmpty(name) || isEmpty(password)) {
			return result(1, "请填写邮箱、用户名和密码", "");
		}
		if (findUser(name) != null || findUser(email) != null) {
			return result(2, "用户名或邮箱已被注册", "");
		}
		User u = addUser(name, email, password, 100, 0, 1);
		u.gender = isEmpty(gender) ? 0 : Integer.parseInt(gender);
		u.phone = phone == null ? "" : phone;
		Map<String, Object> m = result(0, String.format("欢迎加入, %s!", name), "");
		m.put("user", userBrief(u));
		return m;
	}

	Map<String, Object> checkin(User me, Place p, String text, boolean isPrivate, byte[] photo) {
		if (p == null) {
			return result(1, "签到失败", "没有这个地点");
		}
		Activity a = addActivity(0, 1, me, p.id, new Date());
		a.result = text == null ? "" : text;
		a.isPrivate = isPrivate;
		a.photoPath = storePhoto(photo);
		me.lastPlaceId = p.id;
		if (p.renterId != 0 && p.renterId != me.id) {
			p.rentDue += Math.max(1, p.price / 10);
			p.stolenBy.clear();
			p.cleanliness = 0;
		}
		return new Gain(me, "签到奖励").money(5).exp(10).badge(1).result("签到成功", String.format("你在 %s 签到了", p.name), p);
	}

	Map<String, Object> placeComment(User me, Place p, String text, byte[] photo) {
		if (p == null) {
			return result(1, "留言失败", "没有这个地点");
		}
		if (isEmpty(text) && (photo == null || photo.length == 0)) {
			return result(2, "留言失败", "内容不能为空");
		}
		Activity a = addActivity(0, 7, me, p.id, new Date());
		a.result = text == null ? "" : text;
		a.photoPath = storePhoto(photo);
		return new Gain(me, a.photoPath != null ? "拍照奖励" : "留言奖励").exp(a.photoPath != null ? 10 : 5).result(a.photoPath != null ? "照片已上传" : "留言成功",
				String.format("你在 %s 留了言", p.name), p);
	}

	Map<String, Object> rentPlace(User me, Place p) {
		if (p == null) {
			return result(1, "购置失败", "没有这个地点");
		}
		if (p.renterId != 0) {
			return result(2, "购置失败", String.format("%s 已被 %s 购置", p.name, users.get(p.renterId).name));
		}
		if (me.money < p.price) {
			return result(3, "购置失败", String.format("魔力币不足, 需要 %d", p.price));
		}
		if (me.rentSlots <= 0) {
			return result(4, "购置失败", "地产认购证不足");
		}
		me.money -= p.price;
		me.rentSlots--;
		rent(p, me, new Date());
		p.cleanliness = 3;
		addActivity(0, 2, me, p.id, new Date());
		return new Gain(me, "购置奖励").exp(10).badge(2).result("购置成功", String.format("你花费 %d 魔力币购置了 %s", p.price, p.name), p);
	}

	Map<String, Object> unrentPlace(User me, Place p) {
		if (p == null || p.renterId != me.id) {
			return result(1, "变卖失败", "这不是你的地产");
		}
		p.renterId = 0;
		p.rentalExpires = null;
		p.rentDue = 0;
		p.stolenBy.clear();
		me.rentSlots++;
		addActivity(0, 3, me, p.id, new Date());
		return new Gain(me, "变卖所得").money(p.price * 9 / 10).exp(5).result("变卖成功", String.format("你变卖了 %s", p.name), p);
	}

	Map<String, Object> collect(User me, Place p) {
		if (p == null || !collectable(p, me)) {
			return result(1, "收租失败", "现在没有可收的租金");
		}
		boolean own = p.renterId == me.id;
		int amount = own ? p.rentDue : Math.max(1, p.rentDue / 2);
		p.rentDue -= amount;
		if (!own) {
			p.stolenBy.add(me.id);
			User renter = users.get(p.renterId);
			renter.notices.add(0, String.format("%s 在 %s 偷走了 %d 魔力币租金", me.name, p.name, amount));
			renter.unreadNotices++;
		}
		Activity a = addActivity(0, own ? 4 : 5, me, p.id, new Date());
		a.result = String.format(own ? "收取了 %d 魔力币租金" : "偷取了 %d 魔力币租金", amount);
		return new Gain(me, own ? "收租奖励" : "偷租奖励").money(amount).exp(5).result(own ? "收租成功" : "偷租成功", String.format("你在 %s %s", p.name, a.result), p);
	}

	Map<String, Object> clean(User me, Place p) {
		if (p == null || !cleanable(p, me)) {
			return result(1, "打扫失败", "这里不需要打扫");
		}
		p.cleanliness = 3;
		addActivity(0, 6, me, p.id, new Date());
		return new Gain(me, "打扫奖励").money(5).exp(5).result("打扫成功", String.format("你打扫了 %s", p.name), p);
	}

	Map<String, Object> addPlace(User me, Map<String, String> f, Double lat, Double lng) {
		String name = f.get("name");
		if (isEmpty(name)) {
			return result(1, "请填写地点名称", "");
		}
		double la = lat == null ? SEED_LAT : lat, ln = lng == null ? SEED_LNG : lng;
		for (Place p : places.values()) {
			if (p.name.equals(name) && km(la, ln, p.lat, p.lng) < 0.1) {
				Map<String, Object> m = result(2, "这个地点已经存在", "");
				m.put("place", placeDetail(p, me));
				return m;
			}
		}
		String category = f.get("category_id");
		Place p = addPlace(name, f.get("address") == null ? "" : f.get("address"), isEmpty(category) ? 0 : Integer.parseInt(category), la, ln, 100,
				f.get("phone") == null ? "" : f.get("phone"));
		p.crossstreet = f.get("crossstreet") == null ? "" : f.get("crossstreet");
		if (!isEmpty(f.get("region_name"))) {
			p.region = f.get("region_name");
		}
		p.creatorId = me.id;
		addActivity(0, 13, me, p.id, new Date());
		return new Gain(me, "添加地点奖励").exp(20).result(String.format("地点 %s 添加成功", name), "", p);
	}

	Map<String, Object> proposeFix(User me, Place p, String content, String errorType) {
		if (p == null) {
			return result(1, "没有这个地点", "");
		}
		Fix fix = new Fix();
		fix.placeId = p.id;
		fix.userId = me.id;
		fix.errorType = isEmpty(errorType) ? -1 : Integer.parseInt(errorType);
		fix.content = content == null ? "" : content;
		fixes.add(fix);
		return result(0, "感谢你的反馈, 我们会尽快处理", "");
	}

	Map<String, Object> like(User me, Activity a) {
		if (a == null) {
			return result(1, "没有这条动态", "没有这条动态");
		}
		if (a.likes.contains(me.id)) {
			return result(2, "你已经顶过了", "你已经顶过了");
		}
		a.likes.add(me.id);
		addActivity(a.id, 14, me, a.placeId, new Date());
		return result(0, "顶成功", "你顶了这条动态");
	}

	Map<String, Object> reply(User me, Activity a, String content) {
		if (a == null) {
			return result(1, "没有这条动态", "没有这条动态");
		}
		if (isEmpty(content)) {
			return result(2, "回复失败", "内容不能为空");
		}
		Comment c = comment(me, content, new Date());
		a.comments.add(c);
		addActivity(a.id, 11, me, a.placeId, c.createdAt).result = content;
		return result(0, "回复成功", "回复成功");
	}

	Map<String, Object> friendship(User me, User other, String what) {
		if (other == null || other.id == me.id) {
			return result(1, "没有这个用户", "");
		}
		boolean theyAsked = other.requested.contains(me.id);
		if ("create".equals(what)) {
			if (me.friends.contains(other.id)) {
				return result(2, "你们已经是好友了", "");
			}
			if (!theyAsked) {
				me.requested.add(other.id);
				other.notices.add(0, String.format("%s 想成为你的好友", me.name));
				other.unreadNotices++;
				return friendResult("好友请求已发送", other, me);
			}
		} else if (!theyAsked) {
			return result(2, "没有这个好友请求", "");
		}
		if ("decline".equals(what)) {
			other.requested.remove(me.id);
			return friendResult("已忽略好友请求", other, me);
		}
		befriend(me, other);
		me.badges.add(3);
		other.badges.add(3);
		addActivity(0, 9, me, 0, new Date()).subjectUserId = other.id;
		other.notices.add(0, String.format("%s 接受了你的好友请求", me.name));
		other.unreadNotices++;
		return friendResult(String.format("你和 %s 成为了好友", other.name), other, me);
	}

	private Map<String, Object> friendResult(String message, User other, User me) {
		Map<String, Object> m = result(0, message, message);
		m.put("user", userSummary(other, me, null, null));
		return m;
	}

	/** Returns the message, or null when the sender may not write to the other (not friends). */
	public Message sendMessage(User from, User to, String content) {
		if (to == null || to.id == from.id || !from.friends.contains(to.id) || isEmpty(content)) {
			return null;
		}
		return addMessage(from, to, content, new Date());
	}

	Map<String, Object> sendMessageResult(User me, User to, String content) {
		Message msg = sendMessage(me, to, content);
		if (msg == null) {
			return result(1, "发送失败", to == null ? "没有这个用户" : isEmpty(content) ? "内容不能为空" : "只能给好友发私信");
		}
		Map<String, Object> m = result(0, "发送成功", "");
		m.put("msg", message(msg, me));
		return m;
	}

	List<Object> newMessages(User me, int sinceId) {
		List<Object> l = new ArrayList<Object>();
		for (Message m : messages) {
			if (m.id > sinceId && (m.fromId == me.id || m.toId == me.id)) {
				l.add(message(m, me));
			}
		}
		return l;
	}

	Map<String, Object> uploadAvatar(User me, byte[] photo) {
		String path = storePhoto(photo);
		if (path == null) {
			return result(1, "上传失败", "没有收到照片");
		}
		me.avatarPath = path;
		Map<String, Object> m = result(0, "头像已更新", "");
		m.put("user", userSummary(me, me, null, null));
		return m;
	}

	/** One shake a minute pays 1 to 10 coins, more for a faster shake. */
	Map<String, Object> shake(User me, double speed) {
		Date now = new Date();
		if (me.lastShake != null && now.getTime() - me.lastShake.getTime() < 60000) {
			return result(1, "休息一下", "休息一下, 一分钟后再摇吧");
		}
		me.lastShake = now;
		int coins = (int) Math.max(1, Math.min(10, Double.isNaN(speed) ? 1 : speed));
		me.money += coins;
		Map<String, Object> m = result(0, "摇到了魔力币", String.format("摇到了 %d 魔力币", coins));
		m.put("total_rewards", java.util.Arrays.asList((Object) reward(1, coins, "摇一摇奖励")));
		return m;
	}

	Map<String, Object> version(int clientVersion) {
		return Json.obj("version", latestVersion, "message", versionMessage, "url", versionUrl, "platform", "android_sdna",
				"current_version_out_of_date", clientVersion >= 0 && clientVersion < minVersion ? 1 : 0);
	}

	/** Tags the place from its edit page (type 15 activity whose text links user and place). */
	void tagPlace(User me, Place p, String tag) {
		p.tags.add(tag);
		Activity a = addActivity(0, 15, me, p.id, new Date());
		a.result = String.format("<a href=\"molitown://user/%d\">%s</a> 给 <a href=\"molitown://place/%d\">%s</a> 添加了标签 “%s”", me.id,
				html(me.name), p.id, html(p.name), html(tag));
	}

	/** loc.php: the mean position of the known towers in the request, else the seeded point. */
	Map<String, Object> locate(List<String> towerKeys) {
		double lat = 0, lng = 0, accuracy = 500;
		int n = 0;
		for (String k : towerKeys) {
			double[] at = towers.get(k);
			if (at != null) {
				lat += at[0];
				lng += at[1];
				n++;
				accuracy = k.startsWith("wifi:") ? 80 : accuracy;
			}
		}
		return n == 0 ? Json.obj("latitude", SEED_LAT, "longitude", SEED_LNG, "accuracy", 2000.0)
				: Json.obj("latitude", lat / n, "longitude", lng / n, "accuracy", accuracy);
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
