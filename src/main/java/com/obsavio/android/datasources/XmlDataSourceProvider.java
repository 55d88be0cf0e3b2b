/*
 * Loads XML from a "res:/" bundled path, a URL or inline text, then parses it and runs the XPath
 * query on a background AsyncTask through the native bridge. The task stores the matching XmlRow
 * list in resultRows and copies it into cachedRows. It then reports to the context with
 * notifyQueryComplete or notifyQueryError from onPostExecute. Calling execute again with the same
 * source and query within context.cacheDuration milliseconds reuses the stored rows instead of
 * fetching again. documentId holds the native document handle, and every native call that uses it
 * is synchronized on the provider, so a parse and an indexed lookup never run at the same time.
 */
package com.obsavio.android.datasources;

import android.os.AsyncTask;
import android.os.Handler;

import com.obsavio.android.ndk.Xml2Bridge;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads XML from a URL, a bundled resource or the given text and evaluates an
 * XPath query against it through the native XML bridge.
 */
public class XmlDataSourceProvider extends AbstractDataSourceProvider
{
  private static final String TAG = "XmlDataSourceProvider";

  private String url;
  private String sourceName;
  /**
   * Rows handed out by getValuesMap; a null entry marks an index not yet handed out. setXPathQuery
   * resets the list to null.
   */
  private List< Object > cachedRows;
  private List< XmlRow > resultRows = null;

  /**
   * Handle of the current native document; 0 means none is held.
   */
  private int documentId;
  /**
   * Time in milliseconds when parsing was last queued after a fetch; the cache check in execute
   * measures from it.
   */
  private long lastLoadTime;
  private String xmlText;
  private String xpathQuery;

  public XmlDataSourceProvider( DataSource context )
  {
    super( context );
  }

  @Override
  public synchronized Map< String, String > getValuesMap( int index )
  {
    // Index is 0-based. For example, with two result rows, index 3 returns null, while index 1 is
    // cached and returned.
    if ( hasRow( index ) )
    {
      return getRow( index );
    }
    else
    {
      List< XmlRow > results = resultRows;

      if ( results == null || results.size() == 0 )
      {
        return null;
      }

      // Reads the field again rather than the local copy, so a parse that finishes in between is
      // seen.
      if ( resultRows.size() <= index ) return null;

      cacheRow( index, resultRows.get( index ) );

      return resultRows.get( index );
    }
  }

  private boolean hasRow( int index )
  {
    List< Object > rows = cachedRows;

    if ( rows == null ) return false;

    if ( index >= rows.size() ) return false;

    return cachedRows.get( index ) != null;
  }

  private Map< String, String > getRow( int index )
  {
    if ( !hasRow( index ) ) return null;

    // Rows are always read from resultRows; cachedRows only records which indexes are present.
    List< XmlRow > parsed = resultRows;

    return parsed.get( index );
  }

  void setXmlText( String xmlText )
  {
    this.xmlText = xmlText;
  }

  /**
   * This method is not supported by this provider.
   */
  @Override
  public void setQuery( String query )
  {
    // The message names interactionResponse, not setQuery.
    throw new UnsupportedOperationException( "The interactionResponse method is not supported for the XmlDataSourceProvider type." );
  }

  @Override
  public void setPostFileName( String url )
  {
    this.url = url;
  }

  @Override
  public void setPostContent( String postContent )
  {
    sourceName = postContent;
  }

  private void fetchUrl( String url )
  {
    Handler handler = new Handler()
    {
      @Override
      public void handleMessage( android.os.Message msg )
      {
        switch ( msg.what )
        {
        case 0:
          Logger2.debug( TAG, "Starting connection.  " + url );
          break;
        case 1:
          Exception e = ( ( Exception )msg.obj );

          Logger2.error( TAG, "Connection error: " + e, e );
          reportError( e.getMessage() );
          break;
        case 2:
          Logger2.debug( TAG, "Connection succeeded.  " + url );

          if ( msg.obj instanceof InputStream )
          {
            InputStream reader = ( InputStream )msg.obj;
            parseStream( reader );
            // Set when parsing is queued, not when it ends; execute measures the cache age from
            // here.
            lastLoadTime = System.currentTimeMillis();
          }
          else if ( msg.obj instanceof String )
          {
            // A string body is turned into bytes with the platform default charset, while
            // doInBackground decodes it as UTF-8.
            InputStream reader = new ByteArrayInputStream( ( ( String )msg.obj ).getBytes() );
            parseStream( reader );
            lastLoadTime = System.currentTimeMillis();
          }
          else
          {
            String s = "Unexpected HTTP Connection return value: " + msg.obj.toString();

            Logger2.warn( TAG, s );

            reportError( s );
          }
          break;
        }
      }
    };

    // The Handler is built first, but a blank URL returns without a request or any notification to
    // the context.
    if ( url == null || url.trim().isEmpty() ) return;

    executeRequest( url, handler );
  }

