package eu.lorrelia.fdaq.javaext;

public class FutureArrays {

	
	public static <T> boolean anyEqual(T[] anArray, T aValue) {
		if (anArray==null) return false;
		for (Object e : anArray) {
			if (aValue==null && e==null) return true;
			if (aValue!=null && aValue.equals(e)) return true;
		}
		return false;
	}
	
	public static <T> boolean allEqual(T[] anArray, T aValue) {
		if (anArray==null) return false;
		for (Object e : anArray) {
			if (aValue==null && e!=null) return false;
			if (aValue!=null && !aValue.equals(e)) return false;
		}
		return true;
	}
	
	public static <T> boolean noneEqual(T[] anArray, T aValue) {
		return !anyEqual(anArray, aValue);
	}

	public static void add(int[] theses, int[] others) {
		for (int i = 0; i < theses.length; i++) {
			theses[i] += others[i%others.length];
		}
	}
	
	public static void add(double[] theses, double[] others) {
		for (int i = 0; i < theses.length; i++) {
			theses[i] += others[i%others.length];
		}
	}
	
	public static void add(int[] anArray, int aValue) {
		for (int i = 0; i < anArray.length; i++) {
			anArray[i] += aValue;
		}
	}
	
	public static void add(double[] anArray, double aValue) {
		for (int i = 0; i < anArray.length; i++) {
			anArray[i] += aValue;
		}
	}
	
	public static void divide(int[] theses, int[] others) {
		for (int i = 0; i < theses.length; i++) {
			theses[i] /= others[i%others.length];
		}
	}
	
	public static void divide(double[] theses, double[] others) {
		for (int i = 0; i < theses.length; i++) {
			theses[i] /= others[i%others.length];
		}
	}
	
	public static void divide(int[] theses, int denominator) {
		for (int i = 0; i < theses.length; i++) {
			theses[i] /= denominator;
		}
	}
	
	public static void divide(double[] theses, double denominator) {
		for (int i = 0; i < theses.length; i++) {
			theses[i] /= denominator;
		}
	}
	
	public static float[] castToFloat(final double[] anArray) {
		final float[] converted = new float[anArray.length];
		for (int i = 0; i < anArray.length; i++) {
			converted[i] = (float) anArray[i];
		}
		return converted;
	}
	
	public static int[] castToInt(final double[] anArray) {
		final int[] converted = new int[anArray.length];
		for (int i = 0; i < anArray.length; i++) {
			converted[i] = (int) Math.round(anArray[i]);
		}
		return converted;
	}
	
	public static long[] castToLong(final double[] anArray) {
		final long[] converted = new long[anArray.length];
		for (int i = 0; i < anArray.length; i++) {
			converted[i] = Math.round(anArray[i]);
		}
		return converted;
	}
}
