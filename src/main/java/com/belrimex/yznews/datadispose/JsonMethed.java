/*
 * Wraps Gson in null-tolerant helpers: getJsonElement parses a string, and the other methods
 * narrow an element to an array, object or primitive value. Whenever the element is null, JSON
 * null or the wrong kind, they return null instead of throwing. Callers chain them, as in
 * getJsonArray(getJsonElement(s)), and test the result once for null.
 */
package com.belrimex.yznews.datadispose;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class JsonMethed 
{
	/**
	 * @note 获得JsonElement
	 * @param jsonString
	 * @return
	 */
	public static JsonElement getJsonElement(String jsonString)
	{
		try
		{
			// A parse failure ends in the catch below with null, and a JsonNull result is turned
			// into null too, so callers need only one null check.
			JsonElement jsonEl = new JsonParser().parse(jsonString);
			if(jsonEl == null || jsonEl.isJsonNull())
			{
				return null;
			}
			else
			{
				return jsonEl;
			}
		}
		catch(JsonParseException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	public static JsonArray getJsonArray(JsonElement jsonElement)
	{
		if(jsonElement == null || jsonElement.isJsonNull() || !jsonElement.isJsonArray())
		{
			return null;
		}
		else if(jsonElement.getAsJsonArray().size() == 0)
		{
			return null;
		}
		else
		{
			return jsonElement.getAsJsonArray();
		}
	}
	
	public static JsonObject getJsonObject(JsonElement jsonElement)
	{
		if(jsonElement == null || jsonElement.isJsonNull() || !jsonElement.isJsonObject())
		{
			return null;
		}
		else
		{
			return jsonElement.getAsJsonObject();
		}
	}
	
	public static String getJsonString(JsonElement jsonElement)
	{
		if(jsonElement == null || jsonElement.isJsonNull() || !jsonElement.isJsonPrimitive())
		{
			return null;
		}
		else
		{
			return jsonElement.getAsString();
		}
	}

	/**
	 * Returns a boxed Integer that may be null, and unboxing a null into an int parameter throws
	 * NullPointerException. A non-numeric string primitive makes getAsInt throw
	 * NumberFormatException.
	 */
	public static Integer getJsonInt(JsonElement jsonElement)
	{
		if(jsonElement == null || jsonElement.isJsonNull() || !jsonElement.isJsonPrimitive())
		{
			return null;
		}
		else
		{
			return jsonElement.getAsInt();
		}
	}

	/**
	 * A non-boolean primitive goes through Boolean.parseBoolean of its text, so the number 1
	 * yields false.
	 */
	public static Boolean getJsonBoolean(JsonElement jsonElement)
	{
		if(jsonElement == null || jsonElement.isJsonNull() || !jsonElement.isJsonPrimitive())
		{
			return null;
		}
		else
		{
			return jsonElement.getAsBoolean();
		}
	}
}
