/*
 * Supplies the application's window icons as one shared list. The list is built once, on first
 * request, from bundled images at five sizes plus a logo.
 */
package appBase;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

public class IconsFX {

    private static List<javafx.scene.image.Image> appIcons=null;
    
    public static List<javafx.scene.image.Image> getAppIcons() {
        // The first call loads all six images, and later calls return the same list object. Any
        // change one caller makes to it is therefore seen by every caller.
        if (appIcons == null) {
            appIcons=new ArrayList<javafx.scene.image.Image>();
            appIcons.add(new javafx.scene.image.Image(IconsFX.class.getResourceAsStream("icons/QPS_16x16.png")));
            appIcons.add(new javafx.scene.image.Image(IconsFX.class.getResourceAsStream("icons/QPS_32x32.png")));
            appIcons.add(new javafx.scene.image.Image(IconsFX.class.getResourceAsStream("icons/QPS_64x64.png")));
            appIcons.add(new javafx.scene.image.Image(IconsFX.class.getResourceAsStream("icons/QPS_128x128.png")));
            appIcons.add(new javafx.scene.image.Image(IconsFX.class.getResourceAsStream("icons/QPS_256x256.png")));
            appIcons.add(new javafx.scene.image.Image(IconsFX.class.getResourceAsStream("icons/quarch_logo.png")));            
        }
        return appIcons;
    }
}
