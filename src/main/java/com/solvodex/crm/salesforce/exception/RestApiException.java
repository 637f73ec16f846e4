/*
 * Unchecked exception that carries only a message.
 */
package com.solvodex.crm.salesforce.exception;

public class RestApiException extends RuntimeException {
    public RestApiException(String message) {

        super(message);	
		
    }
}
