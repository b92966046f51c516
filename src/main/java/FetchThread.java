/*
 * Looks up the registered name for a license's registration code on a web service in the
 * background, then saves it. The whole reply is read as text and stored unless it equals the
 * bad-keycode message, and the license file is rewritten either way. Any failure only prints a
 * message.
 */
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class FetchThread extends Thread {
	private final License license;
	
	FetchThread(License license) {
		this.license = license;
	}
	
	public void run() {
		int c;
		try 
		{
			URL nameUrl = new URL(	License.REGISTERED_NAME_URL + 
									"?keycode=" + URLEncoder.encode(license.registrationCode));
			
			URLConnection connection = nameUrl.openConnection();
			connection.connect();
			
			InputStream inputStream = connection.getInputStream();
			
			StringBuffer buffer = new StringBuffer();
			boolean done = false;
			
			do 
			{
				c = inputStream.read();
				if (c == -1)
				{
					done = true;
				}
				else 
				{
					buffer.append((char)c);
				}
			} while (!done);
			
			// The reply is compared whole, so extra whitespace around the bad-keycode text would
			// be stored as a name.
			if (!buffer.toString().equals("Bad keycode"))
			{
				license.registeredName = buffer.toString();
			}
			license.writeLicense();
		} 
		catch (Exception e) 
		{
			System.out.println("Unable to get registered name");
		}
	}// run()
}