  private void cacheRow( int i, Map< String, String > map )
  {
    if ( cachedRows == null )
    {
      cachedRows = new ArrayList< Object >();
      List< XmlRow > rows = resultRows;

      // On first use, the list is pre-filled with nulls up to the result size. For example, with 5
      // results and i = 2, six nulls are added and then index 2 is set.
      int count = rows == null ? i : rows.size();

      for ( int n = 0; n <= count; n++ )
      {
        cachedRows.add( null );
      }
    }

    // Grows the list when i is beyond its current end, so the set below never goes out of range.
    for ( int n = cachedRows.size(); n <= i; n++ )
    {
      cachedRows.add( null );
    }

    cachedRows.set( i, map );
  }

  @Override
  public int getResultCount()
  {
    List< XmlRow > rows = resultRows;

    if ( rows == null ) return 0;

    return rows.size();
  }

  @Override
  public List< Object > getResults()
  {
    return cachedRows;
  }

  @Override
  public String getPostContent()
  {
    return sourceName;
  }

  @Override
  public String getPostFileName()
  {
    return url;
  }

  /**
   * This method is not supported by this provider.
   */
  @Override
  public void setAttribute( String name, String value )
  {
    throw new UnsupportedOperationException( "The setProperty method is not supported for the XmlDataSourceProvider type." );
  }

  public void setXPathQuery( String xpathQuery )
  {
    // Dropping the cached rows forces getValuesMap to fill them again after the next parse.
    cachedRows = null;

    this.xpathQuery = xpathQuery;
  }

  @Override
  public void execute( RootView rootView, String source, String query )
  {
    execute( rootView, source, query, false );
  }

  /**
   * With isTextData true, `source` is the XML text itself, not a location.
   */
  @Override
  public void execute( RootView rootView, String source, String query, boolean isTextData )
  {
    if ( isTextData )
    {
      // Text input does not update url or xpathQuery, so the parse runs whatever query was set
      // before.
      InputStream reader = new ByteArrayInputStream( source.getBytes() );
      parseStream( reader );
    }
    else
    {
      // If the request is identical to the last request and we are within the
      // cache timeout period, use the previously parsed document.  Otherwise,
      // fetch and parse the original XML and re-run the XPath query.
      if ( query.equals( xpathQuery ) && source.equals( url ) && ( resultRows != null || cachedRows != null ) && System.currentTimeMillis() - lastLoadTime < context.cacheDuration )
      {
        // Example: with the same query and URL, cacheDuration 60000 and a load 30 s ago,
        // completion is reported at once with no new parse.
        onDataReady();
        return;
      }

      // These are updated before the source is checked, so a blank source still replaces the cache
      // key but loads nothing and sends no notification.
      xpathQuery = query;
      url = source;

      if ( source != null && source.trim().length() > 0 )
      {
        if ( source.startsWith( "res:/" ) )
        {
          String s = source.substring( 5 );
          if ( s.startsWith( "/" ) )
          {
            s = s.substring( 1 );
          }

          InputStream reader = FileUtils.getInstance().openStream( s, rootView );

          if ( reader == null )
          {
            Logger2.warn( TAG, "File not found: " + source );
            reportError( "File not found: " + source );
            return;
          }

          parseStream( reader );
        }
        else
        {
          fetchUrl( source );
        }
      }
    }
  }

  void parseStream( InputStream reader )
  {
    if ( reader != null )
    {
      // Execute this in an asynchronous task.
      new XmlParseTask().execute( reader );
    }
  }

  private class XmlParseTask extends AsyncTask< InputStream, Void, Void >
  {
    private boolean parseFailed = false;

