/*
 * Declares an empty public class with no fields or methods.
 */
package lanmeLia;

public class HorzEcnLine
{
}
