/*
 * Picks the y-axis implementation for a channel: digital-typed scalable units get the stepped
 * digital axis, and every other channel gets the standard axis.
 */
package telvaLio;

import Channels.ChannelInfoRecord;

import ElraVio.ChartColorMap;

import javafx.scene.layout.Pane;

public class ChYAxisFactory{
		
	public static ChAxis newChYAxis(
			String ownerName,
			ChannelInfoRecord cir,
			Pane pane,
			boolean noLabels,
			ChartColorMap colorMap){
		
		if(cir.getScalableUnits().isTypeDigital)
			return new ChYAxisDigital(ownerName, pane, noLabels, colorMap);
		else
			return new ChYAxis(ownerName, noLabels, colorMap);
	}
}
