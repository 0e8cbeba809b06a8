/*
 * Adds a gzip Accept-Encoding header to the given request and registers a response interceptor on
 * the client. The interceptor swaps each gzip-encoded response body for a decompressing wrapper,
 * so later code reads plain bytes.
 */
package com.pellavel.smartdots.libraries;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 *  Asks the server for gzip and unpacks gzip answers
 */
public class ClientGZipContentCompression {
	
	public static void addInterceptors(DefaultHttpClient client, HttpPost request) {
		request.addHeader("Accept-Encoding", "gzip");
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) {
				HttpEntity entity = response.getEntity();
				// Responses without a body pass through unchanged.
				if (entity == null) return;
				Header encoding = entity.getContentEncoding();
				// The match ignores case, so "GZIP" is unpacked too. Any other encoding is left as
				// it came.
				if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
					// The wrapper decompresses while its content is read, not up front.
					response.setEntity(new GzipDecompressingEntity(entity));
				}
			}
		});
	}
}
