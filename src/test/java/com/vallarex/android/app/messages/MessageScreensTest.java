package com.vallarex.android.app.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.TestSupport;
import com.vallarex.android.app.activity.DashboardActivity;
import com.vallarex.android.app.activity.UserFriendsActivity;
import com.vallarex.android.app.activity.UserInfoActivity;
import com.vallarex.android.app.activity.UserMessagesActivity;
import com.vallarex.android.common.data.Action;
import com.vallarex.android.common.data.UserSummary;
import com.vallarex.android.common.data.local.MessageFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.World;

/**
 * The conversations list, the ways into a chat, and the chat itself. Each test signs in as
 * another user, so each starts with an empty message database.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

	@Test
	public void conversationsShowLatestFirstWithUnreadCountsAndOpenTheChat() throws Exception {
		StandInServer server = TestSupport.startServer();
		World w = server.world();
		// Each friendship is made two-way so that dave can exchange messages with both alice and
		// carol; the world is edited only inside its lock.
		synchronized (w) {
			World.User dave = w.findUser("dave");
			for (String name : new String[] { "alice", "carol" }) {
				w.findUser(name).friends.add(dave.id);
				dave.friends.add(w.findUser(name).id);
			}
		}
		server.sendMessage("dave", "alice", "你好");
		server.sendMessage("carol", "dave", "周末去人民公园吗?");
		server.sendMessage("carol", "dave", "下午三点?");
		synchronized (w) {
			// After the three sends, size-3 is dave's message to alice. Moving it back 600000 ms,
			// ten minutes, makes alice's conversation older than carol's, so carol's row comes
			// first with its 2 unread.
			World.Message toAlice = w.messages.get(w.messages.size() - 3);
			toAlice.createdAt = new Date(toAlice.createdAt.getTime() - 600000);
		}
		Activity messages = TestSupport.tab(TestSupport.dashboard("dave", "dave1234"), DashboardActivity.TAB_MESSAGE);
		final ListView list = ((ListActivity) messages).getListView();

		MessageFetcher.triggerRefresh();
		// The adapter can still be null before the first fetch lands, hence the null check before
		// counting.
		TestSupport.await("the conversations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("carol|下午三点?|2 条未读", "alice|你好|"), conversationRows(list));

		TestSupport.tapRowAt(list, 0);
		assertChatWith("carol", TestSupport.awaitNext(messages, UserMessagesActivity.class));
	}

	@Test
	public void composeNewchatProfileButtonAndChatActionOpenTheChat() throws Exception {
		StandInServer server = TestSupport.startServer();
		World.User bob = server.user("bob");
		synchronized (server.world()) {
			bob.name = "bob 100%";
		}
		Activity messages = TestSupport.tab(TestSupport.dashboard("alice", "alice123"), DashboardActivity.TAB_MESSAGE);

		// The header button tagged 0 and the newchat menu item below must each lead to the same
		// friends list.
		messages.findViewById(R.id.myheaderbutton).findViewWithTag(0).performClick();
		chatWithBobFromFriends(TestSupport.awaitNext(messages, UserFriendsActivity.class));

		shadowOf(messages).clickMenuItem(R.id.newchat);
		chatWithBobFromFriends(TestSupport.awaitNext(messages, UserFriendsActivity.class));

		// The profile is opened straight from a summary; the test waits for the start-chat
		// container to turn visible before tapping it.
		UserInfoActivity.show(messages, new UserSummary(bob.id, bob.name, "", 0));
		final Activity profile = TestSupport.awaitNext(messages, UserInfoActivity.class);
		TestSupport.await("the chat button", () -> profile.findViewById(R.id.startchat_container).getVisibility() == View.VISIBLE);
		profile.findViewById(R.id.startchat_container).performClick();
		assertChatWith("bob 100%", TestSupport.awaitNext(profile, UserMessagesActivity.class));

		ListView actions = ((ListActivity) profile).getListView();
		// Every action row whose activity type is -3 is tapped, and the one assert after the loop
		// expects this to open a chat with bob.
		for (int i = 0; i < actions.getAdapter().getCount(); i++) {
			Object item = actions.getAdapter().getItem(i);
			if (item instanceof Action && ((Action) item).getActivityType() == -3) {
				TestSupport.tapRowAt(actions, i);
			}
		}
		assertChatWith("bob 100%", TestSupport.awaitNext(profile, UserMessagesActivity.class));
	}

	@Test
	public void chatShowsSendsMarksReadAndReceivesTheReply() throws Exception {
		StandInServer server = TestSupport.startServer();
		TestSupport.signIn("bob", "bob12345");
		// The chat is opened from an intent carrying alice's summary under the userinfo extra,
		// without going through the dashboard.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserMessagesActivity.class);
		intent.putExtra("userinfo", new UserSummary(server.user("alice").id, "alice", "", 3));
		Activity chat = TestSupport.start(intent);
		final ListView list = ((ListActivity) chat).getListView();

		MessageFetcher.triggerRefresh();
		// Three rows are expected, a time row and then the two messages the server's starting data
		// holds between bob and alice.
		TestSupport.await("the last messages", () -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("[time]", "晚上一起去外滩?", "好啊"), messageRows(list));
		// Showing the chat marks its messages read, so the local unread count is zero.
		assertEquals(0, Preferences.localDB().getUnreadMessageCount());

		((EditText) chat.findViewById(R.id.inputBox)).setText("七点见");
		chat.findViewById(R.id.sendButton).performClick();
		// Sending adds two rows, a new time row and the message itself, so the count goes from 3
		// to 5.
		TestSupport.await("the sent message", () -> list.getAdapter().getCount() == 5);
		assertEquals(Arrays.asList("[time]", "晚上一起去外滩?", "好啊", "[time]", "七点见"), messageRows(list));
		// The newest message in the world must be the one just sent, addressed to alice.
		synchronized (server.world()) {
			World.Message sent = server.world().messages.get(server.world().messages.size() - 1);
			assertEquals("七点见", sent.content);
			assertEquals(server.user("alice").id, sent.toId);
		}

		server.sendMessage("alice", "bob", "好的");
		MessageFetcher.triggerRefresh();
		// The reply joins the last time group and adds only its own row, making 6. The unread
		// count stays 0 because the open chat marks it read.
		TestSupport.await("the reply", () -> list.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList("[time]", "晚上一起去外滩?", "好啊", "[time]", "七点见", "好的"), messageRows(list));
		assertEquals(0, Preferences.localDB().getUnreadMessageCount());
	}

	/** The friends list opened in chat mode: bob's row opens the chat with him. */
	private static void chatWithBobFromFriends(Activity friends) throws Exception {
		final ListView list = ((ListActivity) friends).getListView();
		// Polling stops once the adapter holds more than one row. The match below is by display
		// name, so the renamed bob must already be in the list.
		TestSupport.await("the friends", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof UserSummary && ((UserSummary) item).getName().equals("bob 100%")) {
				TestSupport.tapRowAt(list, i);
			}
		}
		assertChatWith("bob 100%", TestSupport.awaitNext(friends, UserMessagesActivity.class));
	}

	private static void assertChatWith(String name, Activity chat) {
		// The title sits in the navigation bar inside the chat's main view and reads 和 <name> 的对话.
		assertEquals("和 " + name + " 的对话", text(chat.findViewById(R.id.main), R.id.navigationBar_ownerName));
	}

	/** Each conversation row as name|latest content|unread count (empty when hidden). */
	private static List<String> conversationRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Calling getView with a null convertView inflates a fresh row, so each read reflects
			// only that position's binding.
			View row = list.getAdapter().getView(i, null, list);
			boolean unread = row.findViewById(R.id.newMessage).getVisibility() == View.VISIBLE;
			// The unread text is read only when its view is visible; otherwise the third field is
			// empty, as in alice|你好|.
			rows.add(text(row, R.id.title1) + "|" + text(row, R.id.title2) + "|" + (unread ? text(row, R.id.newMessage) : ""));
		}
		return rows;
	}

	/** Each chat row: the message text, or [time] for a time row. */
	private static List<String> messageRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Time rows have no message view, so a missing R.id.message marks a time row.
			rows.add(row.findViewById(R.id.message) != null ? text(row, R.id.message) : "[time]");
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
