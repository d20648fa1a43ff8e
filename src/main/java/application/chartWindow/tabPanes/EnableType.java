package application.chartWindow.tabPanes;

/**
 * Why a tab pane's controls are being disabled: no valid fixture, or a stream running
 */
public enum EnableType {
	FIXTURE,
	STREAM
}
