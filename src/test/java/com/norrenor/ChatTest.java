/*
 * Drives the app's chat screens end to end against a local XMPP server and the shop server set up
 * in AppTestBase, with other phones played by plain Smack connections. startXmpp picks a free port
 * and starts XmppServer once per JVM, then tells the shop server where the chat server is before
 * every test. login builds the native home activity, runs the chat login, creates the three IM
 * services and follows into ChatManagerActivity. peer and send act as other phones, and notified,
 * row and text read back notifications and list rows. stopXmpp destroys the services and closes
 * every connection so the next test starts without them.
 */
package com.norrenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norrenor.activity.*;
import com.norrenor.bean.UserConfig;
import com.norrenor.openfire.bean.Notice;
import com.norrenor.openfire.bean.User;
import com.norrenor.openfire.manager.ChatHistoryManager;
import com.norrenor.openfire.manager.XmppConnectionManager;
import com.norrenor.openfire.service.*;
import com.norrenor.stub.XmppServer;
import com.norrenor.util.AppState;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat area against the shop and XMPP stand-ins; A is the app's user, B and C other phones. */
public class ChatTest extends AppTestBase {
	/**
	 * A is the app's user and B another phone; both are plain phone numbers used as XMPP user
	 * names under DOMAIN, and full addresses are built as number@DOMAIN.
	 */
	static final String DOMAIN = "norrenor.test", A = "13800000001", B = "13800000002";
	/**
	 * Static, so the XMPP server is started only once per JVM; zero means it has not been started
	 * yet.
	 */
	static int port;
	/**
	 * Filled by login and peer so stopXmpp can destroy and disconnect everything one test opened.
	 */
	final List<ServiceController<?>> services = new ArrayList<>();
	final List<XMPPConnection> peers = new ArrayList<>();
	/**
	 * Built lazily by the first login of a test; later logins in the same test reuse it and only
	 * swap its user config.
	 */
	MejustActivity home;

	@Before
	public void startXmpp() throws Exception {
		// A ServerSocket on port 0 is given a free port, which is read and released before
		// XmppServer binds it. Smack's reply timeout is raised to 30000 ms here because a TLS
		// handshake on a loaded machine can take longer than the default.
		if (port == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			XmppServer.start(port, DOMAIN);
			SmackConfiguration.setPacketReplyTimeout(30000);
		}
		// Runs before every test, because the shop server is shared and its XMPP host, port and
		// domain must match the server started above.
		server.setXmpp("127.0.0.1", port, DOMAIN);
	}

	@After
	public void stopXmpp() {
		// Services first, then the peers, then the app's own connection, so no IM service is left
		// listening on a connection that has been closed.
		for (ServiceController<?> s : services) s.destroy();
		for (XMPPConnection c : peers) c.disconnect();
		XmppConnectionManager.getInstance().disconnect();
	}

