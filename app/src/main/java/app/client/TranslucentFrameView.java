package app.client;

import com.sun.awt.AWTUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class TranslucentFrameView extends BusyIndicator {

	//==========================================================================
	//                Fields
	//==========================================================================
	
	private JFrame frame = null;

	//==========================================================================
	//                Public Methods
	//==========================================================================
	
	public TranslucentFrameView(JApplet applet) {
	}
	    
	//==========================================================================
	//                Internal Methods
	//==========================================================================
	
	@Override
	protected Component createPanel() {
		
	    // Create the overlay
	    frame = new JFrame();
	    frame.setBackground(Color.WHITE);
	    frame.setSize(20,20);
	    
	    // Remove title bar etc...
	    frame.setUndecorated(true);
	    
	    // Setting the transparency can fail where AWTUtilities is unavailable
	    try {

	        // Make it translucent and convenient to move it around
	    	AWTUtilities.setWindowOpacity(frame, 0.4f);

	    } catch (Throwable e) {
	    	// Translucency not supported; keep the frame opaque
	    }

	    frame.getContentPane().setLayout(new BorderLayout());
	    frame.getContentPane().add(super.createPanel(), BorderLayout.CENTER);

	    return frame;
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (frame == null) {
			return;
		}
		
		frame.setVisible(false);
		frame = null;
		
	}
	
	@Override
	public void setBusy(boolean busy) {
		
		super.setBusy(busy);
		
		if (frame != null) {
		    frame.setVisible(busy);
		}
	}
	
	@Override
	public void showAt(int x, int y) {
		
		super.showAt(x, y);
		
		if (frame != null) {
		    frame.setLocation(x-10, y-10);
		}
	}
}
