/*
 * Empty abstract base type for the input validators, with no members.
 */
package application.chartWindow.tabPanes.validators;

public abstract class UserInputValidator {

}
