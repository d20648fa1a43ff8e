/*
 * Named navigation commands that are queued in NavigationCommandsList and its synchronized
 * wrapper.
 */
package gartaLin;

public enum EnumNavigationCommands {
	SuspendNavigationWindowUpdate,
	NavigationWindowUpdate,
	NavigationDataScroll,
	ForceDataWindowLiveMode
}
