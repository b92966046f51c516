/*
 * A tool bar that paints a logo at its right edge, scaled to the bar's height, but only when the
 * child components leave enough free width. For trial licenses it also paints an orange label just
 * left of the logo. Layout drives the decision: each validateTree pass calls updatePaintingLogo,
 * which sets the paintLogo flag that paintComponent reads. Clicking the bar gives focus back to
 * the owner's image window. main shows the bar in a small test frame with one button and no owner.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class IconToolBar extends JToolBar 
{	
	/**
	 * LOGO_SPACING is the gap between the logo and the right edge. LOGO_PADDING insets the logo
	 * from top and bottom and is added to the width needed in the fit test.
	 */
	public static final int LOGO_SPACING = 3;
	public static final int LOGO_PADDING = 2;

	ImageIcon logoIcon;
	/**
	 * Set only by updatePaintingLogo, so it stays false and no logo is drawn before the first
	 * layout.
	 */
	boolean paintLogo;
	/**
	 * May be null, as in main; the click listener and the trial label check for that.
	 */
	PhotoMesa photomesa;
	
	Font trialFont = null;
	Color trialFontColor = null;
	String trialMessage = "Free Trial";
	
	public IconToolBar(PhotoMesa photomesa, URL logoURL)
	{
		super();
		this.photomesa = photomesa;
		
		logoIcon = new ImageIcon(logoURL);
		trialFont = new Font("Arial", Font.BOLD, 40);
		trialFontColor = new Color(208, 118, 6);
		
    	addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) 
			{
				if(photomesa != null)	
					photomesa.imageWindow.requestFocus();
			}
    	});
	}
	
	/**
	 * Recomputing after validation means the children's bounds are final when the fit test reads
	 * them.
	 */
	public void validateTree()
	{
		super.validateTree();
		updatePaintingLogo();
	}
	
	public void updatePaintingLogo()
	{
		//compute the ideal size for the logo
		Dimension size = getSize();
		//find the right side of the component-drawn area of the toolbar
		Dimension toolBarSize = new Dimension();
		// Only the width is gathered: it ends as the furthest right edge of any child, rounded to
		// the nearest int. The height stays 0.
		Component[] children = getComponents();
		for(int i = 0; i < children.length; i++)
		{
			toolBarSize.setSize(	
				(int)(Math.max(toolBarSize.getWidth(), 
					children[i].getBounds().getX() + children[i].getBounds().getWidth()) + 0.5), 
				(int)(toolBarSize.getHeight() + 0.5));
		}
		
		// Scale that makes the logo as tall as the bar; a 40-pixel-high logo in an 80-pixel bar
		// gives 2.0.
		double scale = size.getHeight() / logoIcon.getIconHeight();
		
		// With scale 2.0 and a 50-pixel-wide logo, the free width right of the children must
		// exceed (int)(100 + 2) = 102 pixels.
		paintLogo = size.getWidth() - toolBarSize.getWidth() 
			> ((int)(scale * logoIcon.getIconWidth() + LOGO_PADDING));
		
		// Repaint so a changed flag takes effect even when nothing else was invalidated.
		repaint();
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;

		if(paintLogo)
		{
			g2.setRenderingHint(	RenderingHints.KEY_INTERPOLATION,
									RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			g2.setRenderingHint(	RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);

			Dimension size = getSize();
			Image logo = logoIcon.getImage();
			double scale = size.getHeight() / logo.getHeight(this);
			
			// The destination box ends LOGO_SPACING from the right and runs from the top padding
			// to the bottom padding. The whole source image is stretched into it.
			g.drawImage(logo, 
						(int)(size.getWidth() - scale * logo.getWidth(this) + LOGO_PADDING - LOGO_SPACING), 
						LOGO_PADDING, 
						(int)(size.getWidth() - LOGO_PADDING - LOGO_SPACING), 
						(int)(size.getHeight() - LOGO_PADDING), 
						0, 0, logo.getWidth(this), logo.getHeight(this), this);
			
			//branding for trial users
			if(photomesa != null && photomesa.license.isTrial())
			{
				// Drawn only when an owner exists and its license is a trial.
				g.setColor(trialFontColor);
				g.setFont(trialFont);
				FontRenderContext frc = g2.getFontRenderContext();
				Rectangle2D msgRect = trialFont.getStringBounds(trialMessage, frc);
				// The label ends 20 pixels left of the scaled logo width, with its baseline 10
				// pixels above the text's bound height, near the top of the bar.
				g.drawString(trialMessage, 
								(int)(size.getWidth() - scale * logo.getWidth(this) - msgRect.getWidth() - 20),
								(int)(msgRect.getHeight() - 10));
			}
		}
	}
	
    public static void main(String[] args)
    {
    	JFrame frame = new JFrame();
    	URL logoURL = null;

    	try
    	{
    		// Loads the logo from the classpath; on failure the trace is printed and logoURL stays
    		// null.
    		logoURL = Class.forName("IconToolBar").getClassLoader().getResource("HCIL-logo.gif");
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// A null owner skips the click focus hand-off and the trial label.
    	IconToolBar toolBar = new IconToolBar(null, logoURL);
    	JToggleButton button = new JToggleButton("A");
    	toolBar.add(button);
    	button.setPreferredSize(new Dimension(64, 64));
    	JTextPane textPane = new JTextPane();
    	frame.getContentPane().add(textPane);
    	frame.getContentPane().add(toolBar, BorderLayout.NORTH);
    	frame.setSize(300, 300);
    	
    	frame.addWindowListener(new WindowAdapter()
    	{
    		public void windowClosing(WindowEvent e)
    		{
    			System.exit(0);
    		}
    	});
    	
    	frame.show();
    }
}
