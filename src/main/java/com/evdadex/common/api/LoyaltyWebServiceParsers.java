/*
 * Turns ksoap2 SoapObject replies from the loyalty web service into model objects by reading named
 * primitive properties as strings and converting them to ints, BigDecimals, booleans and dates.
 * verifyResponceCode is meant to run on a raw reply first and throws on a non-zero ErrorCode; the
 * single-object parsers then read the payload. parseDataForm builds a view from DisplayData and
 * hands its Data block to parseDataTable. parseDataFiles reads an XML list of hex-encoded files
 * and turns each one into a bitmap, a string, a key/value map or raw bytes, depending on the file
 * extension. All members are static and share no state; ParseDate is the one date reader used by
 * the card, customer and table parsers.
 */
package com.evdadex.common.api;

import android.graphics.BitmapFactory;

import com.evdadex.common.model.LoyaltyServerModel.LoyaltyCard;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyCustomer;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataCols;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataField;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataForm;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataRow;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataSet;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataTable;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyDataView;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyFieldDesc;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyFileSet;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyItem;
import com.evdadex.common.model.LoyaltyServerModel.LoyaltyPromotion;
import com.evdadex.common.tools.tools;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoyaltyWebServiceParsers {

	// Exception for loyalty web service errors
	public static class LoyaltyErrorException extends Exception {
		/**
		 * verifyResponceCode turns this code into LoyaltyServer.NotModifiedError instead of this
		 * exception, so it never reaches the constructor from there.
		 */
		public static final int NOT_MODIFIED = 2;
		public static final int INVALID_TOKEN_ERROR = 101;
		private static final long serialVersionUID = 8439370254299554389L;
		private int code;

		/**
		 * A code of 0 means no "return" object was found and the message is ignored; for example,
		 * code 101 with "Bad token" gives "Error calling X: [Code 101] Bad token".
		 */
		public LoyaltyErrorException(String methodName, int code, String message) {
			super("Error calling " + methodName + ": " + ((code != 0) ? "[Code " + Integer.toString(code) + "] " + message : "Invalid response."));
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		public boolean isTokenError() {
			return code == INVALID_TOKEN_ERROR;
		}
	}

	/**
	 * Returns normally only when ErrorCode is 0. An empty or non-numeric ErrorCode makes parseInt
	 * throw NumberFormatException rather than LoyaltyErrorException.
	 */
	protected static void verifyResponceCode(String methodName, SoapObject r) throws Exception {
		
		SoapObject response = (SoapObject) r.getProperty("return");
		if(response == null)
			throw new LoyaltyErrorException(methodName, 0, null);
		
		int errorCode = Integer.parseInt(response.getPrimitivePropertySafelyAsString("ErrorCode"));
		String errorMsg = response.getPrimitivePropertySafelyAsString("ErrorMessage");
			
		if(errorCode != 0)
		{
			// Code 2 is split out so callers can treat "not modified" differently from a real
			// failure.
			if (errorCode == LoyaltyErrorException.NOT_MODIFIED)
				throw new LoyaltyServer.NotModifiedError();
			else
				throw new LoyaltyErrorException(methodName, errorCode, errorMsg);
		}
	}

	/**
	 * Returns null for a null input. Any numeric field that fails to parse throws
	 * NumberFormatException to the caller. The UPC gets its check digit fixed before the
	 * EAN-to-UPC conversion, and the description is title-cased.
	 */
	protected static LoyaltyItem parseUPC(SoapObject s) {
	
		LoyaltyItem i = null;
		
		if(s != null) {
			i = new LoyaltyItem(
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("ID")),
				tools.EAN2UPC(tools.FixUPCCheckDigit(s.getPrimitivePropertySafelyAsString("UPC_NO"))),
				tools.toTitleCase(s.getPrimitivePropertySafelyAsString("DESCRIPTION")),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("DEPARTMENT_ID")),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("UNISIZE")),
				s.getPrimitivePropertySafelyAsString("MEASURE_ID"),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("RET_GROUP")),
				new BigDecimal(s.getPrimitivePropertySafelyAsString("RET_PRICE")),
				s.getPrimitivePropertySafelyAsString("STATUS")
			);
	
		}
	
		return i;
	
	}

	protected static LoyaltyPromotion parsePromotion(SoapObject s) {

		LoyaltyPromotion obj = null;
		
		if(s != null) {
			// Only the exact lowercase string "true" gives true; "True" or an empty value gives
			// false.
			boolean isClipable = s.getPrimitivePropertySafelyAsString("IS_CLIPABLE").equals("true");
			boolean isSelected = s.getPrimitivePropertySafelyAsString("IS_SELECTED").equals("true");
			
			String strProgress = s.getPrimitivePropertySafelyAsString("PROGRESS");
			// An empty PROGRESS becomes 0.0; a non-numeric one throws NumberFormatException.
			double progress = ((strProgress.length() == 0) ? 0.00 : Double.parseDouble(strProgress));
			String validUntil = s.getPrimitivePropertySafelyAsString("VALID_UNTIL");
			
			// Negative progress is clamped, so "-1.5" is stored as 0.0.
			if(progress < 0.00)
				progress = 0.00;
			
			obj = new LoyaltyPromotion
			(
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("PROM_ID")),
				s.getPrimitivePropertySafelyAsString("WEB_TITLE"),
				s.getPrimitivePropertySafelyAsString("SAVINGS_TEXT"),
				s.getPrimitivePropertySafelyAsString("PROMO_TERMS"),
				s.getPrimitivePropertySafelyAsString("PICTURES_ID"),
				s.getPrimitivePropertySafelyAsString("WEB_CATEGORY"),
				isClipable,
				isSelected,
				progress,
				validUntil
			);
	
		}
	
		return obj;
	
	}

	/**
	 * Reads the same properties as parsePromotion, but negative progress is kept as sent, so
	 * "-1.5" stays -1.5.
	 */
	protected static LoyaltyPromotion parseCustPromotion(SoapObject s) {

		LoyaltyPromotion obj = null;
		
		if(s != null) {
			boolean isClipable = s.getPrimitivePropertySafelyAsString("IS_CLIPABLE").equals("true");
			boolean isSelected = s.getPrimitivePropertySafelyAsString("IS_SELECTED").equals("true");

			String strProgress = s.getPrimitivePropertySafelyAsString("PROGRESS");
			double progress = ((strProgress.length() == 0) ? 0.00 : Double.parseDouble(strProgress));
			String validUntil = s.getPrimitivePropertySafelyAsString("VALID_UNTIL");
			
			obj = new LoyaltyPromotion
			(
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("PROM_ID")),
				s.getPrimitivePropertySafelyAsString("WEB_TITLE"),
				s.getPrimitivePropertySafelyAsString("SAVINGS_TEXT"),
				s.getPrimitivePropertySafelyAsString("PROMO_TERMS"),
				s.getPrimitivePropertySafelyAsString("PICTURES_ID"),
				s.getPrimitivePropertySafelyAsString("WEB_CATEGORY"),
				isClipable,
				isSelected,
				progress,
				validUntil
			);
	
		}
	
		return obj;
	
	}

	/**
	 * Returns null for a null input. ParseDate returns null when LAST_USED_DATE cannot be read, so
	 * the card's last-used date may be null.
	 */
	protected static LoyaltyCard parseCard(SoapObject s) {

		LoyaltyCard c = null;
		
		if(s != null) {
			String pan = s.getPrimitivePropertySafelyAsString("PAN");
			String cardNo = s.getPrimitivePropertySafelyAsString("BARCODE");
			// When BARCODE is empty, the card number falls back to the PAN, so the card always has
			// some number to show.
			if ((cardNo == null) || (cardNo.length() == 0))
				cardNo = pan;
			
			c = new LoyaltyCard (
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("ID")),
				pan,
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("CUSTOMER_ID")),
				cardNo,
				s.getPrimitivePropertySafelyAsString("CARD_TIER"),
				ParseDate(s.getPrimitivePropertySafelyAsString("LAST_USED_DATE")),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("POINTS")),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("TOTAL_POINTS")),
				Boolean.parseBoolean(s.getPrimitivePropertySafelyAsString("EXCLUDE_FROM_PROMOTION")),
				Boolean.parseBoolean(s.getPrimitivePropertySafelyAsString("EXCLUDE_FROM_REDEMPTION")),
				s.getPrimitivePropertySafelyAsString("MASTER_CARD"),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("EFT_CUSTOMER_ID")),
				s.getPrimitivePropertySafelyAsString("SECID"),
				s.getPrimitivePropertySafelyAsString("OPTIONS")
			);
		}
	
		return c;
	
	}

	/**
	 * Returns null for a null input. Booleans use Boolean.parseBoolean, which accepts "true" in
	 * any case and maps everything else, including empty, to false. The birthday is null when
	 * ParseDate cannot read it.
	 */
	protected static LoyaltyCustomer parseCustomer(SoapObject s) {
	
		LoyaltyCustomer c = null;
		
		if(s != null) {
			c = new LoyaltyCustomer (
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("ID")),
				Integer.parseInt(s.getPrimitivePropertySafelyAsString("EFT_CUSTOMER_ID")),
				s.getPrimitivePropertySafelyAsString("FIRST_NAME"),
				s.getPrimitivePropertySafelyAsString("MIDDLE_NAME"),
				s.getPrimitivePropertySafelyAsString("LAST_NAME"),
				s.getPrimitivePropertySafelyAsString("DL_NO"),
				s.getPrimitivePropertySafelyAsString("SS_NO"),
				s.getPrimitivePropertySafelyAsString("ADDRESS1"),
				s.getPrimitivePropertySafelyAsString("ADDRESS2"),
				s.getPrimitivePropertySafelyAsString("CITY"),
				s.getPrimitivePropertySafelyAsString("STATE"),
				s.getPrimitivePropertySafelyAsString("ZIP"),
				s.getPrimitivePropertySafelyAsString("ZIP_FORMATED"),
				ParseDate(s.getPrimitivePropertySafelyAsString("BIRTHDAY")),
				s.getPrimitivePropertySafelyAsString("PHONE"),
				s.getPrimitivePropertySafelyAsString("CELL_PHONE"),
				s.getPrimitivePropertySafelyAsString("E_MAIL"),
				s.getPrimitivePropertySafelyAsString("EMAIL_TO_SMS"),
				Boolean.parseBoolean(s.getPrimitivePropertySafelyAsString("ADDRESS_VERIFIED")),
				Boolean.parseBoolean(s.getPrimitivePropertySafelyAsString("RETURNED_MAIL")),
				Boolean.parseBoolean(s.getPrimitivePropertySafelyAsString("WANT_EMAILS")),
				Boolean.parseBoolean(s.getPrimitivePropertySafelyAsString("WANT_SMS"))
			);
		}
	
		return c;
	
	}

	/**
	 * Unlike the single-object parsers, this has no null check, so both s and its DisplayData must
	 * be present.
	 */
	protected static LoyaltyDataForm parseDataForm(SoapObject s) {
		
		int applicationID = Integer.parseInt(s.getPrimitivePropertySafelyAsString("ApplicationID"));
		
		SoapObject dd = (SoapObject)s.getProperty("DisplayData");
		
			int displayDataKind = Integer.parseInt(dd.getPrimitivePropertySafelyAsString("Kind"));
			String displayDataTitle = dd.getPrimitivePropertySafelyAsString("Title");
			String displayDataSubtitle = dd.getPrimitivePropertySafelyAsString("SubTitle");
			
			// A LinkedHashMap keeps buttons in server order; a repeated ButtonID replaces the
			// caption but keeps its first position.
			LinkedHashMap<Integer,String> buttons = new LinkedHashMap<Integer,String>();
			
			// Any failure while reading buttons, such as a missing Buttons property or a bad
			// ButtonID, is swallowed. The map keeps the buttons read before the failure.
			try {
				Vector<SoapObject> response = (Vector<SoapObject>) dd.getProperty("Buttons");
				
				for (int i=0;i<response.size();i++) {
					SoapObject o = response.get(i);
					buttons.put(Integer.parseInt(o.getPrimitivePropertySafelyAsString("ButtonID")),
							o.getPrimitivePropertySafelyAsString("ButtonCaption"));
				}
				
			} catch(Exception e) {
				// Exception getting buttons
			}
			
		LoyaltyDataView view;
		// Only a positive Kind sets the view flag; 0 or a negative value clears it.
		if (displayDataKind > 0) {
			view = new LoyaltyDataView(
				applicationID,
				displayDataTitle,
				displayDataSubtitle,
				true,
				buttons);
		} else {
			view = new LoyaltyDataView(
				applicationID,
				displayDataTitle,
				displayDataSubtitle,
				false,
				buttons);			
		}
		
		// The form takes both its columns and its rows from the nested table.
		LoyaltyDataTable table = parseDataTable((SoapObject)s.getProperty("Data"));

		return new LoyaltyDataForm(view, table.getFields(), table.getData());
	}

	/**
	 * Columns and rows are read in separate try blocks, so missing column descriptors still leave
	 * rows readable, and the reverse. TableName is read outside both, so a missing table object s
	 * throws to the caller.
	 */
	protected static LoyaltyDataTable parseDataTable(SoapObject s) {

		LoyaltyDataCols fields = new LoyaltyDataCols();
		
		try {
			Vector<SoapObject> response = (Vector<SoapObject>) s.getProperty("ColDescArray");
			for (int i=0;i<response.size();i++) {
				SoapObject o = response.get(i);
				LoyaltyFieldDesc field = new LoyaltyFieldDesc(
					o.getPrimitivePropertySafelyAsString("DataType"),
					o.getPrimitivePropertySafelyAsString("FieldName"),
					o.getPrimitivePropertySafelyAsString("IsBlob").equals("true"),
					o.getPrimitivePropertySafelyAsString("ReadOnly").equals("true"),
					o.getPrimitivePropertySafelyAsString("Required").equals("true"),
					Integer.parseInt(o.getPrimitivePropertySafelyAsString("DataSize")),
					Integer.parseInt(o.getPrimitivePropertySafelyAsString("Size")),
					o.getPrimitivePropertySafelyAsString("Visible").equals("true"),
					o.getPrimitivePropertySafelyAsString("DisplayLabel")
				);
				// Column descriptors are keyed by their position in ColDescArray, not by
				// FieldName.
				fields.put(i, field);
			}
		} catch(Exception e) {
			// Unable to get fields
		}
			
		LoyaltyDataSet data = new LoyaltyDataSet(s.getPrimitivePropertySafelyAsString("TableName"));
		
		try {
			Vector<SoapObject> datarows = (Vector<SoapObject>) s.getProperty("RowArray");
	
			// At most 500 rows are read
			for (int i=0;i < datarows.size() && i < 500;i++) {
				// Each row has its own try, so a bad row is skipped and the loop continues. Fields
				// already read for that row are dropped with it, because the row is stored only
				// after all of its fields succeed.
				try {
					// Result line
					SoapObject o = datarows.get(i);
	
					int rowId = Integer.parseInt(o.getPrimitivePropertySafelyAsString("RowID"));
					LoyaltyDataRow d = new LoyaltyDataRow(rowId);
					
					Vector<SoapObject> rowfields = (Vector<SoapObject>)o.getProperty("FieldValueArray");
					
					for (int j=0;j<rowfields.size();j++) {
						// Fields line
						SoapObject f = rowfields.get(j);
						
						int fieldID = Integer.parseInt(f.getPrimitivePropertySafelyAsString("ID"));
						
						// Try to parse data type
						Object value = f.getProperty("Value");
						// Values are converted by the primitive's name, compared
						// case-insensitively. For double, a conversion that fails keeps the
						// original SoapPrimitive. ParseDate catches its own errors and returns
						// null, so an unreadable datetime becomes null rather than staying a
						// SoapPrimitive. Values that are not primitives are stored as they are.
						if (value instanceof SoapPrimitive) {
							if (((SoapPrimitive)value).getName().equalsIgnoreCase("datetime")) {
								try {
									value = ParseDate(value.toString());
								} catch(Exception e) {
								}
							} else if (((SoapPrimitive)value).getName().equalsIgnoreCase("double")) {
								try {
									value = Double.parseDouble(value.toString());
								} catch(Exception e) {
								}
							} else if (((SoapPrimitive)value).getName().equalsIgnoreCase("boolean")) {
								try {
									value = Boolean.parseBoolean(value.toString());
								} catch(Exception e) {
								}
							}
						}
						
						LoyaltyDataField field = new LoyaltyDataField(
								fieldID,
								value,
								f.getPrimitivePropertySafelyAsString("Changed").equals("true"));
						// A repeated field ID within one row replaces the earlier value.
						d.put(fieldID, field);
					}
					// A repeated RowID replaces the earlier row.
					data.put(rowId, d);
				}catch(Exception e) {
					// Unable to enumerate
				}
			}
		}catch(Exception e) {
			// Unable to enumerate
		}
		return new LoyaltyDataTable(fields, data);
	}
	
	/**
	 * Each pair of hex characters becomes one byte, high digit first; for example, "1F" gives
	 * 1*16+15 = 31. An odd-length string makes charAt(i + 1) throw, and parseDataFiles catches
	 * that.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
	/**
	 * The extension is upper-cased with the English locale, so ".png" and ".PNG" match alike.
	 * Unknown extensions return the byte array unchanged.
	 */
	private static Object byteArrayToObject(String filename, byte[] data) {
		
		Object rv = data;
		String fn = filename.toUpperCase(Locale.ENGLISH);
		
		if (fn.endsWith(".PNG") || fn.endsWith(".BMP") || fn.endsWith(".JPG")) {
			rv = BitmapFactory.decodeByteArray(data, 0, data.length);
		} else if (fn.endsWith(".TXT") || fn.endsWith(".XML") || fn.endsWith(".HTML") || fn.endsWith(".HTM") || fn.endsWith(".TAG")) {
			// new String(data) decodes with the platform default charset.
			rv = new String(data);
		} else if (fn.endsWith(".CFG") || fn.endsWith(".INI")) {
			StringReader s = new StringReader(new String(data));
			data = null;
			try {
				BufferedReader bf = null;
				// rv is cleared before parsing, so a parse failure returns null rather than the
				// raw bytes.
				rv = null;
				try {
					bf = new BufferedReader(s);
					String line = null;
					
					Map<String, String> cfg = new HashMap<String, String>();
					
					while((line = bf.readLine()) != null) {
						// The line is split only at the first '=', so "url=a=b" gives key "url"
						// and value "a=b". Lines without '=' and lines with an empty key are
						// dropped.
						String[] vals = line.split("=",2);
						for (int i = 0; i < vals.length; i++)
							vals[i] = vals[i].trim();
						if (vals.length == 2) {
							if (vals[0].length() > 0)
								// Ignore commented lines
								if (!vals[0].startsWith(";") && !vals[0].startsWith("//")) {
									// Trim leading and terminal quotes
									if (vals[1].startsWith("\"") && vals[1].endsWith("\"") && (vals[1].length() > 1))
										vals[1] = vals[1].substring(1, vals[1].length() - 1);
									
									// A repeated key keeps the last value read. A value of just
									// one quote character has length 1 and is kept as is.
									cfg.put(vals[0], vals[1]);
								}
						}
					}
					rv = cfg;
				} catch (Exception e) {
					// Error parsing CFG table
				} finally {
					try {
						if (bf != null)
							bf.close();
						} catch(Exception e) {};
				}
			} finally {
				s.close();
			}
			
		}
		return rv;
	}
	
	protected static LoyaltyFileSet parseDataFiles(SoapObject s) {
		String files = s.getPrimitivePropertySafelyAsString("FilesData");
		
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(new StringReader(files));
			
			// Fill in XML data
			HashMap<String, Object> fileList = new HashMap<String, Object>();
			
			
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getText on a START_TAG event returns null under XmlPull, and the entry is
				// overwritten by FilesVer after the loop in any case.
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("version")) { 
					fileList.put("version.tag", xpp.getText());
				} else if(eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("files")) { 
					// This loop runs until the closing </files> tag; the outer loop's next() then
					// moves past it.
					eventType = xpp.next(); // skip 'files' tag
					if (eventType == XmlPullParser.END_DOCUMENT)
						break;
					
					while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("files"))) {
						// Handling files
						if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("file")) {
							// Handling file entry					
							eventType = xpp.next();
							if (eventType == XmlPullParser.END_DOCUMENT)
								break;
							
							String fileName = null, fileDataStr = null;
							byte[] fileData = null;
							
							// nextText leaves the parser on the END_TAG of name or data, so the
							// next() that follows moves on to the next sibling.
							while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("file"))) {
								if (eventType == XmlPullParser.START_TAG) {
								String tagName = xpp.getName();
									if (tagName.equalsIgnoreCase("name")) {
										fileName = xpp.nextText();
									} else if (tagName.equalsIgnoreCase("data")) {
										fileDataStr = xpp.nextText();
										if (fileDataStr != null)
											fileData = hexStringToByteArray(fileDataStr);
									}
								}
								eventType = xpp.next();
							}
							// A file without a <name> is dropped, and a repeated name replaces the
							// earlier entry. A file without <data> passes null bytes to
							// byteArrayToObject.
							if (fileName != null)
								fileList.put(fileName, byteArrayToObject(fileName, fileData));
						}

						eventType = xpp.next();
					}
					
				}
				
				eventType = xpp.next();
				if (eventType == XmlPullParser.END_DOCUMENT)
					break;
			}
			
			// The version always comes from the FilesVer property and replaces anything read from
			// the XML.
			fileList.put("version.tag", s.getPrimitivePropertySafelyAsString("FilesVer"));
			return new LoyaltyFileSet(fileList);
		} catch(Exception e) {
			// Error parsing XML file list
		}
		
		return new LoyaltyFileSet(null);
	}
	
    
    /**
     * Tries a fraction (read to the millisecond), then no fraction, then the default locale
     * pattern, and returns null if all three fail. parse(String) stops once the pattern is matched,
     * so a trailing offset such as "-05:00" is ignored and the time is read in the device's default
     * zone.
     */
    private static Date ParseDate(String date) {
    	Date d = null;
    	// A null date makes each of the three attempts throw, and each attempt catches the error,
    	// so null input returns null. The replaceFirst keeps three fractional digits, turning
    	// ".0000000" into ".000" so that SSS reads milliseconds and not ten-millionths.
    	try {
// WCF (nv): "2010-10-16T00:00:00.0000000-05:00"
    		d = new SimpleDateFormat("yyyy-M-dd'T'HH:mm:ss.SSS").parse(date.replaceFirst("(\\.\\d{3})\\d+", "$1"));
    	} catch (Exception e) {
    	    try {
// WCF (nv): "2010-10-16T00:00:00"
    	    	d = new SimpleDateFormat("yyyy-M-dd'T'HH:mm:ss").parse(date);
    	    } catch (Exception e1) {
    	    	try {
// Locale (user format) date
        	    	d = new SimpleDateFormat().parse(date);
    	    	} catch (Exception e2) {}
    	    }
        }
    	return d;
    }

}
