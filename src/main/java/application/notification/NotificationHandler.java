/*
 * Shows at most one ControlsFX toast at a time, from a lazily created singleton. Both show methods
 * build the same dark, bottom-right notification on the screen found by appScreen, attach a click
 * action and pick the display style from ShowType. They then set isNotificationShowing and
 * schedule a NotificationTimerTask that clears the flag once the duration passes. While the flag
 * is set, further requests are dropped rather than queued. A click on the toast runs its action,
 * which clears the flag and cancels and replaces the timer through the public methods below.
 */
package application.notification;

import application.Globals;

import java.util.Timer;
import java.util.TimerTask;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

import src.com.quarch.utils.Utilities;
import src.com.quarch.utils.stats.CacheStats;

public class NotificationHandler {
    
    public enum NotificationType {
    	
    	Log,
    	
    	UNCAUGHT_EXCEPTION,
    	
    }
    
    public enum ShowType {
		
    	SHOW,
    	
    	SHOW_WARNING,
    	
    	SHOW_INFORMATION,
    	
    	SHOW_ERROR,
    	
    	SHOW_CONFIRM,
    	
    }

    /**
     * Declared volatile so the unlocked first null check in getInstance sees a fully built
     * instance.
     */
    private static volatile NotificationHandler instance = null;
    
    private boolean isNotificationShowing = false;
    
