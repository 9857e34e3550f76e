/*
 * Maps a feature element. code, kind and time_left are required attributes and are returned as raw
 * strings.
 */
package com.galsario.remote.braravik2.xml;

import android.text.TextUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="feature")
public class BraravikFeatureXML
{
	@Attribute
	protected String code;
	@Attribute
	protected String kind;
	@Attribute(required=false)
	protected String purchasable;
	@Attribute(required=false)
	protected String renewed_at;
	@Attribute
	protected String time_left;
	
	public String getCode()
	{
		return code;
	}

	public String getKind()
	{
		return kind;
	}

	public boolean getPurchasable()
	{
		// Missing or empty text counts as purchasable. Only "no", in any letter case, gives false,
		// so "No" gives false while "0" gives true.
		if (TextUtils.isEmpty(purchasable))
			return true;
		return !purchasable.equalsIgnoreCase("no");
	}

	public String getTimeLeft()
	{
		return time_left;
	}
}
