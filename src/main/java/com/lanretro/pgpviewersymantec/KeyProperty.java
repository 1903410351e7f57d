/*
 * Holds one key row for the list: icon resource id, key ID and key name.
 */
package com.lanretro.pgpviewersymantec;

public class KeyProperty {

	public KeyProperty()
	{
		
	}
	public KeyProperty(int icon1, String keyID1, String keyName1)
	{
		keyID = keyID1;
		icon = icon1;
		keyName = keyName1;
	}
	public String keyID;
	public int icon;
	public String keyName;
}
