package eu.lorrelia.fdaq.javaext;

public class FutureArrays
{
	/**
	 * Check if any of the values in an array is equal to a query. Equality
	 * is determined with the default equals method.
	 * 
	 * @param <T> array type.
	 * @param array where to look.
	 * @param query what to see if it exists in the array.
	 * @return <code>true</code> if <code>query</code> is present
	 * in <code>array</code>, <code>false</code> otherwise.
	 */
	public static <T> boolean anyEqual( final T[] array, final T query )
	{
		if ( array == null )
			return false;
		for ( T element : array )
			if ( ( query == null && element == null )
					|| ( query != null && query.equals(element) ) )
				return true;
		return false;
	}
	
	/**
	 * Check if all values in an array are equal to a query. Equality is
	 * determined with the default equals method.
	 * 
	 * @param <T> array type.
	 * @param array where to look.
	 * @param query what to see if it exists in the array.
	 * @return <code>true</code> if <code>query</code> is present all over
	 * in <code>array</code>, <code>false</code> otherwise.
	 */
	public static <T> boolean allEqual( final T[] array, final T query )
	{
		if ( array == null )
			return false;
		for ( T element : array )
			if ( ( query == null && element != null )
					|| ( query != null && ! query.equals(element) ) )
				return false;
		return true;
	}
	
	/**
	 * Check if no values in an array are equal to a query. Equality
	 * is determined with the default equals method.
	 * 
	 * @param <T> array type.
	 * @param array where to look.
	 * @param query what to see if it exists in the array.
	 * @return <code>true</code> if <code>query</code> is not present
	 * in <code>array</code>, <code>false</code> otherwise.
	 */
	public static <T> boolean noneEqual( final T[] array, final T query )
	{
		return ! anyEqual(array, query);
	}
}
