/*
 * Checks that the toolbar paints a white logo at its right end only when it is wide enough, and
 * shows the trial colour only while the licence is a trial. Each test gets its own temporary home
 * directory. toolBar builds and lays out a toolbar at a chosen width, paint renders it into an
 * off-screen RGB image, and showsLogo and shows test that image's pixels.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Date;

import javax.swing.JToggleButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IconToolBarTest 
{
	static final int TRIAL_COLOR = 0xD07606;
	static final int WHITE = 0xFFFFFF;

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void setUp() 
	{
		// Runs before each test, so anything the licence code keeps under the home directory lands
		// in this test's own folder.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	/**
	 * The toolbar as the program makes it, with a 64x64 button as in IconToolBar.main.
	 */
	static IconToolBar toolBar(PhotoMesa photomesa, int width) 
	{
		IconToolBar toolBar = new IconToolBar(photomesa, PhotoMesa.class.getClassLoader().getResource("HCIL-logo.gif"));
		JToggleButton button = new JToggleButton("A");
		button.setPreferredSize(new Dimension(64, 64));
		toolBar.add(button);
		// The width decides whether there is room for the logo (600 here against 200 in
		// noLogoWithoutRoom); a height of 68 fits the 64-pixel button.
		toolBar.setSize(width, 68);
		// validateTree lays out the children without the toolbar being shown on screen, and it
		// must be called while holding the tree lock.
		synchronized (toolBar.getTreeLock()) 
		{
			toolBar.validateTree();
		}
		return toolBar;
	}

	static BufferedImage paint(IconToolBar toolBar) 
	{
		BufferedImage image = new BufferedImage(toolBar.getWidth(), toolBar.getHeight(), BufferedImage.TYPE_INT_RGB);
		toolBar.paint(image.getGraphics());
		return image;
	}

	/**
	 * Whether the blank logo shows at the toolbar's right end.
	 */
	static boolean showsLogo(BufferedImage image) 
	{
		// Masks off the alpha byte and samples a pixel 20 in from the right edge at mid-height; on
		// a 600x68 image that is x=580, y=34.
		return (image.getRGB(image.getWidth() - 20, image.getHeight() / 2) & 0xFFFFFF) == WHITE;
	}

	static boolean shows(BufferedImage image, int rgb) 
	{
		// Scans the whole image and returns at the first pixel whose RGB matches.
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					return true;
		return false;
	}

	@Test
	public void logoWithBrandingForTrialOnly() throws Exception 
	{
		PhotoMesa photomesa = new PhotoMesa();
		// No licence file has been written yet, so the toolbar is expected to paint the trial
		// branding.
		photomesa.license.readLicense();
		IconToolBar toolBar = toolBar(photomesa, 600);
		BufferedImage trial = paint(toolBar);
		assertTrue(showsLogo(trial));
		assertTrue(shows(trial, TRIAL_COLOR));

		// Writes a registered licence (trial false) and re-reads it; the same toolbar is repainted
		// without rebuilding, so the branding must follow the licence state at paint time.
		LicenseTest.writeLicenseFile(photomesa.license, false, new Date(), LicenseTest.SAMPLE_KEYCODE, "A. User");
		photomesa.license.readLicense();
		BufferedImage registered = paint(toolBar);
		assertTrue(showsLogo(registered));
		assertFalse(shows(registered, TRIAL_COLOR));
	}

	@Test
	public void noLogoWithoutRoom() 
	{
		IconToolBar toolBar = toolBar(new PhotoMesa(), 200);
		assertFalse(toolBar.paintLogo);
		assertFalse(showsLogo(paint(toolBar)));
	}
}
