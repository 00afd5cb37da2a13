package calnono;

/**
 * Version number, changed with information
 */
public class Version {
	public static String show() {
		return "TH-Authentication Package Version 2.0.6.1, build at 2009-11-01";
	}
}
