/*
 * A deferred control update; every update queued by the button and text field classes returns 0.
 */
package gardaNix;

@FunctionalInterface
public interface gardaNixThreadUpdateCall {
	public int execute() ;
}