    @Override
    protected Void doInBackground( InputStream... streams )
    {
      String text;
      try
      {
        InputStream inputStream = streams[ 0 ];

        // Reads the whole stream as UTF-8 in 1024-character chunks; the finally block closes the
        // stream even if reading fails.
        final char[] buffer = new char[ 1024 ];
        final Writer out = new StringWriter();
        try
        {
          final Reader in = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
          int read;
          while ( ( read = in.read( buffer ) ) != -1 )
          {
            out.write( buffer, 0, read );
          }
        }
        finally
        {
          inputStream.close();
        }
        text = out.toString();
      }
      catch ( java.io.IOException ioe )
      {
        Logger2.error( TAG, "Error reading XML: " + ioe );
        // The previous rows remain, and onPostExecute reports the error.
        this.parseFailed = true;
        return null;
      }

      setXmlText( text );

      long t = System.currentTimeMillis();

      // The bridge is initialised on every parse, before the lock is taken.
      Xml2Bridge.init();

      synchronized ( XmlDataSourceProvider.this )
      {
        // The previous native document is freed before it is replaced, so only one handle is held
        // per provider.
        if ( XmlDataSourceProvider.this.documentId > 0 )
        {
          Xml2Bridge.cleanUp( XmlDataSourceProvider.this.documentId );
          XmlDataSourceProvider.this.documentId = 0;
        }

        XmlDataSourceProvider.this.documentId = Xml2Bridge.parseString( text );

        int xPathContextId = Xml2Bridge.getXPathContext( XmlDataSourceProvider.this.documentId );

        // Failure is flagged only when both handles are 0; the query below still runs either way.
        if ( XmlDataSourceProvider.this.documentId == 0 && xPathContextId == 0 )
        {
          this.parseFailed = true;
        }

        // Prepare the XPath context and run the query
        Xml2Bridge.prepareContext( xPathContextId, text );
        List< XmlRow > nodes = Xml2Bridge.queryNodes( xPathContextId, xpathQuery );

        long t2 = System.currentTimeMillis();
        Logger2.verbose( TAG, "Native library took " + ( t2 - t ) + " ms to return " + ( nodes == null ? "0" : nodes.size() ) + " nodes for datasource " + context.getName() + " query: " + xpathQuery );

        // A null result leaves the previous rows in place; a non-null result refills cachedRows
        // with every row, so each index counts as present.
        if ( nodes != null )
        {
          resultRows = nodes;
          cachedRows = new ArrayList< Object >();

          for ( Map< String, String > row : resultRows )
          {
            cachedRows.add( row );
          }
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute( Void avoid )
    {
      // Runs on the main thread once doInBackground returns, so the context is notified there.
      if ( parseFailed )
      {
        reportError( "There was an XML parsing error." );
      }
      else
      {
        onDataReady();
      }
    }
  }

  void onDataReady()
  {
    context.notifyQueryComplete();
  }

  void reportError( String error )
  {
    context.notifyQueryError( error );
  }

  @Override
  public void refresh()
  {
    // Do nothing
  }

  @Override
  public String getIndexedProperty( String name, int row )
  {
    // Row is 1-based here, while getValuesMap is 0-based; row 0 skips the stored rows entirely.
    List< XmlRow > nodes = resultRows;

    if ( nodes != null )
    {
      if ( row <= nodes.size() && row >= 1 )
      {
        Map< String, String > map = nodes.get( row - 1 );

        if ( map == null )
        {
          Logger2.warn( TAG, String.format( "Requested property %s for row %d of %d.", name, row, cachedRows.size() ) );
        }
        else
        {
          // The stored row's get can itself evaluate name as XPath against that node, as XmlRow
          // does.
          if ( map.get( name ) != null ) return map.get( name );
        }
      }
    }

    if ( xmlText == null || xmlText.length() == 0 ) return "";

    // Otherwise we have to re-query it

    long t = System.currentTimeMillis();
    List< XmlRow > requeried;
    synchronized ( this )
    {
      // Here, name is used as an XPath expression against the whole current document, under the
      // same lock the parse task holds.
      requeried = Xml2Bridge.queryNodes( Xml2Bridge.getXPathContext( documentId ), name );
    }
    long t2 = System.currentTimeMillis();
    Logger2.verbose( TAG, "Native library took " + ( t2 - t ) + " ms to return " + ( requeried == null ? "0" : requeried.size() ) + " nodes for datasource " + context.getName() + " query: " + xpathQuery );

    if ( requeried != null ) Logger2.warn( TAG, "Found nodes: " + requeried.toString() );

    // Row 0 returns the named value from the first match, or an empty string when there is none.
    if ( row == 0 )
    {
      if ( ( requeried == null ? 0 : requeried.size() ) > 0 )
      {
        if ( requeried.get( 0 ).get( name ) != null )
        {
          String val = requeried.get( 0 ).get( name );
          Logger2.warn( TAG, "Returning " + val + " for row zero property " + name + "." );
          return val;
        }
      }

      Logger2.warn( TAG, "Returning empty string for row zero property " + name + "." );
      return "";
    }

    // Example: with row 2 and at least two matches, the value comes from requeried.get(1); with
    // fewer matches, an empty string is returned.
    if ( ( requeried == null ? 0 : requeried.size() ) >= row )
    {
      if ( requeried.get( row - 1 ).get( name ) != null )
      {
        String val = requeried.get( row - 1 ).get( name );
        Logger2.warn( TAG, "Returning " + val + " for row " + row + " property " + name + "." );
        return val;
      }
    }

    Logger2.warn( TAG, "Returning empty string for row " + row + " property " + name + "." );
    return "";
  }
}
