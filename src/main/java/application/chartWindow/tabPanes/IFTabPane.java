package application.chartWindow.tabPanes;

/**
 * A chart window tab pane, as the main controller manages the right hand tabs
 */
public interface IFTabPane {

	public String getUserData();

	public void setDefaultIndex(int idx);

	public int getDefaultIndex();

	public void setVisible(boolean visible);

	public void controlsDisable(EnableType enableType, boolean disable);

	public void setToDefaultState();
}
