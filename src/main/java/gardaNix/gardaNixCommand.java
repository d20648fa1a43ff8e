/*
 * Action that a button runs through fireCmdAction, which ignores the int result.
 */
package gardaNix;

@FunctionalInterface
public interface gardaNixCommand {
	public int execute(boolean userInteractionExpected);
}
