/*
 * Counts app launches and schedules a review prompt and a server-driven promo alert, keeping
 * counters, timestamps and per-promo show counts in the private preferences file AppData.
 * InitializeReviewPromo bumps the launch count and starts background threads: PromoThread calls
 * DoPromoCheck, which sends app and device details to a promo server, checks the reply's MD5 and
 * picks the first promo whose stored show count is below its limit, filling title, message and
 * alertButtons. PromoDialogThread polls the static showPromo flag and, through a Handler, calls
 * ShowPromoAlert on the thread that created it. Dialog buttons route their actions through
 * WebAction, which opens a URL or hands a product to MarketThread. Each tap is reported back by
 * starting another PromoThread.
 */
package com.renlerio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppReviewPromo {

   /**
    * Title and body of the promo picked by DoPromoCheck; ShowPromoAlert shows them only when
    * showButtonRow is true.
    */
   String message;
   String title;
   /**
    * Set and cleared around DoPromoCheck by PromoThread.run, so a second PromoThread returns
    * without fetching; InitializeReviewPromo also checks it before starting one.
    */
   public boolean promoThreadRunning = false;
   /**
    * Set for the length of JumpTapThread.run; a run that finds it set returns at once.
    */
   public boolean jumpTapThreadRunning = false;
   
   /**
    * Id of the picked promo entry; WritePromoData builds the preference key of that entry's show
    * count from it.
    */
   int currentPromoId;
   int currentPromoCount;
   
   /**
    * Set when DoPromoCheck picks a promo and cleared by ShowPromoAlert, so a button-row alert is
    * shown once per pick; a later DoPromoCheck that finds nothing does not reset it.
    */
   boolean okForPromoAlert = false;
   
   /**
    * Polled once a second by PromoDialogThread: showPromo, set when DoPromoCheck picks a promo,
    * makes it show the alert, and bailPromo makes it stop without showing anything.
    */
   public static boolean showPromo;
   public static boolean bailPromo;
   /**
    * Tracking id of the promo on screen; button taps pass it to WebAction and send it back to the
    * server as the a= parameter.
    */
   static int promoAlertTrackingID;
   String alertData = "";
   /**
    * Static, and the click listeners read it when tapped rather than when built; for a server
    * promo it holds label, action, label, action in slots 0 to 3, split from field 5 of the entry.
    */
   static String[] alertButtons = {};
   
   /**
    * Filled from the '|'-separated "Used alerts" preference in DoPromoCheck.
    */
   String[] oldAlerts = {};
   
   /**
    * Runs once per launch: starts JumpTapThread, increments and saves Launch_count, stamps the
    * first-launch and first-review-check times when they are absent, then starts a PromoThread for
    * a full promo fetch unless one is marked running.
    */
   public void InitializeReviewPromo() {
    	
    	/*
    	 * if it's lite version, play nice and don't do anything--no phone home, no app review, not even jumpTap action!
    	 */
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return;
    	}
    	
    	SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);  
    	
    	// new jumptap action
    	new JumpTapThread().start();
    	
       	/* maintain current launch count for app review purposes. */
    	int launch_count = settings.getInt("Launch_count", 0);
    	// A stored count of 4 becomes 5 and is committed at once, so DoReviewCheck sees this
    	// launch.
    	launch_count++;
    	
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Launch_count", launch_count);
        editor.commit();
        
        /* special case for free versions from amazon - allow promo on third launch. */
     	if (OceanhouseMediaConstants.amazonFree == true && launch_count > 2) {
     		OceanhouseMediaConstants.okToDoPromoCheck = true;
     	/* otherwise do normal process. */
     	} else {
     	
     		// -1 marks a missing value; the first launch stores the current time, and
     		// DoReviewCheck measures its wait from it.
     		long lastReviewCheck = settings.getLong("Last_review_check", -1); 
     		if (lastReviewCheck == -1) {
     			lastReviewCheck = System.currentTimeMillis();
     			editor.putLong("Last_review_check", lastReviewCheck);
     		}
     		
     		long firstLaunchTime = settings.getLong("First_launch_time", -1);
       		if (firstLaunchTime == -1) {
       			firstLaunchTime = System.currentTimeMillis();
       			editor.putLong("First_launch_time", firstLaunchTime);
       		} else {
       			long curTime = System.currentTimeMillis();
       			// Integer division truncates to whole days: 36 hours, 129600000 ms, gives 1.
       			long diff = (curTime - firstLaunchTime) / 86400000; // number of milliseconds in a day
       			// Both tests must pass: with a 3-day threshold and a launch threshold of 5, the
       			// sixth launch 3 days after the first qualifies, the fifth does not.
       			if (diff >= OceanhouseMediaConstants.promo_DaysSinceFirstLaunch && launch_count > OceanhouseMediaConstants.promo_LaunchCount) {
       				OceanhouseMediaConstants.okToDoPromoCheck = true;
       			}
       		}
     		// Writes the timestamps put above; the launch count was already committed.
     		editor.commit();
  
     	}   
     	
     	/* enable at all times! */
     	OceanhouseMediaConstants.okToDoPromoCheck = true;
     	
     	// The flag was just forced to true, so a fetch starts whenever no PromoThread is marked
     	// running; clearing it afterwards keeps it from carrying over.
     	if (OceanhouseMediaConstants.okToDoPromoCheck && promoThreadRunning == false) {
		   PromoThread thread = new PromoThread();
		   // A null extraQuery and justReturnWhenDone false make DoPromoCheck parse the reply and
		   // pick a promo instead of only reporting a tap.
		   thread.extraQuery = null;
		   thread.justReturnWhenDone = false;
		   thread.start();
		   OceanhouseMediaConstants.okToDoPromoCheck = false;
       } 
    	
    }
      
    /**
     * Returns true when the review prompt is due: App_review must still be true, at least
     * Review_wait_days whole days must have passed since Last_review_check, and Launch_count must
     * reach appReview_LaunchCount; a true result restamps Last_review_check so the next prompt
     * waits again.
     */
    public boolean DoReviewCheck() {
    	
    	/*
    	 * if it's lite version, play nice and don't do anything--no phone home, no app review, not even jumpTap action!
    	 */
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return false;
    	}
    	
    	SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
    	
    	// Both "Rate in App Store!" and "Don't Ask Again" set App_review false, which stops every
    	// later prompt here.
    	if (settings.getBoolean("App_review", true) == false) {
    		return false;
    	}
    	
    	int launch_count = settings.getInt("Launch_count", 0);
    	// Starts at appReview_DaysSinceFirstLaunch and becomes appReview_RemindLaterDays once the
    	// user taps Remind Me Later.
    	long lastReviewWaitDays = settings.getLong("Review_wait_days", OceanhouseMediaConstants.appReview_DaysSinceFirstLaunch);
    	
    	
    	SharedPreferences.Editor editor = settings.edit();
        // Defaults to 0 when never written, which makes diff very large, so only the launch count
        // then holds back the prompt.
        long lastReviewCheck = settings.getLong("Last_review_check", 0); 
        
        long curTime = System.currentTimeMillis();
		long diff = (curTime - lastReviewCheck) / 86400000; // number of milliseconds in a day
		// Example: with a 7-day wait, a check 8 days after the last one, on launch 10 against a
		// required 5, neither test fails and the method returns true.
		if (diff < lastReviewWaitDays || launch_count < OceanhouseMediaConstants.appReview_LaunchCount) {
				return false;
		}
		
		editor.putLong("Last_review_check", System.currentTimeMillis());
        editor.commit();
        return true;
        
    }

    /**
     * Shows a three-button review dialog; each button's choice is written to AppData when it is
     * tapped.
     */
    public void ShowReviewAlert() {
    	
    	/*
    	 * if it's lite version, play nice and don't do anything--no phone home, no app review, not even jumpTap action!
    	 */
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return;
    	}
    	
		AlertDialog alertDialog = new AlertDialog.Builder(OceanhouseMediaConstants.context).create();
		alertDialog.setTitle("Enjoying this App?");
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Rate in App Store!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	
				SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);  
		        SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("App_review", false);
				editor.commit();
		    	    
				// WebAction picks the handler for projectName by its prefix; tracking id 2 goes
				// with it.
				WebAction(OceanhouseMediaConstants.projectName, 2);
		    
		    }
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Don't Ask Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	
				SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);  
		        SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("App_review", false);
				editor.commit();
		    
		    }
	    });
		
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Remind Me Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	
				SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);  
		        SharedPreferences.Editor editor = settings.edit();
				// Only the wait length changes; DoReviewCheck counts it from Last_review_check,
				// which it restamps each time it returns true.
				editor.putLong("Review_wait_days", OceanhouseMediaConstants.appReview_RemindLaterDays);  
				editor.commit();
		    
		    }
	    });
		
		alertDialog.setIcon(0);
		alertDialog.show(); 
		
		/* increase text size on buttons for this dialog */
		
		Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
 		
    } // end function
    
    /**
     * Encodes the UTF-8 bytes of input as two lowercase letters per byte, so the result can go
     * into a query string unescaped; a counter starting at 169 and rising by one per byte is XORed
     * into each byte first, so equal bytes at different positions encode differently.
     */
    static String Obfuscate(String input) {
    	String output = "";
        int i;

        try {
            byte[] instr_bytes = input.getBytes("UTF-8");

            int inp;
            int iv = 169;
            int temp = 0;
            int next1;
            int next2;

            for(i=0;i < instr_bytes.length; i++) {
                // Java bytes are signed, so a value such as -1 is lifted to 255 to keep inp in 0
                // to 255.
                inp = instr_bytes[i] < 0 ? instr_bytes[i] + 256 : instr_bytes[i];
                temp = iv++;                 //iv gets 'mutated' (i.e. changed) each round,
                                             //temp is just iv saved at the start so we can use it.
                inp = inp ^ temp;

                // Example: 'A' is 65 at position 0; 65 XOR 169 is 232 (0xE8), giving 14 + 0x67 =
                // 'u' and 0x75 - 8 = 'm', so "A" becomes "um".
                next1 = (inp >> 4) + 0x67;
                // The high nibble maps to 'g' to 'v' and the low nibble, reversed, to 'f' to 'u'.
                next2 = 0x75 - (inp & 0x0F);
                output = output + String.format("%c%c", next1, next2);

            }

        } catch (UnsupportedEncodingException e) {
        }

        // UTF-8 is always supported, so the catch does not alter output in practice; an empty
        // input gives an empty string.
        return output;
        
    }
    
    static String Md5(String s) {
        
    	return Md5Bytes(s.getBytes());
    	
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or an empty string if MD5 is unavailable.
     */
    static String Md5Bytes(byte[] bytes) {
    	
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(bytes);
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String toHex = Integer.toHexString(0xFF & messageDigest[i]);
                // toHexString drops a leading zero, so byte 0x0A gives "a" and is padded to "0a"
                // to keep two characters per byte.
                if ( toHex.length() == 1 ) {
                    toHex = "0" + toHex;
                }
                hexString.append(toHex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {}
        return "";
    }
    
    
    static String SHA1(String s) {
    	return SHA1Bytes(s.getBytes());
    }
    
    
    /**
     * Same steps as Md5Bytes with SHA-1: the 20 digest bytes become 40 lowercase hex characters,
     * or an empty string if the algorithm is missing.
     */
    static String SHA1Bytes(byte[] bytes) {
    	
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(bytes);
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String toHex = Integer.toHexString(0xFF & messageDigest[i]);
                if ( toHex.length() == 1 ) {
                    toHex = "0" + toHex;
                }
                hexString.append(toHex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {}
        return "";
    }


    
    /**
     * Sends app and device details to the promo server and, unless justReturnWhenDone is set,
     * parses the reply and picks a promo. It returns whether a promo is ready, or, with
     * justReturnWhenDone, whether the request got a reply. Network and parse failures return false
     * and leave any earlier pick in place.
     */
    public boolean DoPromoCheck(String extraQuery, boolean justReturnWhenDone) {
    	
    	/*
    	 * if it's lite version, play nice and don't do anything--no phone home, no app review, not even jumpTap action!
    	 */
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return false;
    	}
    	
    	// With hideNews no request is made and any promo picked earlier is still reported.
    	if (OceanhouseMediaConstants.hideNews) {
    		return okForPromoAlert;
    	}
    	
    	String deviceId = GetDeviceID();
    	
    	String programVersion;
    	
    	try {
			programVersion = OceanhouseMediaConstants.context.getPackageManager().getPackageInfo(OceanhouseMediaConstants.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
    	
    	String language = Locale.getDefault().getLanguage();
    	String manufacturer = android.os.Build.MANUFACTURER;
    	String model = android.os.Build.MODEL;
    	// Missing build fields become a placeholder before the strip below.
    	if (model == null) {
    		model = "XXXX";
    	}
    	String buildVersionRelease  = android.os.Build.VERSION.RELEASE;
    	
    	if (manufacturer == null) {
    		manufacturer = "XXXX";
    	}
    	
    	// Non-alphanumerics are dropped so the values go into the query unescaped; manufacturer
    	// "A-B" and model "C 1" give "AB,C1".
    	model = model.replaceAll("[^a-zA-Z0-9]","");
    	manufacturer = manufacturer.replaceAll("[^a-zA-Z0-9]","");
    	String deviceModel = manufacturer.concat(",").concat(model);
    	
     	// The hex MD5 of a fixed literal, followed by projectName, applicationSKU, versionName and
     	// the device ID, is hashed again.
     	String checksum = Md5(String.format("%s%s%s%s%s", Md5("jujFuyrj"), OceanhouseMediaConstants.projectName, OceanhouseMediaConstants.applicationSKU, programVersion, deviceId));
     	String obfuscatedDeviceId = Obfuscate(deviceId);
     	String obfuscatedChecksum = Obfuscate(checksum);
 
     	byte[] response;
     	String reply;
		try {
			
			StringBuffer buf;
			String querySuffix;
			// extraQuery is appended as-is, so it must start with '&'; tap reports pass "&a=" plus
			// the tracking id, then "&b=0" or "&b=1".
			if (extraQuery == null) {
				querySuffix = "";
			} else {
				querySuffix = extraQuery;
			}
	
			buf = new StringBuffer();
			buf.append(String.format("https://www.promo-server.example/android/alert.php?p=%s&s=%s&h=%s&v=%s&svc=1&l=%s&d=%s&o=%s&c=%s&hs=%d&st=%s%s", OceanhouseMediaConstants.projectName, OceanhouseMediaConstants.applicationSKU, deviceModel, programVersion, language, obfuscatedDeviceId, buildVersionRelease, obfuscatedChecksum, OceanhouseMediaConstants.maxMemory, OceanhouseMediaConstants.store, querySuffix));
			// ReadFromConnection returns null on an I/O error or a slow read; any other exception,
			// such as a malformed URL, is caught below.
			response = ReadFromConnection(new URL(buf.toString()));

			if (response == null) {
				return false;
			}
			
			reply = new String(response, "UTF-8");
			
		} catch (Exception e) {
			return false;
		}
					
		// Tap reports only need the request to reach the server, so the reply is not parsed.
		if (justReturnWhenDone) {
			return true;
		}
		
		if (reply.length() == 0) {
			return false;
		}
		
		// The reply must split into exactly three parts, the first equal to the lowercase hex MD5
		// of the second; split drops trailing empty strings, so an empty third part fails the
		// count.
		String[] fragments = reply.split("\\{\\$\\$\\$\\$\\}");

		if (fragments.length != 3) {
			return false;
		}

		String expectedHash = Md5(fragments[1]);
	        
		if (!fragments[0].equals(expectedHash)) {
			return false;
		} 

		String mainBlock = fragments[1];
		
		SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
		
		// The do/while(false) lets break skip the split when "Used alerts" is empty, leaving
		// oldAlerts as it was.
		do {
			alertData = settings.getString("Used alerts", "");		
			if (alertData.equals("")) {
				break;
			}
						
			oldAlerts = alertData.split("\\|");
		
		} while (false);
		
		currentPromoCount = 0;
		

		// The body holds entries separated by {$$$}; each entry's fields, split on {$$}, are id,
		// tracking id, show limit, title, message and a {$}-joined button list.
		String[] allPromoAlerts = mainBlock.split("\\{\\$\\$\\$\\}");
		for (int i = 0; i < allPromoAlerts.length; i++) {
			 String[] promo = allPromoAlerts[i].split("\\{\\$\\$\\}");
			 
			// Entries whose id starts with "badge" are never picked, and while
			// okForReviewAlertDialog is true every entry is skipped.
			if (promo[0].indexOf("badge") == 0 || OceanhouseMediaConstants.okForReviewAlertDialog) {
				continue;
			}
			
			 // An entry with too few fields or a count, id or tracking id that is not a number is
			 // skipped.
			 try {
			 // The show count is stored per promo id under alert_appendage + id and raised by
			 // WritePromoData; a limit of 3 lets the entry be picked until 3 button-row taps on it
			 // are counted.
			 int m = settings.getInt(OceanhouseMediaConstants.alert_appendage.concat(promo[0]), 0);
			 if (m < Integer.valueOf(promo[2])) {
				 promoAlertTrackingID = Integer.valueOf(promo[1]);
				 currentPromoId = Integer.valueOf(promo[0]);
				 alertButtons = promo[5].split("\\{\\$\\}");
				 okForPromoAlert = true;
				 title = promo[3];
				 message = promo[4];
				 showPromo = true;
				 // Only the first eligible entry is taken; later ones wait until its count reaches
				 // its limit.
				 break;
			 }
			 } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				 continue;
			 }
		}
    	
		return okForPromoAlert;
    	
    }
    
    /**
     * Adds one to the stored show count of currentPromoId, e.g. key alert_appendage + "12" going
     * from 1 to 2, so DoPromoCheck stops picking that entry once the count reaches its limit.
     */
    private void WritePromoData() {
		SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
		int m = settings.getInt(OceanhouseMediaConstants.alert_appendage.concat(String.valueOf(currentPromoId)), 0);
		m++;
		
		SharedPreferences.Editor editor = settings.edit();
        editor.putInt(OceanhouseMediaConstants.alert_appendage.concat(String.valueOf(currentPromoId)), m);
        editor.commit();
	}
    
    /**
     * With showButtonRow true it shows the promo picked by DoPromoCheck from title, message and
     * alertButtons slots 0 to 3; otherwise buttons supplies the title and message in slots 0 and 1
     * and two buttons from slots 2 to 5. A non-null trackingIdString must be numeric, since
     * Integer.valueOf throws NumberFormatException otherwise.
     */
    public void ShowPromoAlert(String[] buttons, boolean showButtonRow, String trackingIdString) {
    	
    	/*
    	 * if it's lite version, play nice and don't do anything--no phone home, no app review, not even jumpTap action!
    	 */
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return;
    	}
    	
    	/* nothing to show. */
    	if (showButtonRow && okForPromoAlert == false) {
    		return;
    	}
    	
    	if (buttons != null) {
    		alertButtons = buttons;
    	}
    	
    	if (trackingIdString != null) {
    		promoAlertTrackingID = Integer.valueOf(trackingIdString);
    	}
    	
    	// Cleared before showing, so a second button-row call returns at the check above until
    	// DoPromoCheck picks again.
    	okForPromoAlert = false;
    	
    	AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(OceanhouseMediaConstants.context).create();

		if (showButtonRow) {
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
		} else {
			alertDialog.setTitle(buttons[0]);
			alertDialog.setMessage(buttons[1]);
		}
		
		if (showButtonRow) {
			
			// The negative button reports b=0 and the positive b=1 through a PromoThread with
			// justReturnWhenDone; an empty action slot skips WebAction but still reports, and the
			// report is dropped if another PromoThread is still running.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, alertButtons[0], new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   if (!alertButtons[1].equals("")) {
					   WebAction(alertButtons[1], promoAlertTrackingID);
				   }
				   PromoThread worker = new PromoThread();
				   worker.extraQuery = "&a=";
				   worker.extraQuery = worker.extraQuery.concat(String.valueOf(promoAlertTrackingID));
				   worker.extraQuery = worker.extraQuery.concat("&b=");
				   worker.extraQuery = worker.extraQuery.concat("0");
				   worker.justReturnWhenDone = true;
				   worker.start();
				   // Only button-row taps raise the show count; the other form leaves it
				   // unchanged.
				   WritePromoData();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, alertButtons[2], new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	   if (!alertButtons[3].equals("")) {
			    		   WebAction(alertButtons[3], promoAlertTrackingID);
			    	   }
			    	   PromoThread worker = new PromoThread();
					   worker.extraQuery = "&a=";
					   worker.extraQuery = worker.extraQuery.concat(String.valueOf(promoAlertTrackingID));
					   worker.extraQuery = worker.extraQuery.concat("&b=");
					   worker.extraQuery = worker.extraQuery.concat("1");
					   worker.justReturnWhenDone = true;
					   worker.start();
					   WritePromoData();
			    	   }
			 });
				
		} else {
			// Here slots 2 and 4 are labels and 3 and 5 their actions, shifted past the title and
			// message in slots 0 and 1.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, alertButtons[2], new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   if (!alertButtons[3].equals("")) {
						   WebAction(alertButtons[3], promoAlertTrackingID);
					   }
					   PromoThread worker = new PromoThread();
					   worker.extraQuery = "&a=";
					   worker.extraQuery = worker.extraQuery.concat(String.valueOf(promoAlertTrackingID));
					   worker.extraQuery = worker.extraQuery.concat("&b=");
					   worker.extraQuery = worker.extraQuery.concat("0");
					   worker.justReturnWhenDone = true;
					   worker.start();
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, alertButtons[4], new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				    	   if (!alertButtons[5].equals("")) {
				    		   WebAction(alertButtons[5], promoAlertTrackingID);
				    	   }
				    	   PromoThread worker = new PromoThread();
						   worker.extraQuery = "&a=";
						   worker.extraQuery = worker.extraQuery.concat(String.valueOf(promoAlertTrackingID));
						   worker.extraQuery = worker.extraQuery.concat("&b=");
						   worker.extraQuery = worker.extraQuery.concat("1");
						   worker.justReturnWhenDone = true;
						   worker.start();
				    	   }
				 });
		}
		
		alertDialog.setIcon(0);
		alertDialog.show(); 
	
		
		/* increase text size on buttons for this dialog */
		
		Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Only the two buttons set above exist in this dialog; both are enlarged after show() so
		// getButton can return them.
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		return;
    } 

    /* returns the device's android_id */
    static String GetDeviceID() {
    	return  Settings.Secure.getString(OceanhouseMediaConstants.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    }
    
    /* shows a progress dialog and looks up the market action for the product on a background thread. */
    static boolean ProcessMarketplace(String s, long trackingID) {
    	
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return false;
    	}
    	
    	try {
    		
    		// The dialog sits in a static field and is handed to the thread, whose Handler
    		// dismisses it; the thread is built here because its Handler binds to the Looper of
    		// the thread that constructs it.
    		marketProgressDialog = ProgressDialog.show(OceanhouseMediaConstants.context, "Promo Studio", "Connecting...");
            MarketThread thread = new MarketThread();
            thread.marketProgressDialog = AppReviewPromo.marketProgressDialog;
            thread.product = s;
            thread.trackingID = trackingID;
            thread.start();
            
   	   } catch(Exception e)    {
   		   // A failure to show the dialog or start the thread returns false; a later fetch failure
   		   // is reported by ShowFailureDialog instead.
   		   return false;
   	   }
   	   
   	   return true;
    	
    }
    
    private static ProgressDialog marketProgressDialog;
    
    /**
     * Fetches the store action for product, checks it and starts the matching activity, then posts
     * one empty message so the handler closes the progress dialog and, when success is still
     * false, shows the failure dialog.
     */
    static class MarketThread extends Thread {
    		
    		boolean success = false;
    		String product;
    		long trackingID;
    		ProgressDialog marketProgressDialog;
    		AppReviewPromo arp;
       
    		/**
    		 * Created with the thread object, so handleMessage runs on the Looper of the thread
    		 * that built it, where dialogs can be touched.
    		 */
    		private Handler handler = new Handler() {

    		@Override
    		public void handleMessage(Message msg) {
    			marketProgressDialog.dismiss();
    			marketProgressDialog = null;
    			arp = null;
    			if (!success) {
    				ShowFailureDialog();
    			} 
    		}

    	};
        
   	    @Override		
	    public void run() {
   	   
    	   byte[] response;
    	   
   	       try    {
   	    	
   	    	  String urlString = String.format("https://www.promo-server.example/android/market2.php?p=%s&as=%d&st=%s&do=%s",product, trackingID, OceanhouseMediaConstants.store, Obfuscate(GetDeviceID()));
      		  response = ReadFromConnection(new URL(urlString));

     		  if (response == null) {
         	   	  handler.sendEmptyMessage(0);
         	   	  return;
               }

              String finalMessage = new String(response, "UTF-8");
              // A valid reply is payload{$$$}hash, where hash is the MD5 hex of a fixed prefix
              // followed by the payload; anything else leaves success false.
              String[] fragments = finalMessage.split("\\{\\$\\$\\$\\}");
              if (fragments.length == 2) {
           	   
            	  String s = fragments[0];
            	  String expectedHash = fragments[1];
            	  String testHash = Md5("bla" + s);
            	
                  if (expectedHash.equals(testHash)) {
                	  
                	  // A payload starting with uri: opens the rest as a view intent; otherwise it
                	  // reads action{$$}key{$}value{$$}key{$}value and each pair becomes a string
                	  // extra.
                	  if (s.indexOf("uri:") == 0) {
                		  String uri = s.substring(4);
                		  Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(uri));  
                		  OceanhouseMediaConstants.context.startActivity(intent); 
                	  } else {
                		  String[] buffer = s.split("\\{\\$\\$\\}");
                		  Intent intent = new Intent(buffer[0]);
                		  for (int i = 1; i < buffer.length; i++) {
                			  String[] buffer2 = buffer[i].split("\\{\\$\\}");
                			  intent.putExtra(buffer2[0], buffer2[1]);
                		  }
                		  OceanhouseMediaConstants.context.startActivity(intent); 
                	  }
                	  // Set only after startActivity returns, so a thrown exception still counts
                	  // as failure.
                	  success = true;  
                  }
              }
            
   	    } catch(Exception e)    {
        	 // The null-reply, exception and normal paths each send one message, so the dialog is
        	 // dismissed once.
        	 handler.sendEmptyMessage(0);
        	 return;
         }
   	    
   	    handler.sendEmptyMessage(0);
       
      }

    };
    
    static void ShowFailureDialog() {
    	
	   AlertDialog alertDialog = new AlertDialog.Builder(OceanhouseMediaConstants.context).create();
	   alertDialog.setTitle("Connection Error");
	   alertDialog.setMessage("Unable to Connect to Market");
	   // The listener does nothing; the dialog closes on the tap itself.
	   alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    	  
	    	  }
       });
	   
	   alertDialog.show();  
	 
    }
    
    @SuppressWarnings("unused")
	public void ShowPromoDialog() {
    	Thread thread;
		thread = new PromoDialogThread();
		thread.start();
    }
    
    class PromoDialogThread extends Thread {
 	   
		   private Handler handler = new Handler() {

    	 @Override
		 public void handleMessage(Message msg) {
    	 
			 // Runs on the constructing thread and shows the button-row promo from the fields
			 // DoPromoCheck filled.
			 ShowPromoAlert(null, true, null);
			 OceanhouseMediaConstants.okForPromoAlertDialog = false;
				
			 }
		 };
     
		 @Override		
		 public void run() {
	   
	  
			// Polls with no time limit and ends only when showPromo or bailPromo becomes true;
			// showPromo is tested first, so a ready promo wins.
			while (true) {
				// allow the main thread to bail.
				if (showPromo) {
					handler.sendEmptyMessage(0);
					break;
				}
				
				if (bailPromo) {
					break;
				}
			    SystemClock.sleep(1000);	
			}
		}
    }
    
    /**
     * Carries the two DoPromoCheck arguments, which callers set before start().
     */
    class PromoThread extends Thread {
 
    	String extraQuery;
    	boolean justReturnWhenDone;
    	
    	@Override		
	    public void run() {
   	    	// if we're already running, bail. The check and the set are one step, so two threads
   	    	// can't both pass.
   	    	synchronized (AppReviewPromo.this) {
   	    		if (promoThreadRunning) {
   	    			return;
   	    		}
   	    		promoThreadRunning = true;
   	    	}
   	    	// PromoDialogThread's handler clears okForPromoAlertDialog after showing the alert.
   	    	OceanhouseMediaConstants.okForPromoAlertDialog = DoPromoCheck(extraQuery, justReturnWhenDone);
			promoThreadRunning = false;
   	    }
    	
    	
    }
    
    /**
     * Pings once with the package name and the encoded device ID until the server confirms; the
     * JumpTap preference then stays true and later launches skip the request.
     */
    class JumpTapThread extends Thread {
    	
    	public void run() {
    		
			// if we're already running, bail.
			if (jumpTapThreadRunning) {
				return;
			}
			
			jumpTapThreadRunning = true;
			
	    	SharedPreferences settings = OceanhouseMediaConstants.context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
			boolean pingNow = settings.getBoolean("JumpTap", false);
			if (pingNow == false) {
				
				String deviceSHA1 = Obfuscate(GetDeviceID());
				byte[] response;
				
				try {
					String s = String.format("http://ads.10ftpole.com/aac/?app=%s&hid_sha1=%s", OceanhouseMediaConstants.packageName, deviceSHA1);
		    		response = ReadFromConnection(new URL(s));
		    		if (response != null) {
			    		String reply = new String(response, "UTF-8");
			    		// Only the characters from index 3 on are compared, so a 6-character reply
			    		// must end in "ok!"; a reply shorter than 3 characters throws and lands in
			    		// the catch.
			    		if (reply.substring(3).equals("ok!")) {
			    			SharedPreferences.Editor editor = settings.edit();
			    			editor.putBoolean("JumpTap", true);
			    			editor.commit();
			    		}
		    		}
				} catch (Exception e) {
					// Any failure leaves the flag false, so the next launch tries again.
					SharedPreferences.Editor editor = settings.edit();
	    			editor.putBoolean("JumpTap", false);
	    			editor.commit();
				}
    		} 
			
			jumpTapThreadRunning = false;
    	}
    
    }
    
    /**
     * Dispatches on the prefix of s: app: hands the rest to ProcessMarketplace, url: opens the
     * rest in a view intent, http: opens s as is, and anything else, including a string starting
     * with https:, goes whole to ProcessMarketplace. Returns false only for the early lite check,
     * a failed app: hand-off or a failed activity start; the last branch returns true whatever
     * ProcessMarketplace does.
     */
    static boolean WebAction(String s, long trackingID) {
    	
    	/*
    	 * if it's lite version, play nice and don't do anything--no phone home, no app review, not even jumpTap action!
    	 */
    	if (OceanhouseMediaConstants.amazonLite == true) {
    		return false;
    	}
    	   
    	if (s.indexOf("app:") == 0) {
    		return ProcessMarketplace(s.substring(4), trackingID); 
		} else if (s.indexOf("url:") == 0) {
			try {
			   String url = s.substring(4);
			   if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				    url = "http://" + url;
			   }
			   Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			   OceanhouseMediaConstants.context.startActivity(myIntent); 
			} catch (Exception e) {
				return false;
			}
		} else if (s.indexOf("http:") == 0) {
			try {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
				OceanhouseMediaConstants.context.startActivity(myIntent); 
			} catch (Exception e) {
				return false;
			}
		} else {
			ProcessMarketplace(s, trackingID); 
		}
    	
    	return true;
    		
   }
   
   /**
    * Reads the whole response body in 1 KB chunks and returns it, or null on an I/O error or when
    * reading runs past httpFetchTimeoutInLine milliseconds.
    */
   static byte[] ReadFromConnection(URL url) {
	   
	   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   	
	   	// spend no more than 10 seconds opening connection
   	    try {
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(10000);
			// The stream is closed however the read ends.
			try (InputStream responseStream = urlConnection.getInputStream()) {
		    byte[] buffer = new byte[1024];

			int read = 0;
			
			// spend no more than the number of milliseconds in httpFetchTimeoutInLine
			long startTime = System.currentTimeMillis();
			long duration = 0;
			
			// The elapsed time is measured after each chunk is written; with a limit of 5000 ms, a
			// chunk landing at 5200 ms ends the loop and the check below returns null, discarding
			// what was read.
			while ((read = responseStream.read(buffer, 0, buffer.length)) > 0 && duration < OceanhouseMediaConstants.httpFetchTimeoutInLine) {
				baos.write(buffer, 0, read);
				duration = System.currentTimeMillis() - startTime;
			}
			
			if (duration > OceanhouseMediaConstants.httpFetchTimeoutInLine) {
				return null;
			}
			}
			
	    } catch (IOException e) {
			return null;
	    }
   
	    // An empty body gives an empty array, not null, which DoPromoCheck treats as an empty
	    // reply unless it only reports a tap.
	    return baos.toByteArray();
   }
   
}
