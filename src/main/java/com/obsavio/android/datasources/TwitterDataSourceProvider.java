/*
 * Signs Twitter API requests with OAuth through a signpost consumer built from the app's consumer
 * key and secret. execute loads the saved token and secret from preferences. If both are present,
 * parseJson sends the request at once; otherwise requestToken starts the three-legged flow. In
 * that flow, processRequestToken points source at the authorize page and asks the context for user
 * interaction. The verifier then comes back through setQuery, and processAccessToken stores the
 * new token and finally sends the pending request. Each HTTP call reports back through a Handler
 * message: what 0 means the connection started, 1 carries an exception and 2 carries the response
 * body.
 */
package com.obsavio.android.datasources;

import android.os.Handler;

import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.cache.HttpConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uses OAuth to fetch data from Twitter.
 */
public class TwitterDataSourceProvider extends JsonDataSourceProvider
{
  private static final String TAG = "TwitterDataSourceProvider";

  public TwitterDataSourceProvider( DataSource context )
  {
    super( context );
  }

  @Override
  public void refresh()
  {
    // Only the root attributes are cleared; the token fields on this instance keep their values
    // until loadCredentials runs on the next execute.
    context.container.setRootAttribute( "twitterconsumerkey", null );
    context.container.setRootAttribute( "twitterconsumersecret", null );
  }

  private void reauthorize()
  {
    // Only the stored attributes are cleared, and the failed request is not retried here.
    Logger2.debug( TAG, "Reauthorizing Twitter for datasource " + context.getName() );
    context.container.setRootAttribute( "twitterconsumerkey", null );
    context.container.setRootAttribute( "twitterconsumersecret", null );
  }

  /**
   * The consumer is rebuilt from the app key and secret and the current token on each call. A null
   * source falls back to the context source that execute set.
   */
  private void parseJson( String source )
  {
    if ( source == null )
    {
      Logger2.warn( TAG, "Null `source` in Twitter datasource." );
      source = getContext().source;
      if ( source == null ) return;
    }

    consumer = new oauth.signpost.commonshttp.CommonsHttpOAuthConsumer( consumerKey, consumerSecret );
    consumer.setTokenWithSecret( token, tokenSecret );

    // A no-argument Handler binds to the calling thread's Looper, so this method must run on a
    // thread that has one, such as the main thread.
    Handler h = new Handler()
    {
      @Override
      public void handleMessage( android.os.Message msg )
      {
        switch ( msg.what )
        {
        case 0:
          Logger2.debug( TAG, "Making Twitter request - Starting Connection" );
          break;
        case 1:
          Exception e = ( ( Exception )msg.obj );
          Logger2.error( TAG, "HTTP connection error: " + e.getMessage() + "." );
          if ( e instanceof HttpResponseException )
          {
            // A 401 means the token was rejected, so the stored credentials are dropped; any other
            // HTTP error is only logged.
            if ( ( ( HttpResponseException )e ).getStatusCode() == 401 )
            {
              reauthorize();
            }
          }

          break;
        case 2:
          // The success payload may be a stream or a string; any other type is silently ignored.
          if ( msg.obj instanceof InputStream )
          {
            InputStream reader = ( InputStream )msg.obj;
            loadStream( reader );
          }
          else if ( msg.obj instanceof String )
          {
            String jsonText = ( String )msg.obj;

            loadFromString( jsonText );
          }

          break;
        }
      }
    };

    // Status updates are sent as a signed POST. For "…/update.json?status=hi", the part before
    // "?status=" becomes the URL and "hi" becomes the status parameter.
    if ( source.contains( "update.xml" ) || source.contains( "update.json" ) )
    {
      String[] parts = source.split( "\\?status=" );

      // A source with no "?status=" splits into one part, so nothing is sent.
      if ( parts.length > 1 )
      {
        List< BasicNameValuePair > p = new ArrayList< BasicNameValuePair >();
        String url = parts[ 0 ];
        String status = parts[ 1 ];
        p.add( new BasicNameValuePair( "status", status ) );

        HttpConnection connection = new HttpConnection( h );
        connection.postOAuthParams( url, consumer, p );
      }
      else
      {
        Logger2.error( TAG, "Bad URL format for Twitter updates." );
      }
    }
    else
    {
      // All other sources are sent as a signed GET.
      HttpConnection connection = new HttpConnection( h );
      connection.getOAuth( source, consumer );
    }
  }

