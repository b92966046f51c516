import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The program's start: checks the licence, then opens the main window with
 * the icon toolbar above the image window.
 */
public class PhotoMesa 
{
	License license = new License();
	JPanel imageWindow = new JPanel();

	public static void main(String[] args) 
	{
		PhotoMesa photomesa = new PhotoMesa();
		photomesa.license.readLicense();
		if (!photomesa.license.checkLicense()) 
		{
			System.exit(0);
		}

		JFrame frame = new JFrame(License.PRODUCT);
		IconToolBar toolBar = new IconToolBar(photomesa, 
				PhotoMesa.class.getClassLoader().getResource("HCIL-logo.gif"));
		// the height that a 64x64 toolbar button gives it
		toolBar.setPreferredSize(new Dimension(0, 64));
		photomesa.imageWindow.setFocusable(true);
		frame.getContentPane().add(photomesa.imageWindow);
		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		frame.setSize(800, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}// main()
}// PhotoMesa
