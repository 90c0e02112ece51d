/*
 * Parses the JSON station list kept by Settings into Station objects, each carrying branding
 * colors, URLs, about-us text and a list of menu buttons with their module data. getStations
 * builds the full list on every call. getSessionStation picks the entry whose key matches the
 * saved session key and caches it in a static field until clearCachedStation resets it. File-name
 * helpers derive local image names from the station key and URL extensions, and the drawable
 * getters load those files from the app's files directory. getSubscriptions reads subscription
 * entries out of the first menu button of type Subscription.
 */
package com.be.commotion;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.be.commotion.adapters.DebugListAdapter;
import com.be.commotion.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Station {

	/**
	 * Read from the JSON, but true when the key is absent, unlike the other booleans, which
	 * default to false.
	 */
	public boolean defaultPopupRadioEnabled;
	public boolean defaultAutoPlay;
	public boolean hidePoweredBy;
	public String stationKey;
	String endpointKey;
	public String privacyPolicyUrl;
	public String termsOfServiceUrl;
	String stationTitle;
	String stationIcon;
	String stationTagline;
	public boolean hideStationIconPickerList;
	String audioStreamUrl;
	String buttonHexTintColor;
	String toolbarHexTintColor;
	String toolbarImageUrl;
	String toolbarBackgroundUrl;
	String toolbarTextHexColor;
	public String highlightColor;
	public String colorHexSecondaryTitleBar;

	public String colorHexStreamTwitter;
	public String colorHexStreamShout;
	public String colorHexStreamFacebook;
	public String colorHexStreamInstagram;
	public String colorHexStreamSms;
	public String djChatBgHexColor;

	public String aboutUsName;
	public String aboutUsLogoUrl;
	public String aboutUsWebsite;
	public String aboutUsAddress1;
	public String aboutUsAddress2;
	public String aboutUsPhone;

	public boolean requireAuthentication;

	/**
	 * Raw JSON object this station was parsed from, kept alongside the extracted fields.
	 */
	private JSONObject jsStation;

	public String getToolbarTextHexColor() {
		return toolbarTextHexColor;
	}

	public void setToolbarTextHexColor(String toolbarTextHexColor) {
		this.toolbarTextHexColor = toolbarTextHexColor;
	}

	public String getStationIconUrl(){
		return stationIcon;
	}

	public void setStationIcon(String icon) {
		stationIcon = icon;
	}

	/**
	 * Joins the station key and the androidKey value with an underscore, e.g. abc and droid give
	 * abc_droid.
	 */
	public String getStationKeyWithEndPoint(){
		return stationKey+"_"+endpointKey;
	}

	/**
	 * Inner (non-static) class, so instances are created through a Station as newStation.new
	 * StationButton(); one is made per entry in the station's menuItems array.
	 */
	public class StationButton {
		String buttonText;
		String buttonImage;
		String moduleType;
		JSONObject moduleData;
		/**
		 * True when the JSON entry omits showInMenu.
		 */
		public boolean showInMenu;

		public String getButtonText() {
			return buttonText;
		}

		public void setButtonText(String buttonText) {
			this.buttonText = buttonText;
		}

		public String getButtonImage() {
			return buttonImage;
		}

		public void setButtonImage(String buttonImage) {
			this.buttonImage = buttonImage;
		}


		public String getModuleType() {
			return moduleType;
		}

		public void setModuleType(String moduleType) {
			this.moduleType = moduleType;
		}


		public JSONObject getModuleData() {
			return moduleData;
		}

		public void setModuleData(JSONObject moduleData) {
			this.moduleData = moduleData;
		}

		/**
		 * Returns the named value from moduleData as a string, or an empty string when moduleData
		 * is null or the key is missing; the JSONException is printed, not thrown.
		 */
		public String getModuleDataItem(String property) {
			String data = "";
			if (moduleData != null) {
				try {
					data = moduleData.getString(property);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return data;
		}
	}

	/**
	 * Menu buttons in the order they appear in menuItems.
	 */
	public ArrayList<StationButton> stationButtons = new ArrayList<Station.StationButton>();
	/**
	 * Cached result of getSessionStation; it is static, so all callers share it until
	 * clearCachedStation sets it to null.
	 */
	public static Station sessionStation;
	
	/**
	 * Parses the whole station list on each call; nothing here is cached.
	 */
	public static ArrayList<Station> getStations(Context context){
		ArrayList<Station> stations = new ArrayList<Station>();
		
		JSONTokener jtoken = new JSONTokener(Settings.getRawJsonStationString(context));
		try {
			// The stored string is expected to hold a JSON array at its top level.
			JSONArray jsStations = (JSONArray) jtoken.nextValue();
			
			for(int ix=0; ix<jsStations.length(); ix++){
				JSONObject jsStation =jsStations.getJSONObject(ix);
				Station newStation = new Station();
				// Each station is added before its fields are filled, so if a JSONException stops
				// parsing, this partly filled station stays in the returned list along with those
				// already parsed.
				stations.add(newStation);
				newStation.jsStation = jsStation;
				
				// getJsonString yields an empty string for missing keys, so these fields are never
				// null.
				newStation.setStationKey(getJsonString(jsStation, "stationKey"));			
				newStation.setEndpointKey(getJsonString(jsStation, "androidKey"));
				newStation.setStationTitle(getJsonString(jsStation, "stationTitle"));
				
				newStation.setAudioStreamUrl(getJsonString(jsStation,"audioStreamUrl" ));
				newStation.setToolbarBackgroundUrl(getJsonString(jsStation,"toolbarBackgroundUrl" ));
				newStation.setToolbarImageUrl(getJsonString(jsStation,"stationIcon" ));
				newStation.setToolbarHexTintColor(getJsonString(jsStation,"androidTitlebarColor" ));
				newStation.setButtonHexTintColor(getJsonString(jsStation,"buttonTintHexColor" ));
				newStation.setStationTagline(getJsonString(jsStation,"stationTagline" ));
				newStation.setStationIcon(getJsonString(jsStation, "androidStationIcon"));
				newStation.hideStationIconPickerList = jsStation.optBoolean("hideStationListIcon", false);
				newStation.setToolbarTextHexColor(getJsonString(jsStation,"androidTitlebarColor" ));
				newStation.highlightColor = getJsonString(jsStation,"androidHighlightColor" );
				// optString gives an empty string and optBoolean gives false when the key is
				// missing.
				newStation.colorHexSecondaryTitleBar = jsStation.optString("secondaryTitleBarHexColor");
				newStation.requireAuthentication = jsStation.optBoolean("requireAuthentication");
				newStation.djChatBgHexColor = jsStation.optString("djChatBgHexColor");
				
				// about us
				newStation.aboutUsName = jsStation.optString("aboutUsStationName");
				newStation.aboutUsLogoUrl = jsStation.optString("aboutUsLogoUrl");
				newStation.aboutUsWebsite = jsStation.optString("aboutUsWebsite");
				newStation.aboutUsAddress1 = jsStation.optString("aboutUsAddress1");
				newStation.aboutUsAddress2 = jsStation.optString("aboutUsAddress2");
				newStation.aboutUsPhone = jsStation.optString("aboutUsPhone");

				newStation.privacyPolicyUrl = jsStation.optString("privacyPolicyUrl");
				newStation.termsOfServiceUrl = jsStation.optString("termsOfServiceUrl");
				newStation.hidePoweredBy = jsStation.optBoolean("hidePoweredBy");
				newStation.defaultAutoPlay = jsStation.optBoolean("defaultAutoPlay");

				// Each stream color uses the JSON value when the key exists and a fixed hex
				// default otherwise; has() is checked first so that a present but empty value is
				// kept as is.
				String colorKey = "colorHexStreamTwitter";
				if(jsStation.has(colorKey))
					newStation.colorHexStreamTwitter = jsStation.optString(colorKey);
				else
					newStation.colorHexStreamTwitter = "#4896cc";

				colorKey = "colorHexStreamFacebook";
				if(jsStation.has(colorKey))
					newStation.colorHexStreamFacebook = jsStation.optString(colorKey);
				else
					newStation.colorHexStreamFacebook = "#3B5998";


				colorKey = "colorHexStreamInstagram";
				if(jsStation.has(colorKey))
					newStation.colorHexStreamInstagram = jsStation.optString(colorKey);
				else
					newStation.colorHexStreamInstagram = "#4F7CA1";

				colorKey = "colorHexStreamSms";
				if(jsStation.has(colorKey))
					newStation.colorHexStreamSms = jsStation.optString(colorKey);
				else
					newStation.colorHexStreamSms = "#00BCEC";

				colorKey = "colorHexStreamShout";
				if(jsStation.has(colorKey))
					newStation.colorHexStreamShout = jsStation.optString(colorKey);
				else
					newStation.colorHexStreamShout = "#00BCEC";

				// A missing key means enabled; a present key is read as a boolean.
				if (!jsStation.has("defaultPopupRadioEnabled")) {
					newStation.defaultPopupRadioEnabled = true;
				} else {
					newStation.defaultPopupRadioEnabled = jsStation.optBoolean("defaultPopupRadioEnabled");
				}

				// menuItems is required: getJSONArray throws when it is missing, which ends
				// parsing of this station and all later ones.
				JSONArray menuItems = jsStation.getJSONArray("menuItems");
				for(int im=0; im<menuItems.length(); im++){
					JSONObject jsButton = menuItems.getJSONObject(im);
					StationButton button = newStation.new StationButton();
					newStation.stationButtons.add(button);
					
					button.setButtonImage(getJsonString(jsButton,"buttonImage" ));
					button.setButtonText(getJsonString(jsButton,"buttonCaption" ));
					button.setModuleType(getJsonString(jsButton,"moduleType" ));
					if (jsButton.has("showInMenu"))
						button.showInMenu = jsButton.optBoolean("showInMenu");
					else
						button.showInMenu =true;


					// Each menu item must have a moduleData object; a missing one throws and ends
					// parsing the same way.
					JSONObject moduleData = jsButton.getJSONObject("moduleData");
					button.setModuleData(moduleData);
				}				
			}
			
			
		} catch (JSONException e) {
			// Parse errors are only logged; the caller receives whatever stations were built
			// before the failure, which may be an empty list.
			Log.e("Commotion Error", e.getMessage(), e);
		}
		
			
		return stations;
	}

	/**
	 * Returns the value for key as a string, or an empty string when the key is absent or
	 * getString fails.
	 */
	private static String getJsonString(JSONObject jsObject, String key) {

		String retString = "";
		if (jsObject.has(key)) {
			try {
				retString = jsObject.getString(key);
			} catch (JSONException e) {
				Log.e("Commotion Error", e.getMessage(), e);
			}
		}
		return retString;
	}

	public String getStationTagline() {
		return stationTagline;
	}

	public String generateStationIconFileName(){
		return stationKey + "_icon." + getUrlFileExt(stationIcon);		
	}
	
	public String generateStationTitleBgUrlFileName(){
		return stationKey + "_titlebg." + getUrlFileExt(toolbarBackgroundUrl);		
	}
	
	public String generateStationTitleGraphicFileName(){
		return stationKey + "_titlegc." + getUrlFileExt(stationIcon);		
	}
	
	/**
	 * Loads the icon from the app's files directory under the generated name, so the image must
	 * already have been saved there under that name.
	 */
	public  Drawable getStationIconDrawable(Context context) {		
		File file = new File(context.getFilesDir(), generateStationIconFileName());
		return Drawable.createFromPath(file.toString());
	}

	/**
	 * Same lookup as the icon, using the title background file name instead.
	 */
	public  Drawable getStationTitleBackgroundDrawable(Context context) {		
		File file = new File(context.getFilesDir(), generateStationTitleBgUrlFileName());
		return BitmapDrawable.createFromPath(file.toString());
	}

	/**
	 * One selectable subscription read from a Subscription module.
	 */
	public class SubscriptionItem {
		public String id;
		public String name;
		public boolean isSelected;
	}

	public class SubscriptionData {
		public ArrayList<SubscriptionItem> subscriptions = new ArrayList<SubscriptionItem>();

		/**
		 * getIds and getNames walk the same list, so index i in both arrays describes the same
		 * subscription.
		 */
		public String[] getIds() {
			String[] ids = new String[subscriptions.size()];
			for (int i=0; i<subscriptions.size(); i++) {
				ids[i] = subscriptions.get(i).id;
			}
			return ids;
		}

		public String[] getNames() {
			String[] names = new String[subscriptions.size()];
			for (int i=0; i<subscriptions.size(); i++) {
				names[i] = subscriptions.get(i).name;
			}
			return names;
		}
	}

	/**
	 * Collects subscriptions from the first button whose moduleType is Subscription; the break
	 * after the try means later Subscription buttons are not read.
	 */
	public SubscriptionData getSubscriptions() {

		SubscriptionData subscription = new SubscriptionData();

		for(StationButton button : stationButtons){

			// moduleType comes from getJsonString, so it is never null here.
			if(!button.moduleType.equals("Subscription"))
                continue;
			try {

				// optJSONArray gives null when the key is missing or not an array; the exception
				// that follows on subs.length() is caught below.
				JSONArray subs = button.moduleData.optJSONArray("subscriptions");
				for (int i=0; i<subs.length(); i++) {
					// Entries that are not JSON objects are skipped.
					JSONObject jsoSubscription = subs.optJSONObject(i);
					if (jsoSubscription != null) {
						SubscriptionItem item = new SubscriptionItem();
						item.id = jsoSubscription.optString("id");
						item.name = jsoSubscription.optString("subscriptionName");
						item.isSelected = jsoSubscription.optBoolean("selected");
						subscription.subscriptions.add(item);
					}
				}
			}
		 	catch (Exception ex) {
				// Errors are recorded in the shared debug list rather than thrown, and the
				// subscriptions collected so far are still returned.
				DebugListAdapter.DebugItem d = new DebugListAdapter.DebugItem();
				d.title = "Error while getting subscriptions " + ex.getMessage();
				DebugListAdapter.debugData.add(d);
			}
            break;
		}
		return subscription;
	}

	/**
	 * Returns the text after the last dot, e.g. logo.png gives png; a string without a dot comes
	 * back whole.
	 */
	private String getUrlFileExt(String url) {
		String[] urlParts = url.split("\\.");
		return urlParts[urlParts.length-1];
	}

	public void setStationTagline(String stationTagline) {
		this.stationTagline = stationTagline;
	}

	public String getStationTitle() {		
		return stationTitle;
	}

	public void setStationTitle(String stationTitle) {
		this.stationTitle = stationTitle;
	}

	public String getStationKey() {
		return stationKey;
	}

	public void setStationKey(String stationKey) {
		this.stationKey = stationKey;
	}
	public void setEndpointKey(String endpointKey) {
		this.endpointKey = endpointKey;
	}

	public String getButtonHexTintColor() {
		return buttonHexTintColor;
	}

	public void setButtonHexTintColor(String buttonHexTintColor) {
		this.buttonHexTintColor = buttonHexTintColor;
	}

	public String getToolbarHexTintColor() {
		return toolbarHexTintColor;
	}

	public void setToolbarHexTintColor(String toolbarHexTintColor) {
		this.toolbarHexTintColor = toolbarHexTintColor;
	}

	public String getAudioStreamUrl() {
		return audioStreamUrl;
	}

	public void setAudioStreamUrl(String audioStreamUrl) {
		this.audioStreamUrl = audioStreamUrl;
	}

	public String getToolbarImageUrl() {
		return toolbarImageUrl;
	}

	public void setToolbarImageUrl(String toolbarImageUrl) {
		this.toolbarImageUrl = toolbarImageUrl;
	}

	public String getToolbarBackgroundUrl() {
		return toolbarBackgroundUrl;
	}

	public void setToolbarBackgroundUrl(String toolbarBackgroundUrl) {
		this.toolbarBackgroundUrl = toolbarBackgroundUrl;
	}
	
	

	public ArrayList<StationButton> getStationButtons() {
		return stationButtons;
	}

	public void setStationButtons(ArrayList<StationButton> stationButtons) {
		this.stationButtons = stationButtons;
	}
	
	/**
	 * Forces the next getSessionStation call to reparse the stations and match the session key
	 * again.
	 */
	public static void clearCachedStation(){
		sessionStation = null;
	}
	/**
	 * Loads and scans the station list only when nothing is cached; a station matching the saved
	 * session key is stored in sessionStation.
	 */
	public static Station getSessionStation(Context context){
		if (sessionStation == null) {
			List<Station> stations = Station.getStations(context);
			String sessionKey = Settings.getSessionStationKey(context);			
			// The loop does not stop at the first match, so if keys repeat, the last matching
			// station wins; with no match the result stays null and the list is parsed again on
			// the next call.
			for(Station s:stations){
				if(s.getStationKey().equals(sessionKey)){
					sessionStation = s;
				}
			}
		}
		return sessionStation;
	}

}
