/*
 * Links an active supply channel to its configured channel through a JavaFX object property, so
 * code that observes or binds the property sees each relink. The two live values are
 * package-visible fields that are not read or written here.
 */
package zenteRix.virtualDevice;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class VActiveSupplyChannel {

  private ObjectProperty<VConfiguredSupplyChannel> linkedConfChannelProperty = new SimpleObjectProperty<VConfiguredSupplyChannel>();
  double requestedLiveValue, actualLiveValue;

  public ObjectProperty<VConfiguredSupplyChannel> getLinkedConfChannelProperty() {
    return this.linkedConfChannelProperty;
  }

  public void setLinkedConfChannel(VConfiguredSupplyChannel confChannel) {
    getLinkedConfChannelProperty().set(confChannel);
  }

  public VConfiguredSupplyChannel getLinkedConfChannel() {
    return getLinkedConfChannelProperty().get();
  }


}
