package com.ibm.webos.daedalus;

import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.util.CharArray;

/**
 * A DaedalusResponse gathers together the different kinds of responses a
 * DaedalusHandler could give and holds them until they are forwarded to an
 * HttpDaemonResponse object
 */
public class DaedalusResponse {

	private int statusCode = 200;
	public String contentType = null;
	public CharArray content = null;

	public DaedalusResponse() {}

	public void setStatus(int status) {
		statusCode = status;
	}

	public int getStatus() {
		return statusCode;
	}

	public void setContentType(String type) {
		contentType = type;
	}

	/**
	 * Every call adds one CRLF-terminated line: append("ok") adds "ok\r\n".
	 */
	public void append(String text) {
		if (content == null)
			content = new CharArray();
		content.append(text + "\r\n");
	}

	/**
	 * The status is always forwarded. The content type and body are forwarded only if something
	 * was appended.
	 */
	public void setResponse(HttpDaemonResponse response) {
		response.setStatus(statusCode);
		if (content != null) {
			if (contentType != null)
				response.setContentType(contentType);
			response.setContent(content.getBytes());
		}
	}

}
