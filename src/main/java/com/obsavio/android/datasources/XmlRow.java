/*
 * A map that stands for one node of a native XML document, identified by a context handle, a node
 * handle and a 0-based row index. get answers two special keys itself. For any other key, it
 * returns the stored value, or, when there is none and the key is not a simple name, the key's
 * XPath evaluation against the node.
 */
package com.obsavio.android.datasources;

import com.obsavio.android.ndk.Xml2Bridge;

import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;

/**
 * Wraps a map-like interface around a parsed XML node.  Keys that are not
 * simple names are evaluated as XPath expressions against the node.
 */
public class XmlRow extends HashMap< String, String >
{
  private final int contextHandle;
  private final int nodeId;
  private final int rowIndex;
  private Pattern keyPattern;

  public XmlRow( int context, int node, int row )
  {
    this( context, node, row, null );
    // The private constructor leaves keyPattern unset, so it is assigned here after delegating.
    keyPattern = Pattern.compile( "[a-zA-Z0-9_]+" );
  }

  private XmlRow( int context, int node, int row, NamespaceContext namespaceResolver )
  {
    this.contextHandle = context;

    this.nodeId = node;
    this.rowIndex = row;
  }

  @Override
  public int hashCode()
  {
    return Xml2Bridge.nodeHash( nodeId );
  }

  @Override
  public String get( Object key )
  {
    String name = ( String )key;

    if ( "dataSourceIndex".equalsIgnoreCase( name ) )
    {
      // The 0-based row index is reported 1-based: row 0 gives "1".
      return String.valueOf( rowIndex + 1 );
    }
    else if ( "dataSourceResultCount".equalsIgnoreCase( name ) )
    {
      // When nothing is stored under this key, String.valueOf returns the text "null".
      return String.valueOf( super.get( "dataSourceResultCount" ) );
    }
    else
    {
      String result = super.get( key );

      // A key such as "title" returns only the stored value, possibly null; keys such as "@id" or
      // "a/b" are evaluated natively.
      if ( result == null && !keyPattern.matcher( ( CharSequence )key ).matches() )
      {
        name = Xml2Bridge.evaluateForNode( contextHandle, nodeId, name );
        return name;
      }
      else
      {
        return result;
      }
    }
  }
}
