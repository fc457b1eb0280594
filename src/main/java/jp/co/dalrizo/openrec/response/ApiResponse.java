/*
 * Serializable holder for three private strings: a status, data and an error message.
 */
package jp.co.dalrizo.openrec.response;

import java.io.Serializable;

public class ApiResponse implements Serializable {

	private String status;
	private String data;
	private String errorMessage;
}
