package com.be.commotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.modules.stream.items.StreamItemDelete;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.modules.stream.items.StreamItemVote;
import com.be.commotion.ui.StreamFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under issue 3's jobs: parsing each message, row order, the server's relaying and vote score. */
public class StreamRulesTest extends HostTest {

	@Test
	public void eachServerMessageBecomesItsItem() throws Exception {
		JSONObject song = stationSends("wcmx", "song", fields("title", "Paper Boats", "artist", "Mara Quill", "artwork", server.url() + "/img/art1.png"));
		JSONObject ad = stationSends("wcmx", "ad", fields("caption", "Pier Cafe", "msg", "Two for one", "image", server.url() + "/img/ad1.png", "url", server.url() + "/pages/news.html"));
		stationSends("wcmx", "nugget", fields("msg", "Win tickets"));
		stationSends("wcmx", "djchat", fields("msg", "On air now"));
		post("/users", fields("publicKey", "ann", "caption", "Ann", "network", "twitter", "avatar", server.url() + "/img/avatar1.png"));
		JSONObject shout = post("/stations/wcmx/shouts", fields("publicKey", "ann", "msg", "Play it again", "media", server.url() + "/media/c.m4a"));
		post("/stations/wcmx/shouts", fields("publicKey", "ann", "msg", "Yes!", "parentstreamuuid", shout.getString("streamuuid")));
		String songUuid = song.getJSONObject("detail").getString("songuuid");
		post("/songs/" + songUuid + "/vote", fields("publicKey", "ann", "up", "false"));
		JSONObject deletion = server.delete(ad.getString("streamuuid"));
		ArrayList<JSONObject> messages = new ArrayList<JSONObject>(server.messages("wcmx"));
		messages.add(0, deletion);

		ArrayList<StreamItem> items = new ArrayList<StreamItem>();
		for (JSONObject m : messages)
			items.add(StreamItem.processMessage(app, m));
		items.add(StreamItem.processMessage(app, ad));
		StreamItemDelete delete = (StreamItemDelete) items.get(0);
		assertEquals(ad.getString("streamuuid"), delete.identifyingUuid);
		StreamItemVote vote = (StreamItemVote) items.get(1);
		assertEquals(Arrays.asList(-1, "Ann", "Paper Boats", "Mara Quill", song.getString("streamuuid") + "_" + songUuid),
				Arrays.asList((Object) vote.voteDirection, vote.userCaption, vote.songTitle, vote.artist, vote.identifyingUuid));
		StreamItemShout reply = (StreamItemShout) items.get(2);
		assertEquals(Arrays.asList("Yes!", "Ann", "twitter", "Play it again", "Ann", shout.getString("streamuuid")),
				Arrays.asList(reply.text, reply.caption, reply.network, reply.replyContext, reply.replyCaption, reply.parentStreamUuid));
		StreamItemShout clip = (StreamItemShout) items.get(3);
		assertTrue(clip.hasMediaAudio() && !clip.isDjChat);
		assertEquals(server.url() + "/img/avatar1.png", clip.avatarUrl);
		StreamItemShout dj = (StreamItemShout) items.get(4);
		assertTrue(dj.isDjChat);
		assertEquals(Arrays.asList("On air now", "WCMX 101.5"), Arrays.asList(dj.text, dj.caption));
		assertEquals("Win tickets", ((StreamItemNugget) items.get(5)).text);
		StreamItemSong s = (StreamItemSong) items.get(6);
		assertEquals(Arrays.asList("Paper Boats", "Mara Quill", songUuid, songUuid, song.getString("streamuuid"), -100),
				Arrays.asList((Object) s.text, s.artist, s.identifyingUuid, s.songUuid, s.streamUuid, s.score));
		StreamItemAd a = (StreamItemAd) items.get(7);
		assertEquals(Arrays.asList("Pier Cafe", "Two for one", ad.getJSONObject("detail").getString("aduuid"), server.url() + "/pages/news.html", ad.getString("streamuuid")),
				Arrays.asList(a.caption, a.text, a.adUuid, a.adUrl, a.identifyingUuid));
		assertNotNull(a.image);
		assertEquals(song.getLong("timestamp"), s.timestamp);
	}

