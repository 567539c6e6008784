/*
 * A place of one of three kinds, "sight", "restaurant" or "hotel", held in shared fields whose
 * JSON key names depend on a type string given to both initWithJSONObject and toJSONObject. The
 * same type must be passed in both directions for the keys to line up. Any other string leaves the
 * fields untouched on read and produces an empty object on write. A null type throws
 * NullPointerException, because equals is called on it.
 */
package com.jalberia.lvxiaomi_user.model;

import me.dawson.kisstools.utils.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目标对象（景点、美食等）
 */
public class TargetEntity {
	
	private String name;
	private String intro;
	private String mainPicture;
	
	private String regionName;
	private Integer adCode;
	
	private Double lng;
	private Double lat;
	
	private String address;
	private String telphone;
	
	public String getMainPicture() {
		return mainPicture;
	}

	public void setMainPicture(String mainPicture) {
		this.mainPicture = mainPicture;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Double getLat() {
		return lat;
	}

	public Integer getAdCode() {
		return adCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public void setAdCode(Integer adCode) {
		this.adCode = adCode;
	}
	

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	
	/**
	 * 初始化model
	 * 
	 * @param jsonObject
	 */
	public void initWithJSONObject(JSONObject jsonObject, String type) {

		// Sights read every field from the JSON, taking name, intro and phone from keys prefixed
		// with "sight".
		if (type.equals("sight")) {
			
			lng = JSONUtil.getDouble(jsonObject, "lng");
			lat = JSONUtil.getDouble(jsonObject, "lat");
			// Prints the coordinates to standard output on every parse; the restaurant and hotel
			// branches do the same.
			System.out.println("sight lat=" +lat + "   lng=" + lng);
			
			name = JSONUtil.getString(jsonObject, "sightName");
			regionName = JSONUtil.getString(jsonObject, "regionName");
			adCode = JSONUtil.getInt(jsonObject, "adCode");
			intro = JSONUtil.getString(jsonObject, "sightIntro");
			mainPicture = JSONUtil.getString(jsonObject, "mainPicture");
			
			address = JSONUtil.getString(jsonObject, "address");
			telphone = JSONUtil.getString(jsonObject, "sightPhone1");
		}
		else if (type.equals("restaurant")) {
			
			lng = JSONUtil.getDouble(jsonObject, "lng");
			lat = JSONUtil.getDouble(jsonObject, "lat");
			System.out.println("restaurant lat=" +lat + "   lng=" + lng);
			
			name = JSONUtil.getString(jsonObject, "restaurantName");
			// Restaurants carry no region data, so regionName and adCode are set to "" and 0
			// instead of being read.
			regionName = "";
			adCode = 0;
			intro = JSONUtil.getString(jsonObject, "restaurantIntro");
			mainPicture = JSONUtil.getString(jsonObject, "mainPicture");
			
			address = JSONUtil.getString(jsonObject, "address");
			telphone = JSONUtil.getString(jsonObject, "restaurantPhone1");
		}
		else if (type.equals("hotel")) {
			
			lng = JSONUtil.getDouble(jsonObject, "lng");
			lat = JSONUtil.getDouble(jsonObject, "lat");
			System.out.println("hotel lat=" +lat + "   lng=" + lng);
			
			name = JSONUtil.getString(jsonObject, "hotelName");
			// Hotels get an empty regionName but still read adCode, and they take the address from
			// "hotelAddress" rather than "address".
			regionName = "";
			adCode = JSONUtil.getInt(jsonObject, "adCode");
			intro = JSONUtil.getString(jsonObject, "hotelIntro");
			mainPicture = JSONUtil.getString(jsonObject, "mainPicture");
			
			address = JSONUtil.getString(jsonObject, "hotelAddress");
			telphone = JSONUtil.getString(jsonObject, "hotelPhone1");
		}
	}
	
	/**
	 * model转json
	 * 
	 * @return
	 */
	public JSONObject toJSONObject(String type) {

		JSONObject jsonObject = new JSONObject();
		try {

			// Each branch writes the keys its reading branch uses, plus "regionName" and "adCode"
			// for every type; fields holding null are dropped by put.
			if (type.equals("sight")) {
				
				jsonObject.put("lng", lng);
				jsonObject.put("lat", lat);
				jsonObject.put("sightName", name);
				jsonObject.put("regionName", regionName);
				jsonObject.put("adCode", adCode);
				jsonObject.put("sightIntro", intro);
				jsonObject.put("mainPicture", mainPicture);
				jsonObject.put("address", address);
				jsonObject.put("sightPhone1", telphone);
			}
			else if (type.equals("restaurant")) {
				
				jsonObject.put("lng", lng);
				jsonObject.put("lat", lat);
				jsonObject.put("restaurantName", name);
				// For a restaurant these are the "" and 0 set during parsing, written even though
				// the restaurant reader ignores both keys.
				jsonObject.put("regionName", regionName);
				jsonObject.put("adCode", adCode);
				jsonObject.put("restaurantIntro", intro);
				jsonObject.put("mainPicture", mainPicture);
				jsonObject.put("address", address);
				jsonObject.put("restaurantPhone1", telphone);
			}
			else if (type.equals("hotel")) {
				
				jsonObject.put("lng", lng);
				jsonObject.put("lat", lat);
				jsonObject.put("hotelName", name);
				jsonObject.put("regionName", regionName);
				jsonObject.put("adCode", adCode);
				jsonObject.put("hotelIntro", intro);
				jsonObject.put("mainPicture", mainPicture);
				// The address goes under "hotelAddress", the key the hotel reader takes it from.
				jsonObject.put("hotelAddress", address);
				jsonObject.put("hotelPhone1", telphone);
			}
		}
		catch (JSONException e) {

			// On a JSONException the keys put so far are still returned.
			e.printStackTrace();
		}
		return jsonObject;
	}

}
