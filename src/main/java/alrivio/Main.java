/*
 * Shows a modal, ownerless dialog centered on the screen.
 */
package alrivio;

import java.awt.Dimension;
import java.awt.Toolkit;

public class Main 
{
    public static void main(String[] args) 
    {
        NewJDialog dlg = new NewJDialog(null, true);
        
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	// Each offset is half the screen minus half the dialog, so a 1080-high screen and a
    	// 400-high dialog give y = 340.
    	int y = screenSize.height / 2 - dlg.getHeight() / 2;
    	int x = screenSize.width / 2 - dlg.getWidth() / 2;
    	
    	dlg.setLocation(x, y);
    	dlg.setVisible(true); 
    }
}
