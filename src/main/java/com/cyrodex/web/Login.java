/*
 * Posts the username and password as a form to the login URL and turns the JSON reply into a
 * Session. A true "valid" field yields SUCCESS with the person's details and token; anything else
 * yields ACCESS_DENIED.
 */
package com.cyrodex.web;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Login {
	
	public Session doLogin(String url, String username, String password) throws Exception {
		Session loginResult = new Session();
		List<NameValuePair> formValues = new ArrayList<NameValuePair>();
		
		formValues.add(new BasicNameValuePair("email_or_username", username));
		formValues.add(new BasicNameValuePair("password", password));
		
		String jsonResponse = HttpClient.PostForm(url, formValues);
		
		// An empty body is treated as an error rather than as denied access.
		if (jsonResponse == null || jsonResponse.length() <= 0){
			throw new Exception("No response data returned from login page");
		}
		else {
			JSONObject resultParser = new JSONObject(jsonResponse);
			// Missing "valid", "person" or person fields make JSONObject throw, so no partial
			// Session is returned.
			if (resultParser.getBoolean("valid")){
				loginResult.Result = Session.Status.SUCCESS;
				JSONObject person = resultParser.getJSONObject("person");
				loginResult.UserName = person.getString("username");
				loginResult.AccessToken = person.getString("token");

				loginResult.Email = person.getString("email");
				loginResult.FriendlyName = person.getString("name");					
			}
			else {
				loginResult.Result = Session.Status.ACCESS_DENIED;
			}
		}
		
		return loginResult;
	}
}
