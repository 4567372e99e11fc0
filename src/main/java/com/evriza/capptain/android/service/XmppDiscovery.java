/*
 * Asks an HTTPS discovery endpoint where a device should connect for XMPP and returns the answer
 * as an XmppDiscoResult. resolveXmppInfo builds the query and runs one GET. It maps every outcome
 * onto the result: parsed fields on success, or the exception with forbidden/gone flags on an HTTP
 * error, I/O error, null body or bad JSON, so callers check error instead of catching anything.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.CapptainUtils;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class XmppDiscovery
{
	/**
	 * Holds either a success or a failure: the success constructor leaves error null and both
	 * flags false, while the failure constructor leaves the strings null and port 0.
	 */
	public static final class XmppDiscoResult
	{
		// success case
		public String domain;
		public String hostname;
		public int port;
		public String serviceDomain;
		public String appId;

		XmppDiscoResult(String domain, String hostname, int port, String serviceDomain, String appId)
		{
			this.domain = domain;
			this.hostname = hostname;
			this.port = port;
			this.serviceDomain = serviceDomain;
			this.appId = appId;
		}

		// failure cases
		public Exception error;
		public boolean forbidden;
		public boolean gone;

		XmppDiscoResult(Exception error)
		{
			this.error = error;
		}
	}

	public static XmppDiscoResult resolveXmppInfo(String deviceToken, String appId, String packageName, String hashedSignature)
	{
		HttpClient client = new DefaultHttpClient(new BasicHttpParams());


		String url = "https://api.prod.capptain.com/xmpp-disco?deviceid=" + deviceToken;

		// An app id takes precedence: when it is present, package name and signature are not sent,
		// and of the three values only the hashed signature is encoded before appending.
		if(null != appId)
		{
			url += "&appid=" + appId;
		}
		else
		{
			if(null != packageName) url += "&packageName=" + packageName;
			if(null != hashedSignature) url += "&hashedSignature=" + CapptainUtils.encode(hashedSignature);
		}


		HttpGet get = new HttpGet(url);

		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		String responseBody;

		try
		{
			responseBody = client.execute(get, responseHandler);
		}
		catch(HttpResponseException e)
		{
			XmppDiscoResult result = new XmppDiscoResult(e);
			// BasicResponseHandler throws this for statuses of 300 and above; for example a 403
			// yields error set and forbidden true, while a 500 yields error set with both flags
			// false.
			switch(e.getStatusCode())
			{
			case 403: // 403 Forbidden
				result.forbidden = true;
				break;
			case 410: // 410 Gone
				result.gone = true;
				break;
			}
			return result;
		}
		catch(IOException e)
		{
			return new XmppDiscoResult(e);
		}
		finally
		{
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			client.getConnectionManager().shutdown();
		}

		if(null == responseBody) return new XmppDiscoResult(new Exception("null returned"));

		XmppDiscoResult result;

		try
		{
			JSONObject jsonObject = new JSONObject(responseBody);

			String domain = jsonObject.getString("domain");
			String hostname = jsonObject.getString("hostname");
			int port = jsonObject.getInt("port");
			String serviceDomain = jsonObject.getString("serviceDomain");
			// When the caller identified the app by package, the server's appid is required: a
			// missing key throws JSONException and the whole result becomes a failure. With
			// neither appId nor packageName, appId stays null.
			if(appId == null && packageName != null) // if specified package, save returned appid
			{
				appId = jsonObject.getString("appid");
			}

			result = new XmppDiscoResult(domain, hostname, port, serviceDomain, appId);
		}
		catch(JSONException e)
		{
			result = new XmppDiscoResult(e);
		}

		return result;
	}
}
