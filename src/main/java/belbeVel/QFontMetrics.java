/*
 * Measures text in JavaFX by keeping one Text node per Font in a static map; each call looks up or
 * creates that node, sets the string and reads its layout bounds width or height.
 */
package belbeVel;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class QFontMetrics {
	private static Map<Font, Text> fontTextMap = new HashMap<Font, Text>();

	public static double computeStringWidth(Font font, String str) {
	    Text text = getTextInstanceForFont(font);
	    text.setText(str);
	    return text.getLayoutBounds().getWidth();
	}


	public static double computeStringHeight(Font font, String str) {
	    Text text = getTextInstanceForFont(font);
	    text.setText(str);
	    return text.getLayoutBounds().getHeight();
	}

	/**
	 * The height comes from whatever string the shared node last held for this font, not from a
	 * fixed sample.
	 */
	public static double getLineHeight(Font font) {
	    Text text = getTextInstanceForFont(font);
	    return text.getLayoutBounds().getHeight();
	}
	
	
	private static Text getTextInstanceForFont(Font font) {
	    Text text = fontTextMap.get(font);
	    if (text == null) {
	        text = new Text();
	        text.setFont(font);
	        fontTextMap.put(font, text);
	    }
	    return text;
	}
}
