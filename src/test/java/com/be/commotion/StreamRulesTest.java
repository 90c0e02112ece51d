/*
 * Tests StreamItem.processMessage, which turns each kind of server message into its StreamItem
 * subclass with its fields, and StreamFragment.addStreamItem, which places rows on top or bottom,
 * drops repeats and removes rows that a deletion names. The first test posts songs, ads, nuggets,
 * DJ chat, shouts, a reply and a vote through the test server, then parses the station's message
 * list. fields and post come from StreamTest.
 */
package com.be.commotion;

import static com.be.commotion.StreamTest.fields;
import static com.be.commotion.StreamTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.be.commotion.modules.stream.items.StreamItem;
import com.be.commotion.modules.stream.items.StreamItemAd;
import com.be.commotion.modules.stream.items.StreamItemDelete;
import com.be.commotion.modules.stream.items.StreamItemNugget;
import com.be.commotion.modules.stream.items.StreamItemShout;
import com.be.commotion.modules.stream.items.StreamItemSong;
import com.be.commotion.modules.stream.items.StreamItemVote;
import com.be.commotion.ui.StreamFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The stream's rules: each message parsed, row order. */
public class StreamRulesTest extends HostTest {

	@Test
	public void eachServerMessageBecomesItsItem() throws Exception {
		JSONObject song = stationSends("wcmx", "song", fields("title", "Paper Boats", "artist", "Mara Quill"));
		JSONObject ad = stationSends("wcmx", "ad", fields("caption", "Cafe", "msg", "Two for one", "image", server.url() + "/img/ad1.png", "url", "http://cafe"));
		stationSends("wcmx", "nugget", fields("msg", "Win tickets"));
		stationSends("wcmx", "djchat", fields("msg", "On air"));
		// The user record gives shouts by "ann" their caption and network.
		post(server.url() + "/users", fields("publicKey", "ann", "caption", "Ann", "network", "twitter"));
		JSONObject shout = post(server.url() + "/stations/wcmx/shouts", fields("publicKey", "ann", "msg", "Play it", "media", "http://m/c.m4a"));
		// A reply names its parent through parentstreamuuid.
		post(server.url() + "/stations/wcmx/shouts", fields("publicKey", "ann", "msg", "Yes!", "parentstreamuuid", shout.getString("streamuuid")));
		String songUuid = song.getJSONObject("detail").getString("songuuid");
		// "up" false is a down vote.
		post(server.url() + "/songs/" + songUuid + "/vote", fields("publicKey", "ann", "up", false));
		List<JSONObject> messages = server.messages("wcmx");
		// A delete for the ad goes first, so item 0 is the deletion.
		messages.add(0, server.delete(ad.getString("streamuuid")));
		List<StreamItem> items = new ArrayList<StreamItem>();
		// The server's list runs newest first, as the indices below show: vote, reply, shout, DJ
		// chat, nugget, ad, song.
		for (JSONObject m : messages)
			items.add(StreamItem.processMessage(app, m));

		assertEquals(ad.getString("streamuuid"), ((StreamItemDelete) items.get(0)).identifyingUuid);
		StreamItemVote vote = (StreamItemVote) items.get(1);
		// A down vote reads -1, and its id joins the song's stream uuid and song uuid with "_".
		assertEquals(Arrays.asList(-1, "Ann", "Paper Boats", "Mara Quill", song.getString("streamuuid") + "_" + songUuid),
				Arrays.<Object>asList(vote.voteDirection, vote.userCaption, vote.songTitle, vote.artist, vote.identifyingUuid));
		StreamItemShout reply = (StreamItemShout) items.get(2), clip = (StreamItemShout) items.get(3), dj = (StreamItemShout) items.get(4);
		// A reply carries its parent's text, caption and stream uuid.
		assertEquals(Arrays.asList("Yes!", "Ann", "twitter", "Play it", "Ann", shout.getString("streamuuid")),
				Arrays.asList(reply.text, reply.caption, reply.network, reply.replyContext, reply.replyCaption, reply.parentStreamUuid));
		// The clip has audio from its media URL; only the djchat message is DJ chat.
		assertTrue(clip.hasMediaAudio() && !clip.isDjChat && dj.isDjChat);
		// DJ chat is captioned with the station's name.
		assertEquals(Arrays.asList("On air", "WCMX 101.5"), Arrays.asList(dj.text, dj.caption));
		assertEquals("Win tickets", ((StreamItemNugget) items.get(5)).text);
		StreamItemSong s = (StreamItemSong) items.get(7);
		// A new song's score is -100, and its identifying uuid is its song uuid.
		assertEquals(Arrays.asList("Paper Boats", "Mara Quill", songUuid, songUuid, song.getString("streamuuid"), -100, song.getLong("timestamp")),
				Arrays.<Object>asList(s.text, s.artist, s.identifyingUuid, s.songUuid, s.streamUuid, s.score, s.timestamp));
		StreamItemAd a = (StreamItemAd) items.get(6);
		// The ad's image has been loaded from its URL.
		assertEquals(Arrays.asList("Cafe", "Two for one", ad.getJSONObject("detail").getString("aduuid"), "http://cafe", ad.getString("streamuuid"), true),
				Arrays.<Object>asList(a.caption, a.text, a.adUuid, a.adUrl, a.identifyingUuid, a.image != null));
	}

	@Test
	public void rowsGoOnTopOrBottomOnceAndDeletionsRemoveThem() throws Exception {
		// A fresh fragment, not attached to any screen.
		StreamFragment stream = new StreamFragment(0, "Stream");
		// A list is added in its own order.
		stream.addStreamItem(new ArrayList<StreamItem>(Arrays.asList(item(2, "new"), item(3, "shout"))));
		// false puts the row at the bottom.
		stream.addStreamItem(item(2, "old"), false);
		// true puts it on top.
		stream.addStreamItem(item(3, "live"), true);
		// A second "new" is dropped, because that id is already listed.
		stream.addStreamItem(item(2, "new"), true);
		// This item never joins the rows, as the next assertion shows.
		stream.addStreamItem(item(5, "nugget"), true);
		assertEquals("[live, new, shout, old]", ids(stream));
		// The deletion removes the row whose id it names.
		stream.addStreamItem(StreamItem.processMessage(app, fields("type", "deleteStream", "streamuuid", "shout")), true);
		assertEquals("[live, new, old]", ids(stream));
	}

	// ------------------------------------------------------------------------------------------

	/** An item of the given type as the server sends it; its ids are id. */
	private StreamItem item(int type, String id) throws Exception {
		// Every id field is set to id, so each type's identifying uuid is id.
		JSONObject detail = fields("songuuid", id, "network", "", "media", "", "thumbnail", "", "avatar", server.url() + "/img/avatar1.png");
		// streamtypeid picks the item class; 3 is a shout, as SocialTest's shout message shows.
		return StreamItem.processMessage(app, fields("streamtypeid", type, "streamuuid", id, "detail", detail));
	}

	private static String ids(StreamFragment stream) {
		List<String> out = new ArrayList<String>();
		// buffer holds the fragment's rows in display order.
		for (StreamItem i : stream.buffer)
			out.add(i.identifyingUuid);
		return out.toString();
	}
}
