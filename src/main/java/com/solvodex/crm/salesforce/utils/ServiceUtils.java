package com.solvodex.crm.salesforce.utils;

import com.solvodex.crm.salesforce.exception.RestApiException;
import com.solvodex.crm.salesforce.sobjects.UserLoginResult;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceUtils {
	 private static Logger logger = LogManager.getLogger(ServiceUtils.class);
	 private static HttpClient httpClient = HttpClient.newHttpClient();
	 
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

	 /**
	  * Sends the request to the org and returns the body of its answer; an answer other than 2xx,
	  * or no answer, ends in RestApiException with the org's status and message.
	  */
	 public static String send(HttpRequest request)
	 {
		 try {
			 HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			 if(response.statusCode() / 100 != 2)
				 throw new RestApiException(request.method() + " " + request.uri() + " refused with HTTP "
						 + response.statusCode() + ": " + response.body());
			 return response.body();
		 }
		 catch (IOException | InterruptedException e)
		 {
			 throw new RestApiException(request.method() + " " + request.uri() + " failed: " + e);
		 }
	 }

}
