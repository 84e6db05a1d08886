/*
 * Runs a login request off the UI thread and reports the outcome through one of three listener
 * callbacks. createNewLoginTask cancels any task held in the static slot before storing the new
 * one, and onPostExecute clears the slot when a result arrives. An error from doInBackground is
 * kept in a field and acted on later, on the UI thread.
 */
package com.cyrodex.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrodex.web.Login;
import com.cyrodex.web.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 // This is a Singleton so that currently there can only be one LoginTask at a time
	public class LoginTask extends AsyncTask<Context, Void, Session> {
		
		private static final Logger _logger = LoggerFactory.getLogger(LoginTask.class);
	
		public interface OnResponseListener {
			
			void onLoginSuccess(Session session);
			void onLoginFailure(Session session);
			void onLoginException(Exception exception);
		}


		private static LoginTask _loginSingleton = null;
		
		private String _url = null;
		private String _userName = null;
		private String _password = null;
		private OnResponseListener _responseListener = null;
		
		/**
		 * Set on the background thread and read in onPostExecute; when it is non-null it takes
		 * precedence over any session.
		 */
		private Exception _lastException = null;

		
		public LoginTask(OnResponseListener responseListener,
				String url, 
				String username, 
				String password) {
			
			_responseListener = responseListener;
			_url = url;
			_userName = username;
			_password = password;
		}
		
		static public LoginTask getLoginTask() {
			
			return _loginSingleton;
		}
		
		static public LoginTask createNewLoginTask(OnResponseListener responseListener,
				String url, 
				String username,
				String password) {
			
			// The task being replaced is cancelled and dropped before the new one is stored.
			cancel(); 
			_loginSingleton = new LoginTask(responseListener, url, username, password);
			return _loginSingleton;
		}
		
		static public void cancel() {
			
			if (_loginSingleton != null && !_loginSingleton.isCancelled()) {
				// cancel(true) may interrupt the running thread; a cancelled AsyncTask gets
				// onCancelled instead of onPostExecute, so its listener receives no callback.
				_loginSingleton.cancel(true);
			}			
				
			_loginSingleton = null;
		}
		
		public void setResponseListener(OnResponseListener responseListener) {
			
			_responseListener = responseListener;
			
		}
	    
	    protected Session doInBackground(Context... contexts) {
	        
	       Session s = null;

	       try {
		       Login lg = new Login();
		       // The contexts argument is not used; the request uses only the url and credentials
		       // given to the constructor.
		       s = lg.doLogin(_url,  _userName, _password);
	       } catch (Exception ex) {
	    	   _lastException = ex;
	       }
	       
	       return s;
	    }
	     
	    protected void onPostExecute(Session session) {
	        
	    	_loginSingleton = null;
	    	
	    	if (_lastException != null) {
	    		_responseListener.onLoginException(_lastException);
	    		
	    	} else if (session != null && session.isValid()) {
	    		_responseListener.onLoginSuccess(session);

	    	} else {
	    		// Reached for a null session or one that isValid rejects, so onLoginFailure may
	    		// receive null.
	    		_responseListener.onLoginFailure(session);
	    	}
	    }
	}
