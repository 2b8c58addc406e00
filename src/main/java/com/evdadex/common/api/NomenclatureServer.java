package com.evdadex.common.api;

/**
 * Builds the URLs of the catalog (nomenclature) server's item pages and package images, on the
 * base address that Credentials.NomenclatureServer gives; no request is made.
 */
public class NomenclatureServer
{
	/** The info page for a light background. */
	public static String GetUPCInfoURL_L(String upc)
	{
		return Credentials.NomenclatureServer.getURL() + "info?upc=" + upc + "&theme=L";
	}

	/** The info page for a dark background. */
	public static String GetUPCInfoURL_D(String upc)
	{
		return Credentials.NomenclatureServer.getURL() + "info?upc=" + upc + "&theme=D";
	}

	public static String GetUPCNutritionsURL(String upc)
	{
		return Credentials.NomenclatureServer.getURL() + "nutrition?upc=" + upc;
	}

	/**
	 * One face of the item's package: view is F, R, B, L, T or U (front, right, back, left, top,
	 * bottom), size the edge in pixels (the callers pass it negated; the server takes its
	 * magnitude). A transparent colour is sent as in LoyaltyServer.GetItemImageURL.
	 */
	public static String GetUPCImagesURL(String upc, String view, int size, Integer transparentColor)
	{
		String url = Credentials.NomenclatureServer.getURL() + "image?upc=" + upc + "&view=" + view + "&size=" + size;
		if(transparentColor != null)
			url += "&b=$" + Integer.toHexString(transparentColor & 0xFFFFFF) + "&t=" + Integer.toString(10);
		return url;
	}
}
