/*
 * Holds process-wide connection settings and credentials for two HTTP servers in static fields of
 * nested classes. LoyaltyServer.Init reads the server address, port and API credentials from app
 * resources and the user login from shared preferences. It decrypts the API password along the
 * way, then passes the same preferences to NomenclatureServer.Init. Other code reads the values
 * through static getters such as getURL, so until Init runs the built-in defaults are used.
 * Profile fields such as real name and tier start empty and are set by callers.
 */
package com.evdadex.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evdadex.common.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Credentials
{
	public static class LoyaltyServer
	{
		// default values, used until Init() provides others
		static String ServerAddress = "loyalty.example";
		static int 	  ServerPort = 8078;

		private static String apiUserName = "API_USER_PLACEHOLDER";
		private static String apiPassword = "API_PASSWORD_PLACEHOLDER";
		private static String userUserName;
		private static String userPassword;

		private static String userRealName = "";
		private static String userAccount = "";
		private static String userBarcode = "";
		private static String userTier = "";

		/**
		 * Resource values win over preferences: the merchant id preference is read only when the
		 * resource address is null or empty. A non-numeric port resource makes parseInt throw out
		 * of Init.
		 */
		public static void Init(Context ctx, SharedPreferences settings)
		{
			// server address comes from resources; otherwise from the merchant id preference when it is preceded by @ or #
			String dbAddr = ctx.getResources().getString(R.string.loyalty_server_address);

			// Any exception from the demo check is swallowed, leaving the resource address in
			// place.
			try
			{
                // if the demo server is allowed by resources and enabled in preferences, use the demo server
                if(ctx.getResources().getBoolean(R.bool.AllowDemoServerPreference))
                {
                    if(settings.getBoolean("merchant_id", false))
                        dbAddr = "loyalty.example";
                }
			}
			catch(Exception ex)	{}

			if(dbAddr != null && dbAddr.length()>0)
			{
				setServerAddress(dbAddr);
			}
			else
			{
				dbAddr = settings.getString("merchant_id", "");
				if(dbAddr != null)
				{
					// For example "@shop.example" gives the address "shop.example"; a merchant id
					// without either prefix leaves the previous address unchanged.
					if(dbAddr.startsWith("@") || dbAddr.startsWith("#"))
					{
						setServerAddress(dbAddr.substring(1));
					}
				}
			}

			String dbPort = ctx.getResources().getString(R.string.loyalty_server_port);
			if(dbPort != null && dbPort.length()>0)
			{
				setServerPort(Integer.parseInt(dbPort));
			}

			String dbUser = ctx.getResources().getString(R.string.loyalty_server_user);
			String dbPass = ctx.getResources().getString(R.string.loyalty_server_password);
			// The API user name also serves as the IV, so this pair must match the one used when
			// the password was encrypted.
			dbPass = decrypt(ctx, dbPass, dbUser);

			// If both are empty the defaults are kept; otherwise both are replaced, with the
			// password set to null when decryption failed.
			if((dbUser != null && dbUser.length()>0) || (dbPass != null && dbPass.length()>0))
			{
				setApiCredentials(dbUser, dbPass);
			}

			// Missing preferences yield empty strings, so hasUserName reports false rather than
			// failing.
			String userName = settings.getString("card_no", "");
			String userPass = settings.getString("password", "");

			setUserCredentials(userName, userPass);

			NomenclatureServer.Init(settings);
		}


		/**
		 * Use if you prefer to provide credentials yourself instead of reading them from resources and preferences
		 * 
		 * @param ctx
		 * @param serverAddress
		 * @param serverPort
		 * @param apiUser
		 * @param password
		 * @param userUser
		 * @param userPass
		 */
		public static void Init(Context ctx, String serverAddress, String serverPort, String apiUser, String password, String userUser, String userPass)
		{
			// Unlike the preference-based Init, every value is applied without checks and
			// NomenclatureServer is not initialised; a null or non-numeric port throws after the
			// address has already been set.
			setServerAddress(serverAddress);
			setServerPort(Integer.parseInt(serverPort));

			// If decryption fails, the stored API password becomes null.
			password = decrypt(ctx, password, apiUser);
			
			setApiCredentials(apiUser, password);
			setUserCredentials(userUser, userPass);
		}
		
		private static void setServerAddress(String serverAddress)
		{
			ServerAddress = serverAddress;
		}

		private static void setServerPort(int serverPort)
		{
			ServerPort = serverPort;
		}

		private static void setApiCredentials(String apiUserName, String apiPassword)
		{
			LoyaltyServer.apiUserName = apiUserName;
			LoyaltyServer.apiPassword = apiPassword;
		}

		public static void setUserCredentials(String userUserName, String userPassword)
		{
			LoyaltyServer.userUserName = userUserName;
			LoyaltyServer.userPassword = userPassword;
		}
		
		public static boolean hasUserName()
		{
			// A null name and an empty name both count as no user name.
			return userUserName != null && userUserName.length() > 0;
		}

		public static String getApiUserName()
		{
			return apiUserName;
		}

		public static String getApiPassword()
		{
			return apiPassword;
		}
		
		public static String getURL()
		{
			return ( "http" + "://" + ServerAddress + ":" + ServerPort + "/" );
		}

		
		public static String getUserName()
		{
			return ( userUserName );
		}
		
		public static String getUserPassword()
		{
			return ( userPassword );
		}
		
		public static void setUserRealName(String theRealName)
		{
			userRealName = theRealName;
		}

		public static String getUserRealName()
		{
			return ( userRealName );
		}
		
		public static void setUserAccountNo(String theAccountNo)
		{
			userAccount = theAccountNo;
		}

		public static String getUserAccountNo()
		{
			return ( userAccount );
		}
		
		public static void setUserBarcode(String theBarcode)
		{
			userBarcode = theBarcode;
		}

		public static String getUserBarcode()
		{
			return ( userBarcode );
		}
		
		public static void setUserTier(String theTier)
		{
			userTier = theTier;
		}

		public static String getUserTier()
		{
			return ( userTier );
		}
		
		/**
		 * Returns the plain password for a Base64 AES ciphertext, or null if either argument is
		 * null or any step throws.
		 */
		private static String decrypt(Context ctx, String passCrypted, String username)
		{
			if(passCrypted == null || username == null)
				return null;
			
			String passDecrypted = null;

			try
			{
				// key is derived from the package name, padded by repetition and cut to its last 16 chars
				String key = ctx.getApplicationInfo().packageName + "/" + "MDX";
				// For example, package "com.x" gives "com.x/MDX" (9 chars), which is doubled to 18
				// chars and cut to its last 16; with an ASCII package name this is a 16-byte
				// AES-128 key.
				while(key.length() < 16)
				{
					key = key + key;
				}
				if(key.length() > 16)
					key = key.substring(key.length() - 16);
				
			    byte[] rawKey = key.getBytes("UTF-8");
			    byte[] rawIV = username.getBytes("UTF-8");

			    SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
			    IvParameterSpec ivSpec = new IvParameterSpec(rawIV); 
			    Cipher cipher = Cipher.getInstance("AES");
			    
			    // Encrypting and then decrypting with the same key and IV lets '='-prefixed values
			    // share the decrypt path, so they come back as the text after the '='.
			    if(passCrypted.startsWith("="))
			    {
					// a leading '=' marks a plain text password: encrypt it first
				    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				    byte[] encrypted = cipher.doFinal(passCrypted.substring(1).getBytes());
				    String b64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
				    passCrypted = b64;
			    }
			    
				// decrypt
			    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
				byte[] original = cipher.doFinal(Base64.decode(passCrypted, Base64.DEFAULT));
				passDecrypted = (original == null) ? null : new String(original, "UTF-8");
			}
			catch(Exception ex)
			{
				// Key, cipher and Base64 errors all end up as a null result.
				passDecrypted = null;
			}
			return(passDecrypted);
		}
	}

	/**
	 * Catalog server settings; Init changes only the address and the user login, so the port stays
	 * 8521.
	 */
	public static class NomenclatureServer
    {
		static String ServerAddress = "catalog-server.example";
		static int ServerPort = 8521;
		
		private static String apiUserName = "";
		private static String apiPassword = "";
		private static String userUserName;
		private static String userPassword;
		
		public static void Init(SharedPreferences settings)
		{
			// Reads the same card number and password preferences as LoyaltyServer, so both
			// servers use one user login.
			String userName = settings.getString("card_no", "");
			String userPass = settings.getString("password", "");
			
			setUserCredentials(userName, userPass);

			// a merchant's own server (merchant id "@host" or "#host") serves the catalog as well
			String dbAddr = settings.getString("merchant_id", "");
			if(dbAddr != null && (dbAddr.startsWith("@") || dbAddr.startsWith("#")))
				setServerAddress(dbAddr.substring(1));
		}

		private static void setServerAddress(String serverAddress)
		{
			ServerAddress = serverAddress;
		}

		private static void setUserCredentials(String u, String p)
		{
			userUserName = u;
			userPassword = p;
		}
		
		public static String getURL()
		{
			return ( "http" + "://" + ServerAddress + ":" + ServerPort + "/" );
		}
	}
}
