/*
 * Stand-in for the BrightRoll video ad SDK, which no registry serves. Nothing is fetched and no ad
 * is ever shown; only the members that the app calls exist.
 */
package com.brightroll.androidsdk;

import android.content.Context;

/** The targeting data of a request; the stand-in keeps none of it. */
public class RTB {

	public static void init(Context context) {
	}

	public void setAppUrl(String value) {
	}

	public void setAppName(String value) {
	}

	public void setDeviceLatitude(String value) {
	}

	public void setDeviceLongitude(String value) {
	}

	public void setHasPrivacyPolicy(boolean value) {
	}

	public void setPaid(boolean value) {
	}

	public void setAppCategories(String[] value) {
	}

	public void setSectionCategories(String[] value) {
	}

	public void setPageCategories(String[] value) {
	}

	public void setContentTitle(String value) {
	}

	public void setContentDescription(String value) {
	}

	public void setContentLanguage(String value) {
	}

	public void setPageTitle(String value) {
	}

	public void setUserGender(String value) {
	}

	public void setUserAge(String value) {
	}

	public void setAdDisplayTime(String value) {
	}

	public void setGeoCity(String value) {
	}

	public void setGeoCountry(String value) {
	}

	public void setGeoRegion(String value) {
	}

	public void setGeoZip(String value) {
	}

	public void setUserCity(String value) {
	}

	public void setUserCountry(String value) {
	}

	public void setUserMetro(String value) {
	}

	public void setUserRegion(String value) {
	}

	public void setUserZip(String value) {
	}
}
