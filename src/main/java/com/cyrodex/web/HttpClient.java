/*
 * Performs one HTTP request at a time over HttpURLConnection. Each GET or POST first cleans up the
 * previous request, then opens a new connection carrying a user agent and, when the session has a
 * non-empty token, an Authorization header. It keeps the connection and buffered response stream
 * in fields for the read helpers. Any status other than 200 is raised as an exception. The static
 * downloadString and PostForm helpers build a client, run one request and clean up in finally.
 */
package com.cyrodex.web;

import com.cyrodex.SystemHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {	

	private static final Logger _logger = LoggerFactory.getLogger(HttpClient.class);

	public HttpClient(Session session){
		_session = session;
	}

	public HttpClient(){
		// no session: requests are sent without an access token
	}

	/**
	 * Closes the stream and disconnects, nulling both fields so repeated calls do nothing.
	 */
	public void CleanUp() throws IOException{
		if (_inputStream != null){
			_inputStream.close();
			_inputStream = null;
		}
		if (_connection != null){
			_connection.disconnect();
			_connection = null;
		}
	}

	/**
	 * Returns false when there is no connection or reading the status throws. The error is logged,
	 * not rethrown.
	 */
	public boolean getIsSuccessResponseCode(){
		boolean success = false;
		try {
			if (_connection != null)
				success = _connection.getResponseCode() == 200;
		}
		catch (Exception e){
			_logger.error(e.toString());
		}
		return success;
	}

	private void HandleHttpError() throws IOException, Exception{
		throw new Exception("200 OK not returned by website. \n" + _connection.getResponseMessage());
	}

	private void CheckForError() throws IOException, Exception{
		// Only exactly 200 passes; for example, 201 or 204 would throw.
		if (_connection != null){
			if ( _connection.getResponseCode() != 200)
				HandleHttpError();
		}
	}

	/**
	 * Returns true or throws; callers never see false from here.
	 */
	private boolean GET(String targetURL) throws Exception{
		CleanUp();
		_logger.debug("GET Url: {}", targetURL);
		_connection = openConnection(targetURL);

		_inputStream = new BufferedInputStream(_connection.getInputStream());
		CheckForError();

		return true;
	}

	private HttpURLConnection openConnection(String targetURL) throws MalformedURLException, IOException {
		HttpURLConnection connection;
		connection = (HttpURLConnection) new URL(targetURL).openConnection();
		connection.setRequestProperty("User-Agent", SystemHelper.getUserAgent());
		if (_session != null && _session.AccessToken != null && !_session.AccessToken.equals("")){
			_logger.debug("Sending Authorization access token");
			// With a token of abc, the header value is "Token token=abc".
			connection.setRequestProperty("Authorization", "Token token=" + _session.AccessToken);
		}
		return connection;
	}

	private boolean POST(String targetURL, List<NameValuePair> formValues) throws Exception {
		CleanUp();
		_logger.debug("POST to Url: {}", targetURL);
		StringBuilder postData = new StringBuilder();
		// Pairs are URL-encoded in UTF-8 and joined with '&'. For example, ("email_or_username","a
		// b") and ("password","x&y") become "email_or_username=a+b&password=x%26y".
		for (int i=0; i < formValues.size(); i++){
			NameValuePair nvp = formValues.get(i);
			if (postData.length() != 0){
				postData.append('&');
			}
			postData.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
			postData.append('=');
			postData.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
		}
		byte[] postDataBytes = postData.toString().getBytes("UTF-8");
		
		_connection = openConnection(targetURL);
		_connection.setDoOutput(true);
		// A chunk length of 0 selects the default chunk size, so the body is streamed without a
		// Content-Length header.
		_connection.setChunkedStreamingMode(0);
		_connection.setRequestMethod("POST");
		_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		_connection.getOutputStream().write(postDataBytes);
		
		_inputStream = new BufferedInputStream( _connection.getInputStream() );
		CheckForError();

		return getIsSuccessResponseCode();
	}

	private String PostAndReadString(String targetURL, List<NameValuePair> formValues) throws Exception {
		String content = "";
		if ( POST(targetURL, formValues) ){
			BufferedReader in=new BufferedReader(new InputStreamReader(_inputStream));
			String line = null;
			// A "\n" is appended after every line, so the content ends with a newline. It is "" if
			// POST returned false.
			while (( line = in.readLine()) != null) {
				content +=line+"\n";
			}
		}
		// the response may contain an access token, so only its length is logged
		_logger.debug("Response length: {}", content.length());
		return content;
	}

	public static boolean downloadString(Session session, String targetURL, File destinationFile) throws Exception{
		HttpClient client = new HttpClient(session);
		try {
			// Errors are logged and rethrown; CleanUp still runs to disconnect.
			return client.GETString(targetURL, destinationFile);
		} catch (Exception e) {
			_logger.error(e.toString());
			throw e;
		}
		finally {
			client.CleanUp();
		}
	}

	public static String PostForm(String targetURL, List<NameValuePair> formValues) throws Exception{
		HttpClient client = null;
		try {
			client = new HttpClient();
			return client.PostAndReadString(targetURL, formValues);
		} 
		finally {
			if (client != null) client.CleanUp();
		}
	}

	/**
	 * An existing destination is deleted first. If it cannot be deleted, nothing is written and
	 * the method returns false.
	 */
	public boolean GETString(String targetURL, File destinationFile) throws Exception {
		boolean success = true;
		_logger.debug("Destination: {}", destinationFile.getAbsolutePath());
		FileWriter writer = null;
		try {
			if ( GET(targetURL) ){
				// set when an existing destination file could not be deleted
				boolean fileExists = false;
				if (destinationFile.exists()){
					if (destinationFile.delete())
						fileExists = false;
					else
						fileExists = true;
				}
				if (!fileExists){
					writer = new FileWriter(destinationFile);
					BufferedWriter out = new BufferedWriter(writer);
					BufferedReader in=new BufferedReader(new InputStreamReader(_inputStream));
					String line = null;
					while (( line = in.readLine()) != null) {
						out.write(line);
					}
					out.flush();
					return success;
				}
			}
			return false;
		}
		finally {
			// Only the stream is closed here. The connection stays open until CleanUp.
			if (_inputStream != null){
				_inputStream.close();
				_inputStream=null;
			}
			if (writer != null) writer.close();
		}
	}

	private BufferedInputStream _inputStream;
	private Session _session;
	private HttpURLConnection _connection;
}
