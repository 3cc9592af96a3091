/*
 * Moves the applet's card panel between its normal container and an undecorated full-screen frame,
 * switching the display mode on entry. toggleFullScreen flips a flag; on entry it takes the first
 * preferred mode for the requested size (32, then 16, then 8 bits) that the first screen device
 * lists. If none matches, the flag is reset and nothing moves. On exit it leaves full screen,
 * disposes of the frame and puts the card panel back in the center of the applet or its detached
 * frame. Because a failed entry resets the flag, an exit only ever follows a successful entry, so
 * the frame it uses is set.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

public final class FullScreenManager {
	private boolean fullScreenActive = false;
	CoCoApplet applet;
	private Frame fullScreenFrame;
	private GraphicsDevice screenDevice;
	private static DisplayMode[] modes512x384 = new DisplayMode[]{
			new DisplayMode(512, 384, 32, 0),
			new DisplayMode(512, 384, 16, 0),
			new DisplayMode(512, 384, 8, 0)
	};
	private static DisplayMode[] modes640x480 = new DisplayMode[]{
		new DisplayMode(640, 480, 32, 0),
		new DisplayMode(640, 480, 16, 0),
		new DisplayMode(640, 480, 8, 0)
	};
	private static DisplayMode[] modes800x600 = new DisplayMode[]{
		new DisplayMode(800, 600, 32, 0),
		new DisplayMode(800, 600, 16, 0),
		new DisplayMode(800, 600, 8, 0)
	};

	public FullScreenManager(CoCoApplet applet) {
		this.applet = applet;
    	// Only the first screen device is used, both for the capability check and for switching
    	// modes.
    	screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
	}
	
	public final boolean isFullScreenAvailable() {
		// Full screen is offered only when the device supports it and os.name contains windows,
		// compared in lower case.
		if (screenDevice.isFullScreenSupported() && System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
            return true;
		}
		return false;
	}
	
	// size values 0=512x384, 1=640x480, 2=800x600
	public final boolean toggleFullScreen(int size) {
    	// toggle screen mode
    	fullScreenActive = !fullScreenActive;
    	if (fullScreenActive) {
        	// switch to full screen          
    		DisplayMode newMode = null;
    		DisplayMode[] modes;
    		// Sizes 2 and 0 choose their own lists; any other value, 1 included, falls back to
    		// 640x480.
    		if (size == 2) {
    			modes = modes800x600;
    		} else if (size == 0) {
    			modes = modes512x384;
    		} else {
    			modes = modes640x480;
    		}
    		// take the first preferred mode the device supports
    		for (int x = 0; x < modes.length && newMode == null; x++) {
    			// Refresh rate is not compared, so a listed mode of any rate qualifies; the
    			// preferred entry itself, with refresh rate 0, is what setDisplayMode receives.
    			DisplayMode[] all = screenDevice.getDisplayModes();
    			for (int i = 0; i < all.length; i++) {
    				if (all[i].getWidth() == modes[x].getWidth() && all[i].getHeight() == modes[x].getHeight() && all[i].getBitDepth() == modes[x].getBitDepth()) {	    					
    					newMode = modes[x];
    					break;        						
    				}
    			}

    		}
        	// if valid mode found
        	if (newMode != null) {
            	Container container;
            	if (applet.detachedFrame == null) {
            		container = applet;    
            	} else {
            		container = applet.detachedFrame;
            	}
    			// The panel is taken out of its normal container before being added to the
    			// full-screen frame.
    			container.invalidate();
    			container.remove(applet.cardPanel);
    			container.validate();
    			
    			fullScreenFrame = new FocusFrame(this, "Mocha");
    			fullScreenFrame.setUndecorated(true);
    			fullScreenFrame.setLayout(null);
    			fullScreenFrame.add(applet.cardPanel);
            	fullScreenFrame.setBackground(Color.darkGray);   
            	if (size == 2) {
                	applet.cardPanel.setBounds(84, 38, 640, 523);
            	} else if (size == 1) {
            		applet.cardPanel.setBounds(0,0,640,523);
            	} else if (size == 0) {
            		// On 512x384 the offset (-64, -48) equals ((512-640)/2, (384-480)/2), which
            		// centres a 640x480 area and leaves the rest of the panel off screen.
            		applet.cardPanel.setBounds(-64,-48,640,523);
            	}				
    			fullScreenFrame.pack();
                
    			try {
        			// If either call throws, the state still counts as full screen and the steps
        			// below still run.
        			screenDevice.setFullScreenWindow(fullScreenFrame);
        			screenDevice.setDisplayMode(newMode);
    			} catch (Exception e) {

                }
            	// While in full screen, system repaints of the computer are ignored and the undock
            	// checkbox is disabled; exit undoes both.
            	applet.computer.setIgnoreRepaint(true);
            	applet.programPanel.undockCheckBox.setEnabled(false);         
        		applet.computer.refresh();        		
        	} else {
        		fullScreenActive = false;
        	}
    	} else {
    		// exit full screen
        	try {
        		screenDevice.setFullScreenWindow(null);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	applet.computer.setIgnoreRepaint(false);
            applet.programPanel.undockCheckBox.setEnabled(true);        	
			fullScreenFrame.invalidate();
			fullScreenFrame.remove(applet.cardPanel);
			fullScreenFrame.validate();
			fullScreenFrame.dispose();
			
        	Container container;
        	if (applet.detachedFrame == null) {
        		container = applet.getContentPane();
        	} else {
        		container = applet.detachedFrame.getContentPane();
        	}
    		container.invalidate();
    		// The panel is hidden while it is re-added and shown again before the container is
    		// validated.
    		applet.cardPanel.setVisible(false);  
			container.add(applet.cardPanel, BorderLayout.CENTER);        			
			applet.cardPanel.setVisible(true);
			container.validate();			
        	
			applet.computer.requestFocus();			
    	}
    	// f12Held is cleared on every call: on entry, on exit and when no mode matched.
    	applet.computer.f12Held = false;
    	// Returns whether full screen is now active, which is false after a failed entry.
    	return fullScreenActive;
	}
}
