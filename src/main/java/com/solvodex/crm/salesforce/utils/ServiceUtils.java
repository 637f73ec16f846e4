package com.solvodex.crm.salesforce.utils;

import com.solvodex.crm.salesforce.sobjects.UserLoginResult;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceUtils {
	 private static Logger logger = LogManager.getLogger(ServiceUtils.class);
	 
	 /**
	  * Builds a new mutable header map for a JSON request authorized by the bearer token.
	  * userLoginResult must not be null.
	  */
	 public static HashMap<String,String> getHttpsRequestProps(UserLoginResult userLoginResult)
	 {
		 HashMap<String,String> propMap = new HashMap<String,String>();
	   		propMap.put("Content-Type", "application/json");
		   propMap.put("Authorization", "Bearer "+ userLoginResult.getAccessToken());
		return propMap;
	 }

}
