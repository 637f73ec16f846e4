/*
 * Converts objects to and from JSON with Jackson, logging any failure and returning null instead
 * of throwing, so every caller must check for null.
 */
package com.solvodex.crm.salesforce.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonUtils {
	        
		 private static Logger logger = LogManager.getLogger(JsonUtils.class);
		 
		 public static String toJson(Object object) 
		 {
		    try {
		           // A new ObjectMapper is built on each call, so no mapper configuration or state
		           // carries over between calls.
		           ObjectMapper mapper = new ObjectMapper();
		           return mapper.writeValueAsString(object);
		       }
		    catch (Exception e) 
		    {
		           logger.error("Failed to convert object to JSON" + object.toString(),e);
		    }
		    return null;
		   }

		public static <T> T objectFromJson(String json, Class<T> objectType) 
		{
			try 
			{
		        	ObjectMapper mapper = new ObjectMapper();
		        	return mapper.readValue(json, objectType);
		        }
			catch (Exception e) 
		        {
		        	// The whole input text goes into the log message, so the log entry grows with
		        	// the size of the payload.
		        	logger.error("Failed to convert JSON to object  " + json,e);
		        }
			return null;
		}
}