	@Test
	public void rowsGoOnTopOrBottomOnceAndDeletionsRemoveThem() throws Exception {
		StreamFragment stream = new StreamFragment(0, "Stream");
		StreamItem older = item(2, "old", 100), newer = item(2, "new", 200), shout = item(3, "shout", 150);
		ArrayList<StreamItem> batch = new ArrayList<StreamItem>(Arrays.asList(newer, shout));
		stream.addStreamItem(batch);
		stream.addStreamItem(older, false);
		stream.addStreamItem(item(3, "live", 300), true);
		stream.addStreamItem(item(2, "new", 200), true);
		stream.addStreamItem(item(5, "nugget", 400), true);
		assertEquals("[live, new, shout, old]", ids(stream));
		stream.addStreamItem(StreamItem.processMessage(app, new JSONObject("{\"type\":\"deleteStream\",\"streamuuid\":\"shout\"}")), true);
		assertEquals("[live, new, old]", ids(stream));
		stream.clearStream();
		assertEquals("[]", ids(stream));
	}

	@Test
	public void serverRelaysEachStationsMessagesAndScoresVotes() throws Exception {
		JSONObject first = stationSends("wcmx", "song", fields("title", "Low Tide", "artist", "The Harbour Lights"));
		stationSends("wcmx", "nugget", fields("msg", "Earlier"));
		final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		WebSocketClient socket = new WebSocketClient(new URI("ws://127.0.0.1:8081/?station=wcmx&publicKey=ann"), new Draft_17()) {
			public void onOpen(ServerHandshake handshake) {}
			public void onMessage(String message) {
				try {
					received.add(new JSONObject(message));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			public void onClose(int code, String reason, boolean remote) {}
			public void onError(Exception ex) {}
		};
		socket.connectBlocking();
		try {
			assertEquals("joined", next(received).getString("type"));
			JSONArray bootstrap = next(received).getJSONArray("items");
			assertEquals(Arrays.asList("Earlier", "Low Tide"), Arrays.asList(bootstrap.getJSONObject(0).getJSONObject("detail").getString("msg"),
					bootstrap.getJSONObject(1).getJSONObject("detail").getString("songtitle")));

			stationSends("kbez", "nugget", fields("msg", "Other station"));
			stationSends("wcmx", "djchat", fields("msg", "Mine"));
			assertEquals("Mine", next(received).getJSONObject("detail").getString("msg"));

			String songUuid = first.getJSONObject("detail").getString("songuuid");
			String vote = "/songs/" + songUuid + "/vote";
			assertEquals(100, post(vote, fields("publicKey", "ann", "up", "true")).getInt("score"));
			assertEquals(0, post(vote, fields("publicKey", "ben", "up", "false")).getInt("score"));
			assertEquals(33, post(vote, fields("publicKey", "cat", "up", "true")).getInt("score"));
			JSONObject relayed = next(received);
			assertEquals(Arrays.asList(6, 1), Arrays.asList(relayed.getInt("streamtypeid"), relayed.getJSONObject("detail").getInt("voted")));
			assertEquals(-1, next(received).getJSONObject("detail").getInt("voted"));
			assertEquals(1, next(received).getJSONObject("detail").getInt("voted"));
			assertEquals(33, server.messages("wcmx").get(5).getJSONObject("detail").getInt("score"));

			server.delete(first.getString("streamuuid"));
			JSONObject deletion = next(received);
			assertEquals(Arrays.asList("deleteStream", first.getString("streamuuid")), Arrays.asList(deletion.getString("type"), deletion.getString("streamuuid")));
			assertNull(received.poll());
		} finally {
			socket.closeBlocking();
		}
	}

	// ------------------------------------------------------------------------------------------

	private static JSONObject next(LinkedBlockingQueue<JSONObject> queue) throws Exception {
		JSONObject m = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("a relayed message", m);
		return m;
	}

	/** An item of the given type as the server would send it; its stream uuid is id. */
	private StreamItem item(int type, String id, long timestamp) throws Exception {
		JSONObject detail = fields("msg", id, "songtitle", id, "songuuid", id, "caption", "", "network", "android", "media", "", "thumbnail", "");
		return StreamItem.processMessage(app, fields("streamtypeid", type, "timestamp", timestamp, "streamuuid", id, "detail", detail));
	}

	private static String ids(StreamFragment stream) {
		ArrayList<String> out = new ArrayList<String>();
		for (StreamItem i : stream.buffer)
			out.add(i.identifyingUuid);
		return out.toString();
	}

	private static JSONObject fields(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
