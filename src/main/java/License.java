/*
 * Keeps the trial or registered state of the product in a per-user text file and checks it at
 * startup. checkLicense drives the flow: on first run, install writes a fresh file and pings an
 * install-tracking URL in the background. Later runs read the file, work out the days left from
 * the saved installation date, and show a dialog that accepts a keycode. A keycode that passes
 * checkKeycode makes the license registered, starts a FetchThread to look up the owner's name, and
 * rewrites the file. Each file line is a "Field: value" pair passed through Coder's character
 * shift.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

public class License 
{
	/**
	 * Written to the file, but the License line is skipped when read.
	 */
	static final String LICENSE_VERSION = "1.0";
	static final String PRODUCT = "PhotoMesa";
	/**
	 * Any accepted keycode must begin with these two characters; the value is also sent as the
	 * product parameter when tracking installs.
	 */
	static final String PRODUCT_CODE = "20";
	static final int TRIAL_DAYS = 14;
	static final String VERSION = "2.01";
	static final boolean IS_TRIAL = true;
	static final String FILE_NAME = "photomesa-license.txt";
	
	static final String REGISTERED_NAME_URL = "http://www.vendor.example/db/getname.php";
	
	static final boolean LICENSE_ON_INSTALL = false;

	static String TRACK_INSTALL_URL = "http://www.vendor.example/db/trackinstall.php?product=" + PRODUCT_CODE;
	
	/**
	 * Appends the URL-encoded operating system name as the platform parameter.
	 */
	static String getTrackInstallURL() {
		return TRACK_INSTALL_URL + "&platform=" + URLEncoder.encode(System.getProperty("os.name"));
	}

	private String installDir = null;
	private String product = null;
	private String productVersion = null;
	// when the product was first installed - saved in the license file
	private Date installationDate = null;
	/**
	 * Starts true and becomes false only through an accepted keycode or a "Trial: false" line in
	 * the file.
	 */
	private boolean isTrial = true;
	/**
	 * FetchThread reads this as its lookup key and writes registeredName back, each on its own
	 * thread.
	 */
	String registrationCode = "";
	String registeredName = "";
	
	/**
	 * Constructor for the License object
	 */
	public License() 
	{
		installDir = System.getProperty("user.home") + File.separator + PRODUCT;
	}// License()

	/**
	 * Reading first loads any existing state. The file is written only when it does not yet exist,
	 * so a stored installation date is kept. The tracking ping runs on every call.
	 */
	public void install() {
		readLicense();
		if (!isInstalled()) {
			writeLicense();
		}

		// Register the installation of the software in the background
		registerInstallation();
	}// install()

	private void registerInstallation() {
		Thread thread = new RegistrationThread();
		thread.start();
	}// registerInstallation()

	private class RegistrationThread extends Thread {
		public RegistrationThread() {
		}// RegistrationThread()

		public void run() {
			try 
			{
				// Opening and closing the stream is enough to send the request; the reply is
				// ignored.
				new URL(getTrackInstallURL()).openStream().close();
			} 
			catch (Exception e) 
			{
				System.out.println("Unable to register installation");
			}
		}// run()
	}// RegistrationThread
	
	/**
	 * Returns whether the license is valid. Pops up a dialog if the trial has expired, or how many days are left
	 * if it has not
	 */
	public boolean checkLicense() 
	{
		// A registered license shows no dialog. Without a file, install writes a trial license
		// dated now, reading it sets installationDate, and the recursive call then takes the
		// installed branch.
		if (isInstalled()) 
		{
			if (isTrial()) 
			{
				if(isDateExpired())
				{
					trialDialog(true,null,true);
				}
				else
				{
					trialDialog(false,null,true);
				}
			}
		} 
		else 
		{
			install();
			readLicense();
			checkLicense();
		}
		
		return isValid();
	}// checkLicense()
	
	/**
	 * keycode is the last rejected entry and is echoed in the message. Cancel exits when exit is
	 * true, an empty entry continues an unexpired trial, and a bad entry re-prompts. Returns true
	 * once registered.
	 */
	public boolean trialDialog(boolean expired, String keycode, boolean exit)
	{
		String msg = "Thank you for using " + PRODUCT + ".\n";
		if(expired)
		{
			if(keycode != null)	
				msg = "The keycode '" + keycode + "' is invalid, please try again.\n";
			msg += "Your trial license has expired.\n";
			msg += "Please enter your keycode, or\n";
		}
		else
		{
			if(keycode == null)
				msg = "You have ";
			else
				msg = "The keycode '" + keycode + "' is invalid, please try again.\n" +
						"You have ";

			// From checkLicense this branch sees at least 1 day left, since 0 days means expired;
			// a value of 0 or 1 would show "1 day".
			if(trialDaysLeft() > 1)
				msg += trialDaysLeft() + " days";
			else 
				msg += "1 day";
			msg += " left in your free trial period.\n";
			msg += "\n";
			msg += "Press Ok to continue your trial,\n"; 
			msg += "enter your keycode, or\n";
		}
		msg += "to purchase, visit www.purchase.example";
		
		String keycodeInput = JOptionPane.showInputDialog(null, msg,
				"PhotoMesa License Information",
				JOptionPane.QUESTION_MESSAGE);
		
		// Null means the dialog was cancelled or closed.
		if(keycodeInput == null)
		{
			//exit selected
			if (exit) 
			{
				System.exit(0);
			}
		}
		else if(keycodeInput.equals(""))
		{
			//continue demo selected
			if(expired)
			{
				// An expired trial cannot continue, so the dialog repeats until a keycode is
				// accepted or the dialog is cancelled.
				trialDialog(true, null, exit);
			}
		}
		else 
		{
			//a value was entered, validate the keycode
			// the user appears to have purchased the software.
			if(checkKeycode(keycodeInput))
			{
				registrationCode = keycodeInput;
				isTrial = false;
				// The name lookup runs in the background, so this write may save an empty name.
				// FetchThread writes the file again when its reply arrives, and writeLicense is
				// synchronized so the two writes do not interleave.
				fetchRegisteredName();
				writeLicense();
				msg = "Thank you.\n";
				msg += "You have successfully registered " + PRODUCT + ".\n";
				
				JOptionPane.showMessageDialog(null, msg,
						"PhotoMesa License Information",
						JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				trialDialog(expired, keycodeInput, exit);
			}
		}
		
		return !isTrial;
	}
	
	public String getRegisteredName()
	{
		return registeredName;
	}
	
	public String getInstallDir() 
	{
		return installDir;
	}// getInstallDir

	public boolean isTrial() 
	{
		return isTrial;
	}// isTrial()

	public String getProductVersion() 
	{
		return productVersion;
	}// getProductVersion()

	/**
	 * Returns whether they have a valid license
	 * 
	 * @return The valid value
	 */
	public boolean isValid() 
	{
		// A registered license is valid whenever the file exists; a trial license is valid while
		// days remain.
		if (isInstalled()) 
		{
			if (isDateExpired()) 
			{
				return false;
			} 
			else 
			{
				return true;
			}
		}
		return false;
	}// isValid()

	/**
	 * Returns whether the the software has been installed before
	 * 
	 * @return The installed value
	 */
	public boolean isInstalled() 
	{
		// Installed means only that the file exists, whatever it contains.
		File licenseFile = new File(installDir + File.separator + FILE_NAME);
		return licenseFile.exists();
	}// isInstalled

	/**
	 * Returns whether the trial period has expired
	 * 
	 * @return The dateExpired value WARNING - don't call this unless you know
	 *         the date has been set.
	 */
	public boolean isDateExpired() 
	{
		if (isTrial) 
		{
			return trialDaysLeft() == 0;
		} 
		else 
		{
			return false;
		}
	}// isDateExpired()

	/**
	 * Return how many more days this trial has
	 * 
	 * @return int How many days are left in the trial
	 */
	public int trialDaysLeft() 
	{
		if (isTrial) 
		{
			long instDate = installationDate.getTime();
			long curDate = new Date().getTime();
			// Whole days elapsed, truncated: 3.5 days after install gives 3, leaving 11 of 14. At
			// 14 days elapsed the result is also 0, and beyond that it is clamped to 0.
			// installationDate must have been read from the file first.
			int elapsed = (int) ((curDate - instDate) / (long) (24 * 60 * 60 * 1000));
			if (elapsed > TRIAL_DAYS) 
			{
				elapsed = 0;
			} 
			else 
			{
				elapsed = TRIAL_DAYS - elapsed;
			}
			return elapsed;
		} 
		else 
		{
			// Registered licenses report -1 days.
			return -1;
		}
	}// trialDaysLeft()

	/**
	 * The first ten characters must each parse as a digit. Fewer than ten throw an index error
	 * that is caught as false, and characters past the tenth are ignored. The prefix test runs
	 * only after both check digits match.
	 */
	public boolean checkKeycode(String keycode)
	{
		char[] digits = keycode.toCharArray();
		
		try
		{
			int d1 = Integer.parseInt(Character.toString(digits[0]));
			int d2 = Integer.parseInt(Character.toString(digits[1]));
			int d3 = Integer.parseInt(Character.toString(digits[2]));
			int d4 = Integer.parseInt(Character.toString(digits[3]));
			int d5 = Integer.parseInt(Character.toString(digits[4]));
			int d6 = Integer.parseInt(Character.toString(digits[5]));
			int d7 = Integer.parseInt(Character.toString(digits[6]));
			int d8 = Integer.parseInt(Character.toString(digits[7]));
			int d9 = Integer.parseInt(Character.toString(digits[8]));
			int d10 = Integer.parseInt(Character.toString(digits[9]));
			
			// For "2064146991": sum1 = 2+0+6+1+4+6+9+1 = 29 % 10 = 9, matching d9. sum2 = 2*19*8 =
			// 304 % 10 = 4, matching d4.
			int sum1 = (d1 + d2 + d3 + d6 + d8 + d5 + d7 + d10) % 10;
			// * and % group left to right, so the product of all three sums is taken mod 10.
			int sum2 = (d1+d2) * (d3+d6+d8) * (d5+d7+d10) % 10;
			
			if(d9 != sum1)
				return false;
			if(d4 != sum2)
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
		
		String pc = keycode.substring(0,2);
		if(!PRODUCT_CODE.equals(pc))
		{
			return false;
		}
		
		return true;
	}// checkKeycode()
	
	/**
	 * Returns at once; the name arrives later through FetchThread.
	 */
	private void fetchRegisteredName() {
		Thread thread = new FetchThread(this);
		thread.start();		
	}

	/**
	 * Writes the current state of the license to a file.
	 */
	public synchronized void writeLicense() 
	{
		try 
		{
			// Creates the per-user folder on first write.
			new File(installDir).mkdirs();
			FileWriter out = new FileWriter(installDir + File.separator
					+ FILE_NAME);
			Coder codec = new Coder();

			out.write(codec.encrypt("License: " + LICENSE_VERSION) + "\n");
			out.write(codec.encrypt("PhotoMesa: " + VERSION) + "\n");
			out.write(codec.encrypt("Trial: " + isTrial) + "\n");
			
			// Short US date-time format; readLicense parses with the same format.
			DateFormat df = SimpleDateFormat.getDateTimeInstance(
					SimpleDateFormat.SHORT, 
					SimpleDateFormat.SHORT,
					Locale.US);
			// Stamps the time of this write, not the stored installationDate.
			out.write(codec.encrypt("InstallationDate: " + df.format(new Date()) + "") + "\n");
			
			out.write(codec.encrypt("RegistrationCode: " + registrationCode) + "\n");
			out.write(codec.encrypt("RegisteredName: " + registeredName) + "\n");

			out.close();
		} 
		catch (IOException e) 
		{
			System.out.println("Can't write license");
		}
	}// writeLicense()

	/**
	 * Reads the current state of the license from a file.
	 */
	public void readLicense() 
	{
		try 
		{
			Coder codec = new Coder();
			FileReader in = new FileReader(installDir + File.separator
					+ FILE_NAME);

			BufferedReader bin = new BufferedReader(in);
			String thisLine = null;
			
			while ((thisLine = bin.readLine()) != null) 
			{
				String s2 = codec.decrypt(thisLine);
				// The field name is the text up to the first space. A line with no space makes
				// substring throw StringIndexOutOfBoundsException, which the IOException handler
				// below does not catch.
				int space = s2.indexOf(' ');
				String field = s2.substring(0, space);
				String value = null;
				
				if (field.equals("License:")) 
				{
					// nothing
				} 
				else if (field.equals(PRODUCT + ":"))
				{
					value = s2.substring(space + 1);
					product = PRODUCT;
					productVersion = value;
				} 
				else if (field.equals("Trial:")) 
				{
					if (s2.substring(space + 1).equals("true")) 
					{
						isTrial = true;
					} 
					else 
					{
						isTrial = false;
					}
				} 	
				else if (field.equals("InstallationDate:")) 
				{
					value = s2.substring(space + 1);
					
					DateFormat df = SimpleDateFormat.getDateTimeInstance(
							SimpleDateFormat.SHORT, 
							SimpleDateFormat.SHORT, 
							Locale.US);
					// This parse returns null when the text does not match, leaving
					// installationDate null.
					installationDate = df.parse(value.trim(), new ParsePosition(0));
				} 
				else if (field.equals("RegistrationCode:")) 
				{
					value = s2.substring(space + 1);
					registrationCode = value;
				} 
				else if (field.equals("RegisteredName:")) 
				{
					value = s2.substring(space + 1);
					registeredName = value;
				}
			}
			// A registered license with no saved name starts a lookup and rewrites the file.
			if(!isTrial && registeredName.equals(""))
			{
				fetchRegisteredName();
				writeLicense();
			}
		}
		catch (IOException e) 
		{
		}
	}// readLicense()

	/**
	 * Test driver: it overwrites the real license file in the user's folder with a fresh trial and
	 * reads it back.
	 */
	public static void main(String[] args) 
	{
		License serviceLicense = new License();
		serviceLicense.writeLicense();
		serviceLicense.readLicense();
		System.out.println("License is trial: " + serviceLicense.isTrial());
		System.out.println("Days left: " + serviceLicense.trialDaysLeft());
		System.out.println("License expired: "
				+ serviceLicense.isDateExpired());

		boolean codeValid = serviceLicense.checkKeycode("2064146991");
		System.out.println("codeValid: " + codeValid);
	}// main()

	/**
	 * Simple character-shifting obfuscation for the license file.
	 */
	class Coder 
	{
		/**
		 * Shifts each character within the printable range from space to tilde (95 codes): even
		 * positions by 0, odd positions by 0x17, wrapping mod 95 and adding 32. Even a zero shift
		 * remaps: 'L' (76) becomes 32+76 = 108, 'l'. 'i' (105) at an odd index becomes
		 * (105+23)%95+32 = 65, 'A'.
		 */
		public String encrypt(String text) 
		{
			int lowerBound = (int) ' ';
			int upperBound = (int) '~';
			final int keysize = upperBound - lowerBound + 1;
			final int key1 = 0;
			final int key2 = 0x17;
			char[] array = text.toCharArray();
			for (int i = 0; i < array.length; i++) 
			{
				if (i % 2 == 0) 
				{
					array[i] = (char) (lowerBound + (array[i] + key1) % keysize);
				} 
				else 
				{
					array[i] = (char) (lowerBound + (array[i] + key2) % keysize);
				}
			}// for
			return new String(array);
		}// encrypt()

		/**
		 * Subtracts 32 and the key, then wraps results below 32 back to the top of the range. 'A'
		 * (65) at an odd index gives 65-32-23 = 10, then 126-(32-10)+1 = 105, 'i'. 'l' (108) at an
		 * even index gives 76, 'L'.
		 */
		public String decrypt(String text) 
		{
			int lowerBound = (int) ' ';
			int upperBound = (int) '~';
			int newValue;
			final int key1 = 0;
			final int key2 = 0x17;
			char[] array = text.toCharArray();
			for (int i = 0; i < array.length; i++) {
				if (i % 2 == 0) {
					newValue = array[i] - lowerBound - key1;
					if(newValue<lowerBound)
						newValue=upperBound-(lowerBound-newValue)+1;
				} else {
					newValue = array[i] - lowerBound - key2;
					if(newValue<lowerBound)
						newValue=upperBound-(lowerBound-newValue)+1;
				}
				array[i] = (char) newValue;
			}// for
			return new String(array);
		}// decrypt()
	}// Coder
}// License
