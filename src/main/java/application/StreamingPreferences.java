/*
 * Empty interface; implementers get no methods they must provide.
 */
package application;

public interface StreamingPreferences
{
}
