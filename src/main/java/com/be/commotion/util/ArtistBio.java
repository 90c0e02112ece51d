/*
 * Holds an artist's details read from one JSON object. fromJson fills the name, bio and image url,
 * then walks the videos and events arrays and adds one Video or Event for each element that is an
 * object.
 */
package com.be.commotion.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the artist tabs show: the bio text and image, the videos and the upcoming events. The lists
 * are never null.
 */
public class ArtistBio {
	public String name;
	public String bio;
	public String imageUrl;
	/**
	 * Both lists start empty here, so fromJson only appends to them.
	 */
	public ArrayList<Video> videos = new ArrayList<Video>();
	public ArrayList<Event> events = new ArrayList<Event>();

	public static class Video {
		public String title;
		public String url;
	}

	public static class Event {
		public String title;
		public String venue;
		public String date;
		public String url;
	}

	/**
	 * Reads {name,bio,image,videos:[{title,url}],events:[{title,venue,date,url}]}; missing
	 * strings become "".
	 */
	public static ArtistBio fromJson(JSONObject o) {
		ArtistBio artist = new ArtistBio();
		artist.name = o.optString("name");
		artist.bio = o.optString("bio");
		artist.imageUrl = o.optString("image");

		// optJSONArray returns null when the key is missing or its value is not an array; the list
		// then stays empty.
		JSONArray jaVideos = o.optJSONArray("videos");
		if (jaVideos != null) {
			for (int i = 0; i < jaVideos.length(); i++) {
				// optJSONObject returns null for an element that is not an object, and that
				// element is skipped; for [{...}, 5, {...}] two videos are added.
				JSONObject jso = jaVideos.optJSONObject(i);
				if (jso != null) {
					Video v = new Video();
					v.title = jso.optString("title");
					v.url = jso.optString("url");
					artist.videos.add(v);
				}
			}
		}

		JSONArray jaEvents = o.optJSONArray("events");
		if (jaEvents != null) {
			for (int i = 0; i < jaEvents.length(); i++) {
				JSONObject jso = jaEvents.optJSONObject(i);
				if (jso != null) {
					Event e = new Event();
					e.title = jso.optString("title");
					e.venue = jso.optString("venue");
					e.date = jso.optString("date");
					e.url = jso.optString("url");
					artist.events.add(e);
				}
			}
		}
		return artist;
	}
}
