/*
 * Runs each invite REST call on the IntentService worker thread. It rebuilds form parameters from
 * the Intent, posts them to the base URL and reports back through the ResultReceiver passed in the
 * Intent. A 200 body is sent under KEY_RESULT with STATUS_SUCCESS; any other status or exception
 * is sent as STATUS_FAIL with the exception message. Once the method has been read, it is included
 * as KEY_METHOD.
 */
package com.lannelix.invites_lib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class EMRestService extends IntentService {
		
	/**
	 * The system needs this no-argument constructor to create the service.
	 */
	public EMRestService() {
		super("EMBEE REST SERVICE");
	}

	public EMRestService(String name) {
		super(name);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	ResultReceiver receiver = null;
    	Bundle resultMessage = new Bundle();

	    try {
	    	receiver = intent.getParcelableExtra(EMConstant.KEY_RECEIVER);

			// username and token come first, then every key of the KEY_PARAMS JSON, including the
			// method added by sendRequest.
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("username", intent.getStringExtra(EMConstant.KEY_USERNAME)));
			params.add(new BasicNameValuePair("token", intent.getStringExtra(EMConstant.KEY_TOKEN)));
    	    
    	    String jsonParams = intent.getStringExtra(EMConstant.KEY_PARAMS);
    	    JSONObject json = new JSONObject(jsonParams);
    	    for (Iterator<String> iter = json.keys(); iter.hasNext();) {
    	    	String key = iter.next();
                // A non-string JSON value makes this cast throw, which the last catch reports as
                // STATUS_FAIL.
                params.add(new BasicNameValuePair(key, (String)json.get(key)));
    	    }
    	    
			// add timestamp to each request
    	    try {
				// ts is epoch milliseconds; if reading the version code fails, ts is still sent
				// but version_code is not.
				params.add(new BasicNameValuePair("ts", Long.toString(System.currentTimeMillis())));

				// track version code
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				params.add(new BasicNameValuePair("version_code", Integer.toString(versionCode)));
    	    } catch (Exception e) {
    	    	// ignored, the request is sent without these parameters
    	    }
    	    
			String method = intent.getStringExtra(EMConstant.KEY_METHOD);
			resultMessage.putString(EMConstant.KEY_METHOD, method);
    	    
			HttpPost httpPost = new HttpPost(intent.getStringExtra(EMConstant.KEY_BASE_URL));
			// Encodes the list as a form-urlencoded body in list order.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			
			HttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, EMConstant.CONNECTION_TIMEOUT);
		    HttpConnectionParams.setSoTimeout(httpParams, EMConstant.CONNECTION_TIMEOUT);
		    ConnManagerParams.setTimeout(httpParams, EMConstant.CONNECTION_TIMEOUT);
		    HttpClient httpClient = new DefaultHttpClient(httpParams);
		    
			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			// Only exactly 200 counts as success; other codes are reported as e.g. "500:Internal
			// Server Error".
			if (statusLine.getStatusCode() != 200) {
				httpClient.getConnectionManager().shutdown();
				throw new EMException(statusLine.getStatusCode() + ":" + statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				httpClient.getConnectionManager().shutdown();

				// ByteArrayOutputStream.toString decodes the body with the platform default
				// charset.
				resultMessage.putString(EMConstant.KEY_RESULT, out.toString());
				if (receiver != null) { 
					receiver.send(EMConstant.STATUS_SUCCESS, resultMessage); 
				}
			}
		} catch (EMException e) {
			resultMessage.putString(EMConstant.KEY_RESULT, e.getMessage());
			if (receiver != null) { 
				receiver.send(EMConstant.STATUS_FAIL, resultMessage); 
			}
		} catch (ClientProtocolException e) {
			resultMessage.putString(EMConstant.KEY_RESULT, e.getMessage());
			if (receiver != null) { 
				receiver.send(EMConstant.STATUS_FAIL, resultMessage); 
			}
		} catch (IOException e) {
			resultMessage.putString(EMConstant.KEY_RESULT, e.getMessage());
			if (receiver != null) { 
				receiver.send(EMConstant.STATUS_FAIL, resultMessage); 
			}
		} catch (Exception e) {
			// Catches the rest, such as JSONException from unparsable KEY_PARAMS; getMessage may
			// be null, so KEY_RESULT can be null.
			resultMessage.putString(EMConstant.KEY_RESULT, e.getMessage());
			if (receiver != null) { 
				receiver.send(EMConstant.STATUS_FAIL, resultMessage); 
			}
		}
	}
}
