package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import src.com.quarch.utils.ScalableUnits;
import src.com.quarch.utils.javafx.JavaFXUtilities;

/**
 * Overlay on the main chart pane drawing the output patterns of the Patterns tab tables,
 * one line per supply channel: time (uS) across the pane, voltage (mV) up to the channel's max voltage
 */
public class PatternDisplay extends Canvas {

	private static final Color[] DRAW_COLORS = { Color.ORANGE, Color.DEEPSKYBLUE, Color.LIMEGREEN, Color.MAGENTA };

	private final PatternsTabPane patternsTabPane;
	private final Map<String, PatternDisplayData> patternDisplayData = new LinkedHashMap<String, PatternDisplayData>();
	private Slider opacitySlider;

	public PatternDisplay(ChartWindowController chartWindowController, PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;

		// one display data per supply channel, starting at its nominal voltage
		int colorIdx = 0;
		if (patternsTabPane.patternSupplyChannels != null) {
			for (PatternsTabPane.PatternSupplyChannel channel : patternsTabPane.patternSupplyChannels) {
				long nominal_mV = Long.parseLong(ScalableUnits.removeUnits(channel.nominalVoltage));
				long max_mV = Long.parseLong(ScalableUnits.removeUnits(channel.maxVoltage));
				PatternDisplayData data = new PatternDisplayData(nominal_mV, max_mV, DRAW_COLORS[colorIdx++ % DRAW_COLORS.length]);
				data.workingVoltage = nominal_mV;
				data.channelType = channel.type;
				patternDisplayData.put(channel.channel, data);
			}
		}

		// cover the chart pane without taking its mouse events
		Pane pane = chartWindowController.getInnerChartWinChartPane();
		widthProperty().bind(pane.widthProperty());
		heightProperty().bind(pane.heightProperty());
		widthProperty().addListener((observable, oldValue, newValue) -> draw());
		heightProperty().addListener((observable, oldValue, newValue) -> draw());
		setMouseTransparent(true);
	}

	public void setOpacitySlider(Slider opacitySlider) {
		opacityProperty().unbind();
		this.opacitySlider = opacitySlider;
		opacityProperty().bind(opacitySlider.valueProperty());
	}

	public void setOpacitySliderValue(double value) {
		if (opacitySlider != null) {
			opacitySlider.setValue(value);
		}
	}

	public void setHidePattern(boolean hidePattern) {
		setVisible(!hidePattern);
	}

	/**
	 * @param channel supply channel, e.g. "3v3"
	 * @return the channel's display data, or null if the channel has no pattern
	 */
	public PatternDisplayData getPatternDisplayData(String channel) {
		return patternDisplayData.get(channel);
	}

	/** Rebuild the display data from the pattern tables and redraw (may be called from any thread) */
	public void updateDisplay() {
		JavaFXUtilities.runOnFxThread(() -> {
			rebuild();
			draw();
		});
	}

	private void rebuild() {
		PatternTables patternTables = patternsTabPane.getPatternTables();
		if (patternTables == null) {
			return;
		}
		for (Map.Entry<String, PatternTableControl> entry : patternTables.getPatternTables().entrySet()) {
			PatternDisplayData data = patternDisplayData.get(entry.getKey());
			if (data == null) {
				continue;
			}
			data.clear();
			for (PatternEntry pe : entry.getValue().getTable().getItems()) {
				try {
					data.add(new PatternDataPoint(pe.getTimeUS(), pe.getVoltageInt(), pe.isInterpolate()));
				}
				catch (NumberFormatException e) {
					// an entry being edited or marked invalid is not drawn
				}
			}
			data.toDraw = data.size() > 0;
		}
	}

	private void draw() {
		GraphicsContext gc = getGraphicsContext2D();
		double w = getWidth();
		double h = getHeight();
		gc.clearRect(0, 0, w, h);

		// all channels share the time axis, from 0 to the last point of the longest pattern
		long maxTimeUS = 0;
		for (PatternDisplayData data : patternDisplayData.values()) {
			if (data.toDraw) {
				maxTimeUS = Math.max(maxTimeUS, data.getMaxTimeUS());
			}
		}
		if (maxTimeUS <= 0) {
			return;
		}

		gc.setLineWidth(2.0);
		for (PatternDisplayData data : patternDisplayData.values()) {
			if (!data.toDraw || data.maxVoltage <= 0) {
				continue;
			}
			gc.setStroke(data.drawColor);
			gc.beginPath();
			double x = 0;
			double y = yPos(data.baseVoltage, data.maxVoltage, h);
			gc.moveTo(x, y);
			for (int i = 0; i < data.size(); i++) {
				PatternDataPoint point = data.get(i);
				x = w * (point.uSTime - data.getMinTimeUS()) / (double) (maxTimeUS - data.getMinTimeUS());
				if (!point.interpolate) {
					// step: hold the previous level until this point's time
					gc.lineTo(x, y);
				}
				y = yPos(point.mVolts, data.maxVoltage, h);
				gc.lineTo(x, y);
			}
			gc.stroke();
		}
	}

	private static double yPos(long mV, long max_mV, double h) {
		return h - h * mV / (double) max_mV;
	}
}