  private void processAccessToken( String response )
  {
    Logger2.debug( TAG, "Processing access token." );

    // Group 1 lazily takes everything up to the first "&oauth_token_secret=", and group 2 runs to
    // the next '&'. For example, "oauth_token=abc&oauth_token_secret=def&user_id=1" gives abc and
    // def. With no match, both stay null.
    Pattern p = Pattern.compile( "oauth_token=(.*?)&oauth_token_secret=([^&]*)" );
    Matcher m = p.matcher( response );

    String token = null;
    String tokenSecret = null;

    if ( m.find() )
    {
      token = m.group( 1 );
      tokenSecret = m.group( 2 );
    }

    Logger2.verbose( TAG, "Token: " + token + ", secret: " + ( tokenSecret == null ? "null" : "<hidden>" ) );

    this.token = token;
    this.tokenSecret = tokenSecret;

    // The access token is stored under the same attribute names that refresh and reauthorize
    // clear.
    context.container.setRootAttribute( "twitterconsumerkey", token );
    context.container.setRootAttribute( "twitterconsumersecret", tokenSecret );

    // Sends the request that has been pending since execute, now that a token exists. A null file
    // name falls back to the context source.
    parseJson( getPostFileName() );
  }

  private void processRequestToken( String response )
  {
    Logger2.debug( TAG, "Processing request token response." );
    Pattern p = Pattern.compile( "oauth_token=(.*?)&oauth_token_secret=([^&]*)" );
    Matcher m = p.matcher( response );

    String token = null;
    String tokenSecret = null;

    if ( m.find() )
    {
      token = m.group( 1 );
      tokenSecret = m.group( 2 );
    }

    // The request token stays on the shared consumer, and verifyAccessToken relies on it when it
    // signs the access-token request.
    consumer.setTokenWithSecret( token, tokenSecret );
    // The user must open this page to approve access; the verifier they receive later comes back
    // through setQuery.
    source = "https://api.twitter.com/oauth/authorize?oauth_token=" + token;
    context.notifyInteractionRequest();
  }

  private void requestToken( String url, oauth.signpost.OAuthConsumer req )
  {
    Handler h = new Handler()
    {
      @Override
      public void handleMessage( android.os.Message msg )
      {
        switch ( msg.what )
        {
        case 0:
          Logger2.debug( TAG, "Getting request token - Starting Connection" );
          break;
        case 1:
          Exception e = ( ( Exception )msg.obj );
          Logger2.error( TAG, e, "Error getting request token: %s.", e.getMessage() );
          break;
        case 2:
          InputStream reader = ( InputStream )msg.obj;
          // The "\A" delimiter makes Scanner return the whole stream as one token; an empty body
          // makes next() throw NoSuchElementException.
          String jsonText = new Scanner( reader ).useDelimiter( "\\A" ).next();

          processRequestToken( jsonText );

          break;
        }
      }
    };

    HttpConnection connection = new HttpConnection( h );
    connection.postOAuth( url, req, "test" );
  }

