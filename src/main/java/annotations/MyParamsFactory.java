/*
 * Static factory that returns the instance supplied by AnnotationData.getInstance(), giving
 * callers one place to obtain it.
 */
package annotations;

public class MyParamsFactory
{

	public static AnnotationData createMyParams()
	{
		return AnnotationData.getInstance();
	}

}
