/*
 * Lets different option sets push their settings to a stream source.
 */
package devices;

import dataSource.StreamSource;

public interface IFStreamStartOptions {
    boolean sendOptionsTo(StreamSource streamSource);
}