    private Timer   notificationTimer     = new Timer();

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static NotificationHandler getInstance() {
        
    	if (instance == null) {
            
    		synchronized (CacheStats.class) {
                
    			// Check again in case another thread created the instance meanwhile
                if (instance == null) {
                    
                	instance = new NotificationHandler();
                }
                
            }

        }

        return instance;
    }

    
    private NotificationHandler() {
    }
    
    
    /**
     * A request made while another notification is showing returns without effect, so a burst of
     * log events yields one toast. A click on the toast opens the log viewer through
     * LogNotificationAction.
     */
    public void showLogNotification(String title, String text, Duration duration, ShowType showType) {
    	
    	if (isNotificationShowing) return;
    	
    	Screen appScreen = appScreen();
    	
        Notifications notifications = Notifications.create()
                .title(title)
                .text(text)
                .position(Pos.BOTTOM_RIGHT)
                .hideAfter(duration)
                .darkStyle()
                .hideCloseButton()
                .owner(appScreen);
        
        NotificationAction action = new LogNotificationAction(this, notifications);
        
        notifications.onAction(action);
        
        // Any value other than the four named types, null included, falls through to plain show().
        if (showType == ShowType.SHOW_WARNING)           {
        	
        	notifications.showWarning();
        	
        } else if (showType == ShowType.SHOW_INFORMATION) {
        	
        	notifications.showInformation();
        	        	
        } else if (showType == ShowType.SHOW_ERROR)       {
        	
        	notifications.showError();
        	
        } else if (showType == ShowType.SHOW_CONFIRM)     {
        	
        	notifications.showConfirm();
        	
        } else {  // ShowType.SHOW
        	
        	notifications.show();
        	
        }

        isNotificationShowing = true;
        
        // The reset task fires after the same duration as hideAfter; for example, a 5 second
        // duration clears the flag 5000 ms later. The cast drops any fractional milliseconds.
        notificationTimer.schedule(new NotificationTimerTask(), (long) duration.toMillis());
        
    }
    
    
    /**
     * Follows the same flow as showLogNotification, but the click action carries the failing
     * thread and throwable so it can open the exception report dialog.
     */
    public void showUncaughtExceptionNotification(String title, String text, Duration duration, ShowType showType, Thread thread, Throwable exception) {
    	
    	if (isNotificationShowing) return;
    	
    	Screen appScreen = appScreen();
    	
        Notifications notifications = Notifications.create()
                .title(title)
                .text(text)
                .position(Pos.BOTTOM_RIGHT)
                .hideAfter(duration)
                .darkStyle()
                .hideCloseButton()
                .owner(appScreen);
        
        NotificationAction action = new UncaughtExceptionNotificaionAction(this, notifications, thread, exception);
        
        notifications.onAction(action);
        
        if (showType == ShowType.SHOW_WARNING)           {
        	
        	notifications.showWarning();
        	
        } else if (showType == ShowType.SHOW_INFORMATION) {
        	
        	notifications.showInformation();
        	        	
        } else if (showType == ShowType.SHOW_ERROR)       {
        	
        	notifications.showError();
        	
        } else if (showType == ShowType.SHOW_CONFIRM)     {
        	
        	notifications.showConfirm();
        	
        } else {  // ShowType.SHOW
        	
        	notifications.show();
        	
        }

        isNotificationShowing = true;
        
        notificationTimer.schedule(new NotificationTimerTask(), (long) duration.toMillis());
        
    }
    
    
    public boolean isNotificationShowing() {
    	
    	return isNotificationShowing;
    }
    
    
    /**
     * Click actions call this with false so a new notification can appear before the timer would
     * have fired.
     */
    public void setIsNotificationShowing(boolean isNotificationShowing) {
    	
    	this.isNotificationShowing = isNotificationShowing;
    }
    
    
    public void cancelNotificationTimer() {
    	
    	notificationTimer.cancel();
    	
    	// A cancelled timer cannot schedule again, so replace it for later notifications
    	notificationTimer = new Timer();
    }
    
    
    // Finds the screen holding the right edge of the application window
    private Screen appScreen() {

        Screen         screen    = Screen.getPrimary();
        Stage          appStage  = Globals.primaryStage;
        ObservableList<Screen> screens = Screen.getScreens();

        int appX = (int) appStage.getX();
        int appW = (int) appStage.getWidth();
        
        // Screen widths are summed as if the screens were laid side by side from x = 0. The sum
        // bounds the clamps below, and the largest width stands in for the window width when the
        // window is maximised.
        int largestScreenW = 0;
        int screensW = 0;
        
        for (int i = 0; i < screens.size(); i++) {
        	
            Screen         iScreen       = screens.get(i);
            Rectangle2D iScreenBounds = iScreen.getBounds();
            
            int wScreen     = (int) iScreenBounds.getWidth();
            
            screensW += wScreen;
            
            if (wScreen > largestScreenW) {
            	
            	largestScreenW = wScreen;
            }
            
        }
        
        // A window dragged past the left edge counts as starting at 0, and one starting past the
        // summed width counts as starting at that width.
        appX = Utilities.clamp(appX, 0, screensW);
        
        boolean isMaximised = appStage.isMaximized();
        
        // When the window is maximised, the widest screen's width is used as the window width.
        if (isMaximised) {
        	
        	appW = largestScreenW;
        }
        
        // Example: two 1920-wide screens side by side give screensW 3840. A window at x 1500 with
        // width 800 has its right edge at 2300, which lies in the second screen's 1920 to 3840
        // range, so that screen is returned.
        int appBottomRightX = appX + appW;
        
        appBottomRightX = Utilities.clamp(appBottomRightX, 0, screensW);
        
        for (int i = 0; i < screens.size(); i++) {
        	
            Screen         iScreen       = screens.get(i);
            Rectangle2D iScreenBounds = iScreen.getBounds();
            
            int iScreennMinX = (int) iScreenBounds.getMinX();
            int iScreennMaxX = (int) iScreenBounds.getMaxX();
            
            // Bounds are inclusive at both ends, so an edge exactly on a shared border (x = 1920
            // in the example above) matches the earlier screen in the list.
            if (appBottomRightX >= iScreennMinX && appBottomRightX <= iScreennMaxX) {
            	
            	return iScreen;
            }
            
        }
        
        // If no screen contains the edge, the primary screen is used.
        return screen;
    }
    
    
    /**
     * Runs on the timer's own thread, not the JavaFX thread, and only clears the showing flag; the
     * toast itself hides through hideAfter.
     */
    class NotificationTimerTask extends TimerTask {
    	
    	public NotificationTimerTask() {
    	}
    	
    	
    	@Override
    	public void run() {
    		
    		isNotificationShowing = false;
    		
    	}
    	
    }
    
	
}