	/**
	 * The native home after set_nickname succeeded: connect, LoginTask, then the IM services. On a
	 * busy machine a TLS handshake can outlast Smack's reply timeout, so a login is tried twice.
	 */
	private ChatManagerActivity login(String phone, String password) throws Exception {
		if (home == null) {
			// Cleared so that a later check of AppState.isUpdating can only pass if this login set
			// it again.
			AppState.isUpdating = false;
			home = Robolectric.buildActivity(MejustActivity.class).setup().get();
			// mejustConfig must be loaded before buildLoginConfig can be used.
			waitFor(() -> home.app.mejustConfig != null);
		}
		// A fresh UserConfig holds just the phone and password that buildLoginConfig and the chat
		// login read.
		home.app.userConfig = new UserConfig();
		home.app.userConfig.user_name = phone;
		home.app.userConfig.open_psd = password;
		// Each try clears isLoggedIn and the toasts, so the checks below see only this attempt: a
		// started activity means success, a toast means failure.
		for (int tries = 0; tries < 2; tries++) {
			home.app.isLoggedIn = false;
			ShadowToast.reset();
			XmppConnectionManager.getInstance().connect(home.buildLoginConfig());
			home.startChatLogin(home.app.createLoadingDialog(home));
			// Up to four waitFor rounds of 15 s each, with their timeouts swallowed, so one try
			// can wait out a slow handshake of about a minute. The loop stops early once an
			// activity has started or a toast has appeared.
			for (int wait = 0; wait < 4 && shadowOf(home).peekNextStartedActivity() == null && ShadowToast.getLatestToast() == null; wait++) {
				try { // a failed TLS handshake waits out Smack's reply timeout
					waitFor(() -> shadowOf(home).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
				} catch (AssertionError slow) {
				}
			}
			// The IM services are only created, not started, and are kept for teardown. follow
			// then asserts that the started activity is ChatManagerActivity. If both tries end
			// with a toast, null is returned and the caller's assertNotNull fails.
			if (shadowOf(home).peekNextStartedActivity() != null) {
				for (Class<?> c : new Class<?>[] {IMChatService.class, IMContactService.class, IMSystemMsgService.class}) {
					services.add(Robolectric.buildService(c.asSubclass(android.app.Service.class)).create());
				}
				return follow(home, ChatManagerActivity.class);
			}
		}
		return null;
	}

	/** Another phone, tried twice as the app's login is. */
	private XMPPConnection peer(String phone) throws Exception {
		// A second connectPeer runs only when the first throws XMPPException, for example a TLS
		// handshake that outlasts the reply timeout.
		try {
			return connectPeer(phone);
		} catch (XMPPException e) {
			return connectPeer(phone);
		}
	}

	private XMPPConnection connectPeer(String phone) throws Exception {
		// createAccount throws when the user already exists, from an earlier test or try, and that
		// failure is ignored. The connection joins peers before login, so teardown closes it even
		// if login throws.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port, DOMAIN));
		c.connect();
		try {
			new AccountManager(c).createAccount(phone, "pw");
		} catch (XMPPException exists) {
		}
		peers.add(c);
		c.login(phone, "pw");
		return c;
	}

	private static void send(XMPPConnection from, Message.Type type, String to, String subject, String body) {
		// The subject may be null for chat messages. Tests send Message.Type.normal with a subject
		// to produce a system notice.
		Message m = new Message(to + "@" + DOMAIN, type);
		m.setSubject(subject);
		m.setBody(body);
		from.sendPacket(m);
	}

	/**
	 * Waits up to 15 s for a notification with this id and returns the intent its content
	 * PendingIntent would start. The tests use id 0 for chat messages and id 1 for a friend
	 * request.
	 */
	private static Intent notified(Context activity, int id) {
		NotificationManager nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(id) != null);
		Notification n = shadowOf(nm).getNotification(id);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * Asks the adapter for a new row view instead of reading the list's children, so no layout
	 * pass is needed.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void nicknameRegistersLogsInAndOpensChatManager() throws Exception {
		String phone = "13900000077"; // new to the chat server: registers, then logs in
		// A number unknown to the chat server takes the register-then-login path; a null result
		// would mean both login tries failed.
		assertNotNull(login(phone, "pw"));
		assertTrue(AppState.isUpdating); // MejustActivity tells the shop server next
		// The login saves the user name in the "eim_login_set" preferences.
		assertEquals(phone, home.getSharedPreferences("eim_login_set", 0).getString("username", null));
		// The first service the login started is IMContactService.
		assertEquals(IMContactService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

		// the nickname popup from the name in the slide-out menu's header; A is known (409) and logs in
		ShadowToast.reset();
		// The flag is cleared so the assertion after the popup proves that set_nickname logged in
		// again.
		home.app.isLoggedIn = false;
		home.app.userConfig.user_name = A;
		home.app.userConfig.open_psd = "pw";
		home.findViewById(R.id.text_view_header_login_on_slider).performClick();
		View pop = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
		// With the nickname field empty, the button only shows the tips_set_nickname toast and
		// sends no request.
		pop.findViewById(R.id.button_home_pop_nick_name).performClick();
		assertEquals(home.getString(R.string.tips_set_nick_name), ShadowToast.getTextOfLatestToast());
		((EditText) pop.findViewById(R.id.edit_text_home_pop_nick_name)).setText("小禾");
		pop.findViewById(R.id.button_home_pop_nick_name).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		follow(home, ChatManagerActivity.class);
		assertTrue(home.app.isLoggedIn);

		// a wrong password: the login fails, the flag is cleared and its loading dialog closes
		com.norrenor.widget.LoadingDialog dialog = home.app.createLoadingDialog(home);
		// The dialog is shown first so that the check below can prove the failed login closes it.
		dialog.show();
		home.app.userConfig.open_psd = "wrong";
		// Reconnecting with the changed user config makes the next login use the wrong password.
		XmppConnectionManager.getInstance().connect(home.buildLoginConfig());
		ShadowToast.reset();
		home.startChatLogin(dialog);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertFalse(dialog.isShowing());
		assertFalse(home.app.isLoggedIn);
	}

	@Test
	public void chatSendReceiveAndHistory() throws Exception {
		ChatManagerActivity manager = login(A, "pw");
		// c is a third phone, 13900000003, used to check that its messages stay out of B's chat.
		XMPPConnection b = peer(B), c = peer("13900000003");
		// The collector is created before A sends anything, so it catches A's first message to B.
		PacketCollector atB = b.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		send(b, Message.Type.chat, A, null, "hello A");
		ChatHistoryManager history = ChatHistoryManager.getInstance(home);
		// An incoming message is stored in history under B's bare address, without a resource.
		waitFor(() -> history.getMessageCount(B + "@" + DOMAIN) == 1);
		assertEquals(B + "@" + DOMAIN, notified(home, 0).getStringExtra("jid"));
		// A second notification reusing id 0 replaces the first, so the tap now opens C's chat.
		home.showNotification(R.drawable.infoicon, "C", "hi", ChatActivity.class, "13900000003@" + DOMAIN); // a tap opens the newest contact
		assertEquals("13900000003@" + DOMAIN, notified(home, 0).getStringExtra("jid"));

		// recent chats: the peer with its nickname and last message; a tap opens the chat
		ActivityController<ChatManagerActivity> recentChats = Robolectric.buildActivity(ChatManagerActivity.class).setup();
		manager = recentChats.get();
		ListView recent = manager.findViewById(R.id.chat_chat_list_view);
		// Only B has written to A so far, so recent chats holds one row.
		waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 1);
		View r0 = row(recent, 0);
		assertEquals("阿晨", text(r0, R.id.tv_recent_chat_adapter_item_name));
		assertEquals("hello A", text(r0, R.id.tv_recent_char_adapter_item_content));
		r0.performClick();
		ChatActivity chat = follow(manager, ChatActivity.class);
		ListView list = chat.findViewById(R.id.chat_list);
		assertEquals(2, list.getAdapter().getCount()); // history header + 1

		// Eleven messages, m0 to m10, sent through the chat screen's send button.
		for (int i = 0; i < 11; i++) {
			((EditText) chat.findViewById(R.id.chat_content)).setText("m" + i);
			chat.findViewById(R.id.chat_sendbtn).performClick();
		}
		// B receives m0 first, carrying the immessage.time property that the app attaches.
		Message got = (Message) atB.nextResult(10000);
		assertEquals("m0", got.getBody());
		assertNotNull(got.getProperty("immessage.time"));
		// 12 = 1 received + 11 sent.
		assertEquals(12, history.getMessageCount(B + "@" + DOMAIN));
		send(c, Message.Type.chat, A, null, "from C");
		send(b, Message.Type.chat, A, null, "again");
		waitFor(() -> history.getMessageCount(B + "@" + DOMAIN) == 13);
		assertEquals(1, history.getMessageCount("13900000003@" + DOMAIN));
		// 14 = the history header row + B's 13 messages; C's message is stored under its own
		// address (count 1 above).
		assertEquals(14, list.getAdapter().getCount()); // C's message stays out of this chat
		recentChats.pause().resume(); // back in the recent chats: B's row shows the last message
		waitFor(() -> text(row(recent, 0), R.id.tv_recent_char_adapter_item_content).equals("again"));

		// history: pages of ten, then delete
		chat.findViewById(R.id.buttonChatHistory).performClick();
		ChatHistoryActivity his = follow(chat, ChatHistoryActivity.class);
		ListView hl = his.findViewById(R.id.listViewHistory);
		// 13 messages in pages of ten: the screen opens on a full page labelled 2, the right arrow
		// shows the other 3 starting with the first received, and the left arrow returns to 10.
		assertEquals("2", text(his.getWindow().getDecorView(), R.id.textViewPage));
		assertEquals(10, hl.getAdapter().getCount());
		his.findViewById(R.id.imageViewRight).performClick();
		assertEquals(3, hl.getAdapter().getCount());
		assertEquals("hello A", ((com.norrenor.openfire.bean.IMMessage) hl.getAdapter().getItem(0)).getContent());
		his.findViewById(R.id.imageViewLeft).performClick();
		assertEquals(10, hl.getAdapter().getCount());
		// Delete removes all of B's history, not only the page shown.
		his.findViewById(R.id.buttonDelete).performClick();
		assertEquals(0, history.getMessageCount(B + "@" + DOMAIN));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED); // history then lies in the app's files
		// With storage unmounted, the chat history database resolves to a file under getFilesDir.
		assertEquals(new File(home.getFilesDir(), ChatHistoryManager.DB_NAME), new com.norrenor.database.AppDatabaseHelper(home, ChatHistoryManager.DB_NAME, null, 1).getDatabaseFile(ChatHistoryManager.DB_NAME));

		// no nickname: the title is the user part of the jid; no jid: the screen closes; a recreated manager keeps one fragment
		chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("jid", B + "@" + DOMAIN)).setup().get();
		assertEquals(B, text(chat.getWindow().getDecorView(), R.id.to_chat_name));
		assertTrue(Robolectric.buildActivity(ChatActivity.class).create().get().isFinishing());
		assertEquals(1, Robolectric.buildActivity(ChatManagerActivity.class).setup().recreate().get().getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void noticesFriendsAndAddFriends() throws Exception {
		login(A, "pw");
		// Two more phones whose friend requests are accepted and refused below.
		String c = "13900000004", d = "13900000005";
		XMPPConnection atC = peer(c), atD = peer(d), atB = peer(B);
		// Catches the presences sent to B, so the subscribe request sent later from add friends
		// can be seen.
		PacketCollector toB = atB.createPacketCollector(new PacketTypeFilter(Presence.class));
		// C adding A to its roster sends a subscription request, which posts notification 1; its
		// intent opens the notices screen.
		atC.getRoster().createEntry(A + "@" + DOMAIN, A, new String[] {"friends"});
		// the request's notification opens the notices
		MyNoticeActivity notices = Robolectric.buildActivity(MyNoticeActivity.class, notified(home, 1)).setup().get();
		ListView nl = notices.findViewById(R.id.my_notice_list);
		// D asks only after the notices screen is open, so the list must update while it is shown.
		atD.getRoster().createEntry(A + "@" + DOMAIN, A, new String[] {"friends"});
		send(atC, Message.Type.normal, A, "Sale", "50% off");
		// Three notices: C's and D's requests and the system message.
		waitFor(() -> nl.getAdapter().getCount() == 3);
		// Accept C and refuse D; answer checks that each notice's status becomes 0.
		answer(nl, c, DialogInterface.BUTTON_POSITIVE);
		answer(nl, d, DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(c + "@" + DOMAIN) != null);
		waitFor(() -> atD.getRoster().getEntry(A + "@" + DOMAIN).getStatus() == null); // D's request no longer pending
		// the system message's detail, deleted there
		int sys = find(nl, Notice.SYS_MSG, null);
		nl.performItemClick(row(nl, sys), sys, sys);
		SystemNoticeDetailActivity detail = follow(notices, SystemNoticeDetailActivity.class);
		assertEquals("50% off", text(detail.getWindow().getDecorView(), R.id.notice_content));
		detail.findViewById(R.id.buttonDelete).performClick();
		// The result that the detail screen set is fed back by hand, so the notices screen drops
		// the deleted message, leaving 2.
		shadowOf(notices).receiveResult(new Intent(notices, SystemNoticeDetailActivity.class), shadowOf(detail).getResultCode(), null);
		assertEquals(2, nl.getAdapter().getCount());
		// Re-login clears the "remember" flag in "user_info" and opens UserActivity.
		shadowOf(notices).clickMenuItem(R.id.menu_relogin);
		assertFalse(notices.getSharedPreferences("user_info", 0).getBoolean("remember", true));
		assertEquals(UserActivity.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());

		// add friends: the address book sent as contact_list; "add" asks, "invite" texts
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ChatManagerActivity manager = Robolectric.buildActivity(ChatManagerActivity.class).setup().get();
		manager.findViewById(R.id.layout_add_friends_chat_manager).performClick();
		AddFriendsActivity add = follow(manager, AddFriendsActivity.class);
		ListView al = add.findViewById(R.id.list_view_add_friends);
		waitFor(() -> al.getAdapter() != null);
		assertEquals(2, al.getAdapter().getCount());
		// Row 0 is the shop user (B's number written with dashes); tapping it sends B a subscribe
		// presence.
		al.performItemClick(row(al, 0), 0, 0);
		awaitPresence(toB, Presence.Type.subscribe);
		// Row 1 is not a shop user; tapping it opens an SMS to the number as written.
		al.performItemClick(row(al, 1), 1, 1);
		assertEquals("smsto:13911112222", shadowOf(add).getNextStartedActivity().getDataString());

		// friends: the roster's shop users with nicknames, the letter bar, the search box
		ChatManagerActivity friends = Robolectric.buildActivity(ChatManagerActivity.class).setup().get();
		((RadioButton) friends.findViewById(R.id.radio_button_friends)).setChecked(true);
		waitFor(() -> friends.findViewById(R.id.chat_friends_list_view) != null
				&& ((ListView) friends.findViewById(R.id.chat_friends_list_view)).getAdapter() != null);
		ListView fl = friends.findViewById(R.id.chat_friends_list_view);
		assertEquals(1, fl.getAdapter().getCount());
		User friend = (User) fl.getAdapter().getItem(0);
		assertEquals("阿晨", friend.getName());
		assertEquals("A", friend.getSortLetters());
		View bar = friends.findViewById(R.id.sidrbar);
		// The bar has no layout pass, so it is given a 20 by 270 size; a touch at y 1, its top
		// edge, reports A in the toast_dialog overlay.
		bar.layout(0, 0, 20, 270);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 1, 0));
		assertEquals("A", ((TextView) friends.findViewById(R.id.toast_dialog)).getText().toString());
		((EditText) friends.findViewById(R.id.edit_text_friends_list)).setText("zz");
		assertEquals(0, fl.getAdapter().getCount());
		((EditText) friends.findViewById(R.id.edit_text_friends_list)).setText("achen"); // the whole pinyin of 阿晨
		assertEquals(1, fl.getAdapter().getCount());
		((EditText) friends.findViewById(R.id.edit_text_friends_list)).setText("");
		// The filter is cleared first; the tap starts a chat whose "to" extra is the friend's
		// nickname.
		fl.performItemClick(row(fl, 0), 0, 0);
		assertEquals("阿晨", shadowOf(friends).getNextStartedActivity().getStringExtra("to"));
	}

	private static void awaitPresence(PacketCollector collector, Presence.Type type) {
		// Each nextResult waits up to 10 s; presences of other types are skipped, and a null
		// result ends the loop in fail.
		for (Presence p; (p = (Presence) collector.nextResult(10000)) != null; ) {
			if (p.getType() == type) return;
		}
		fail("no presence " + type);
	}

	/**
	 * Returns the first notice of the type whose sender starts with from, or any sender when from
	 * is null; the prefix lets a phone number match a full address.
	 */
	private static int find(ListView nl, int type, String from) {
		for (int k = 0; k < nl.getAdapter().getCount(); k++) {
			Notice n = (Notice) nl.getAdapter().getItem(k);
			if (n.getNoticeType() == type && (from == null || n.getFrom().startsWith(from))) return k;
		}
		throw new AssertionError("no notice " + type + " " + from);
	}

	/**
	 * Opens the notice's dialog and clicks the button. The position is looked up again after the
	 * looper runs, and status 0 is expected for both accept and refuse.
	 */
	private static void answer(ListView nl, String from, int button) {
		int pos = find(nl, Notice.ADD_FRIEND, from);
		nl.performItemClick(row(nl, pos), pos, pos);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		waitFor(() -> true); // the dialog answers through the main looper
		assertEquals(Integer.valueOf(0), ((Notice) nl.getAdapter().getItem(find(nl, Notice.ADD_FRIEND, from))).getStatus());
	}

	/** The phone's address book: one user of the shop, one not. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"Chen", "138-0000-0002"});
			cursor.addRow(new Object[] {"Zhou", "13911112222"});
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
