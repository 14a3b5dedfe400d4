/*
 * Immutable value for one country, built by DataInterface.countryGetList from a resource line;
 * drawableUrl holds a drawable resource id, which is 0 when getIdentifier finds no match.
 */
package com.cybefen.hotkicksapp;

/**
 * A country of the countries list: its 2-letter code, name, FIFA code and flag drawable.
 */
public class CountryItem {

	private String codeId;
	private String name;
	private String fifa;
	private int drawableUrl;

	public CountryItem(String codeId, String name, String fifa, int drawableUrl) {
		this.codeId = codeId;
		this.name = name;
		this.fifa = fifa;
		this.drawableUrl = drawableUrl;
	}

	public String getCodeId() {
		return codeId;
	}

	public String getName() {
		return name;
	}

	public String getFifa() {
		return fifa;
	}

	public int getDrawableUrl() {
		return drawableUrl;
	}
}