  private void verifyAccessToken( String url, String verifier )
  {
    Handler h = new Handler()
    {
      @Override
      public void handleMessage( android.os.Message msg )
      {
        switch ( msg.what )
        {
        case 0:
          Logger2.debug( TAG, "Verifying access token - Starting Connection" );
          break;
        case 1:
          Exception e = ( ( Exception )msg.obj );
          Logger2.error( TAG, e, "Error verifying access token: %s.", e.getMessage() );
          break;
        case 2:
          InputStream reader = ( InputStream )msg.obj;
          String jsonText = new Scanner( reader ).useDelimiter( "\\A" ).next();
          processAccessToken( jsonText );
          break;
        }
      }
    };

    oauth.signpost.http.HttpParameters params = new oauth.signpost.http.HttpParameters();
    params.put( "oauth_verifier", verifier );
    // The verifier is added to the same consumer that still holds the request token, so this call
    // must follow processRequestToken.
    consumer.setAdditionalParameters( params );

    HttpConnection connection = new HttpConnection( h );
    connection.postOAuthVerifier( url, consumer, verifier );
  }

  /**
   * Either value being null sends execute through the full request-token flow.
   */
  private void loadCredentials()
  {
    this.token = context.container.getPreference( "twitterconsumerkey" );
    this.tokenSecret = context.container.getPreference( "twitterconsumersecret" );
  }

  @Override
  public void setQuery( String query )
  {
    // For this provider, the query argument carries the OAuth verifier, not a data query.
    verifyAccessToken( "https://api.twitter.com/oauth/access_token", query );
  }

  @Override
  public void execute( final RootView rootView, final String source, final String query )
  {
    Logger2.warn( TAG, "executeQuery(" + source + ", " + query + ")" );
    execute( rootView, source, query, false );
  }

  @Override
  public void execute( final RootView rootView, final String source, String query, boolean upload )
  {
    loadCredentials();

    // The source is stored on the context first so that parseJson's null fallback can find it
    // after the token flow finishes.
    getContext().source = source;
    getContext().setQuery( query );

    Logger2.warn( TAG, "executeQuery(" + source + ", " + query + ", " + upload + ")" );

    consumerKey = ApplicationContext.getInstance().getProperty( "twitterconsumerkey" );

    // A missing key or secret throws to the caller before any request is made.
    if ( consumerKey == null || consumerKey.length() <= 0 )
    {
      Logger2.warn( TAG, "Twitter consumer key was not found." );
      throw new RuntimeException( "Twitter consumer key was not found." );
    }

    consumerSecret = ApplicationContext.getInstance().getProperty( "twitterconsumersecret" );

    if ( consumerSecret == null || consumerSecret.length() <= 0 )
    {
      Logger2.warn( TAG, "Twitter consumer secret was not found" );
      throw new RuntimeException( "Twitter consumer secret was not found." );
    }

    // A fresh consumer is built on each execute, which drops any token left over from an earlier
    // run.
    consumer = new oauth.signpost.commonshttp.CommonsHttpOAuthConsumer( consumerKey, consumerSecret );

    // Both values are needed; if either is null, the full request-token flow runs, even when the
    // other one was saved.
    if ( tokenSecret != null && token != null )
    {
      consumer.setTokenWithSecret( token, tokenSecret );
      parseJson( source );
    }
    else
    {
      requestToken( "https://api.twitter.com/oauth/request_token", consumer );
    }
  }

  @Override
  public String getProperty( String name )
  {
    // Names are matched case-insensitively, and an unknown name returns an empty string rather
    // than null.
    if ( name.equalsIgnoreCase( "oauth_token" ) )
    {
      return this.token;
    }
    else if ( name.equalsIgnoreCase( "oauth_token_secret" ) )
    {
      return this.tokenSecret;
    }
    else
    {
      Logger2.warn( TAG, "Invalid datasource property string provided for datasource " + TwitterDataSourceProvider.class.toString() + ": " + name );
      return "";
    }
  }

  /**
   * These fields are shared between execute and the Handler callbacks, which run later on the
   * Handler's thread.
   */
  private String consumerKey, consumerSecret, tokenSecret, token;
  private oauth.signpost.commonshttp.CommonsHttpOAuthConsumer consumer = null;
}
