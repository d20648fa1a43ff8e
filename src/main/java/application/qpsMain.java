/*
 * Program entry point that checks the running Java major version before starting the JavaFX
 * application. On a mismatch it prints a message when no display is available, or shows an error
 * dialog otherwise, and exits with status 1. Only when the check passes does it hand the
 * command-line arguments to Application.launch with qpsMainLaunch as the application class, so no
 * JavaFX code runs on an unsupported runtime.
 */
package application;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javafx.application.Application;

import javax.swing.JOptionPane;

import src.com.quarch.utils.Utilities;

public class qpsMain
{
	/**
	 * Matched exactly: a later major version such as 21 fails the check just as an earlier one
	 * does.
	 */
	private static final int supportedJavaMajorVersion = 17;
	
	/************************************************************************************************************************
	*                                                                                                                       *
	*   preLaunchChecks()                                                                                                   *
	*                                                                                                                       *
	************************************************************************************************************************/
	private static boolean
	preLaunchChecks()
	{
		boolean isValid = true;
		
		int javaMajorVersion = Utilities.javaMajorVersion();
		if (javaMajorVersion != supportedJavaMajorVersion)
			isValid = false;

		return isValid;
	}
	
	/************************************************************************************************************************
	*                                                                                                                       *
	*   isHeadless()                                                                                                        *
	*                                                                                                                       *
	************************************************************************************************************************/
	private static boolean
	isHeadless()
	{
		boolean headlessCheck;
		
		//
		// check if we are running on a headless system - i.e. no screen we can draw to, like a docker linux container
		//
		GraphicsEnvironment.getLocalGraphicsEnvironment();
		// True when the environment has no display, keyboard or mouse, as in a container without a
		// screen; a Swing dialog cannot be shown then.
		headlessCheck = GraphicsEnvironment.isHeadless();
		
		return headlessCheck;
	}

	/************************************************************************************************************************
	*                                                                                                                       *
	*   main()                                                                                                              *
	*                                                                                                                       *
	************************************************************************************************************************/
	public static void
	main(String[] args)
	{
		boolean isValid = preLaunchChecks();
		if (isValid == false)
		{
			String msg = "You do not have the correct version of Java installed.\n";
			msg = msg + "QPS requires Java 17 and JavaFX.\n";
			msg = msg + "We recommend Amazon Coretto 17.\n";

			
			boolean isHeadless = isHeadless();
			if (isHeadless == true)
			{
				System.out.println(msg);
			}
			else
			{
				// A null parent lets JOptionPane use its default frame, so the dialog needs no
				// existing window.
				Component parentComponent = null;
				String title = "Pre-Launch Verification";
				int msgType = JOptionPane.ERROR_MESSAGE;
				// showMessageDialog is modal and returns only after the user dismisses it, so the
				// exit below waits for that.
				JOptionPane.showMessageDialog(parentComponent, msg, title, msgType);
			}
			
			// Nonzero status tells a calling script that the launch was refused.
			System.exit(1);
		}
		
		// Blocks until the JavaFX application exits; the arguments pass through unchanged.
		Application.launch(qpsMainLaunch.class, args);
	}
}
