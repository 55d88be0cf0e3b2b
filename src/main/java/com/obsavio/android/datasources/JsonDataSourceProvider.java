/*
 * Loads JSON from inline text, a local file or a network request, and turns it into a list of
 * JsonDataSourceResultMap records that the owning DataSource reads by index. execute clears the
 * old records, stores the query on the context and picks the source. Network outcomes come back
 * through ConnectionHandler, which feeds the same loadStream and loadFromString path. JsonLoadTask
 * reads the stream on a background thread, keeps the raw text in content, walks the parsed JSON
 * along the context query to build a new record list, then clears loading and calls
 * notifyQueryComplete. Failures go through onLoadFailed instead, and the loading flag is shared by
 * execute, loadStream, the task and onLoadFailed.
 */
package com.obsavio.android.datasources;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obsavio.android.container.RootView;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

/**
 * Data source provider backed by JSON. This class relies on the org.json
 * package, which is why there are so many try/catch blocks catching "JSONException".
 */
public class JsonDataSourceProvider extends AbstractDataSourceProvider implements DataSourceProvider {
	/**
	 * Set by execute and cleared when a background load finishes or a connection fails. While
	 * true, loadStream posts the next load to the wire queue instead of starting it at once.
	 */
	private boolean loading = false;
	
	/**
	 * Records of the last load, in document order. populateResults replaces the whole list rather
	 * than filling it, while onEvent appends to it. Positions here are zero-based, but
	 * getIndexedProperty and removeIndex take one-based numbers.
	 */
	List<JsonDataSourceResultMap> results = new ArrayList<JsonDataSourceResultMap>();
	
    /**
     * Whole text read from the last stream, written by the background task.
     */
    private String jsonResult;
    private List<Object> items;
    /**
     * Post body for the request, set and read through setPostContent and getPostContent; it is
     * separate from the query path kept on the context.
     */
    private String query;
    
    /**
     * Raw JSON text of the last successful load, served for "content" and
     * "dataSourceResultContent" at index 0.
     */
    private String content;
    
    public JsonDataSourceProvider(final DataSource context) {
		super(context);
    }
	
	/**
	 * Tries an object first and an array second, so "[1,2]" fails as a JSONObject and comes back
	 * as a JSONArray. Text that is neither is logged with the current query and yields null.
	 */
	private Object parseJson(String json) {
		Object parsedJSON = null;

		try {
			parsedJSON = new JSONObject(json);
		} catch (JSONException e1) {
			// Try JSONArray
			try {
				parsedJSON = new JSONArray(json);
			} catch (JSONException e2) {
				Logger2.error("JSONDataSourceProvider", e2, "Invalid JSON query: " + this.context.getQuery());
				
				return null;
			}
		}
		
		return parsedJSON;
	}
	
	
	@Override
	public void onEvent(final String changeDescription) {
		if (results != null) {
			// Event text that parses as an array, or not at all, still adds a record, but that
			// record holds null JSON.
			Object parsedJSON = parseJson(changeDescription);
		
			results.add(new JsonDataSourceResultMap(parsedJSON instanceof JSONObject ? (JSONObject)parsedJSON : null, 0, this));
			
			this.context.notifyQueryComplete();
		}
	}

	@Override
	public void setQuery(String query) {
		Logger2.warn("JSONDataSourceProvider", "Ignoring an interaction response: " + query);
	}
    
    /**
     * Gives package code the live list, not a copy.
     */
    List<JsonDataSourceResultMap> getResultMaps() {
    	return this.results;
    }
    
    @Override
    public List<Object> getResults() {
    	// Each record's JSON is written back out as text. Records that are null or hold no JSON
    	// are left out, so this list can be shorter than getResultCount.
    	List<Object> resultStrings = new ArrayList<Object>();
    	
    	for (JsonDataSourceResultMap map : results) {
    		if (map != null && map.getJson() != null) {
    			resultStrings.add(map.getJson().toString());
    		}
    	}
    	
    	return resultStrings;
    }

    @Override
    public int getResultCount() {
    	return this.results == null ? 0 : this.results.size();
    }
    
	@Override
	public String getPostContent() {
		return this.query;
	}

	@Override
	public void setPostContent(final String query) {
		this.query = query;
	}
    
    @Override
    public Map<String, String> getValuesMap(int recordNumber) {
    	// Example: with three records, 0 to 2 return a record, while 3 or -1 return null.
    	if (this.results == null || recordNumber >= this.results.size() || recordNumber < 0) {
    		// Indexes are base zero here.
    		return null;
    	}
    
    	return this.results.get(recordNumber);
    }
  
    @Override
    public void execute(RootView rootView, String fileName, String query) {
    	this.execute(rootView, fileName, query, false);
    }

	@Override
	public void setAttribute(String attributeName, String value) {
		throw new UnsupportedOperationException("Tried to set property " + attributeName + " to value " + value + ".  This is not supported.");
	}
	
	@Override
	public void refresh() {
		Logger2.info("JSONDataSourceProvider", "Clearing tokens: doing nothing.");
	}
	
	@Override
	public void removeIndex(int recordNumber) {
		// Numbers are one-based, so 1 removes the first record. Values of 0 and below are ignored,
		// and a number above the count makes ArrayList.remove throw IndexOutOfBoundsException.
		if (this.results != null && recordNumber >= 1) {
		    this.results.remove(recordNumber - 1);
		}
	}
    
	void loadStream(final InputStream stream) {
		if (stream != null) {
			// execute sets loading before it calls this, so loads that execute starts are queued
			// on the wire and run later. A load starts at once only after loading has been
			// cleared.
			if (loading) {
				ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(null) {
 	    		
					@Override
					protected void execute() {
						new JsonLoadTask(JsonDataSourceProvider.this).execute(stream);
					}
				});
			} else {
				new JsonLoadTask(JsonDataSourceProvider.this).execute(stream);
			}
		}
	}
	
	/**
	 * Null text is ignored. Otherwise the string is encoded as UTF-8 so that the background task
	 * can read it back with the same charset; the encoding error is not expected on Android and
	 * becomes an unchecked exception.
	 */
	void loadFromString(final String json) {
		if (json != null) {
			try {
				this.loadStream(new ByteArrayInputStream(json.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				Logger2.error("JSONDataSourceProvider", "Somehow, Android suddenly doesn't support UTF-8.");
				
				throw new RuntimeException("Error processing a JSON string.");
			}
		}
	}
	
	@Override
	public void execute(RootView rootView, final String fileName, final String query, final boolean isTextData) {
		this.loading = true;
		
		// A null or empty name returns at once, without touching the old records or notifying the
		// context.
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		
		if (this.results != null && this.results.size() > 0) {
			this.results.clear();
		}

		// The query becomes the path that populateResults later walks through the parsed JSON, so
		// it must be stored before any load can finish.
		this.context.setQuery(query);	
	    this.postFileName = fileName;
	    
        // With isTextData set, the fileName argument is itself the JSON text, not a name.
        if (isTextData) {
        	this.loadFromString(fileName);
        } else {
        	if (fileName != null && fileName.length() > 0) {
        		// Local files are read directly. Anything else goes to executeRequest, and its
        		// result arrives later as a message on ConnectionHandler.
        		if (FileUtils.getInstance().isLocalFile(fileName)) {
        			try {
						this.loadStream(FileUtils.getInstance().openFile(fileName));
					} catch (FileNotFoundException e) {
						Logger2.error("JSONDataSourceProvider", "File not found: " + e.getMessage());
						// A file that cannot be opened is reported as an error through the context
						// and clears loading; no completion is sent.
						onLoadFailed(e.getMessage());
						
						return;
					} catch (IOException e) {
						Logger2.error("JSONDataSourceProvider", "Error reading file from source " + fileName + ".  " + e.getMessage());
						onLoadFailed(e.getMessage());
						
						return;
					}
                } else {
                	executeRequest(fileName, new ConnectionHandler());
                }
        	}
        }
	}
	
	@Override
	public String getIndexedProperty(String attributeName, int index) {
		// Index 0 is kept for the raw text of the last load. Other attributes at index 0 fall
		// through and return "".
		if (index == 0 && "content".equalsIgnoreCase(attributeName)) {
			return this.content;
		}

		if (index == 0 && "dataSourceResultContent".equalsIgnoreCase(attributeName)) {
			return this.content;
		}

		// Other indexes are one-based: index 1 reads results.get(0), and anything outside 1..size
		// returns "".
		if (this.results != null && index <= this.results.size() && (index - 1) >= 0) {
			return this.results.get(index - 1).get(attributeName);
		}

		return "";
	}
	
	/**
	 * Reads and parses off the UI thread; the owner passed in is the same provider as the
	 * enclosing instance.
	 */
	private class JsonLoadTask extends AsyncTask<InputStream, Void, Void> {
		final JsonDataSourceProvider owner;
		
		public JsonLoadTask(final JsonDataSourceProvider owner) {
			this.owner = owner;
		}

		@Override
		protected Void doInBackground(InputStream... params) {
			try {
				final InputStream inputStream = params[0];
				// Reads the stream as UTF-8 in 1024-char chunks until read returns -1, collecting
				// all of the text in memory.
				final char[] buffer = new char[1024];
				final Writer out = new StringWriter();
				
				Reader in;
				int read;
		
				try {
					in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					
					do {
						read = in.read(buffer, 0, buffer.length);
						
						if (read >= 0) {
							out.write(buffer, 0, read);
						}
					} while (read >= 0);
				} finally {
					// The stream is closed even when reading fails.
					inputStream.close();
				}
					
				jsonResult = out.toString();
			} catch (IOException e) {
				Logger2.error("JSONDataSourceProvider", "Error reading JSON: " + e);
				// On a read error the records are left as they are, onLoadFailed clears loading,
				// and no completion is sent.
				this.owner.onLoadFailed(e.getMessage());
			
				return null;
			}
			
			items = new ArrayList<Object>();
			
			this.owner.content = jsonResult;
			
			// The context query decides which part of the document becomes records.
			this.populateResults(jsonResult, this.owner.getContext().getQuery());
			
			Logger2.info("JSONDataSourceProvider", "Datasource %s completed query %s with %d records.", JsonDataSourceProvider.this.context.getName(), context.query, JsonDataSourceProvider.this.results.size());
			
			// Cleared only after the new list is in place. Both this and notifyQueryComplete run
			// on the background thread.
			loading = false;
			
			this.owner.context.notifyQueryComplete();
			
			return null;
		}
		
		
		
		private Object parseJson(String json) {
			Object parsedJSON;
			
			try {
				parsedJSON = new JSONObject(json);
			} catch (JSONException e1) {
				// Try JSONArray
				try {
					parsedJSON = new JSONArray(json);
				} catch (JSONException e2) {
					Logger2.error("JSONDataSourceProvider", e2, "Invalid JSON query: " + JsonDataSourceProvider.this.context.getQuery());
					
					return null;
				}
			}
			
			return parsedJSON;
		}
		
	    /**
	     * Returns the named child when it is an object or an array. A null parent, a missing name
	     * or a plain value such as a string gives null, and later steps then match nothing.
	     */
	    private Object getChild(final JSONObject parent, final String name) {
			if (parent == null) {
				Logger2.error("JSONDataSourceProvider", "getJSONObject: json object passed in was null.");
				
				return null;
			}

			try {
				return parent.getJSONObject(name);
			} catch (JSONException e1) {
				// Try JSONArray.
				try {
					return parent.getJSONArray(name);
				} catch (JSONException e2) {
					Logger2.error("JSONDataSourceProvider", e2, "getJSONOBJECT Invalid JSON query: " + JsonDataSourceProvider.this.context.getQuery());
				}
			}
			
			return null;
	    }
	    
	    private void populateResults(final String json, final String query) {
	    	Object parsedJSON;
	        
			parsedJSON = parseJson(json);
					
			Logger2.debug("JSONDataSourceProvider", "JSON RESULT: " + json);
					
			// The list is replaced inside a lock on the old list. Records are added to
			// a new list, which becomes the field only once it is complete.
			synchronized (JsonDataSourceProvider.this.results) {
				final List<JsonDataSourceResultMap> fresh = new ArrayList<JsonDataSourceResultMap>();
			
				// A top-level array ignores the query: each element becomes one record at its
				// position, and elements that are not objects become records with null JSON.
				if (parsedJSON instanceof JSONArray) {
					JSONObject node;
				
					Logger2.warn("JSONDataSourceProvider", "json ARRAY");
	
					for (int x = 0; x < ((JSONArray)parsedJSON).length(); x++) {
						node = ((JSONArray)parsedJSON).optJSONObject(x);
					
						fresh.add(new JsonDataSourceResultMap(node, x, this.owner));
					}
					
					JsonDataSourceProvider.this.results = fresh;
					return;
				} else {
					int index;
					int count;
					String part;
					String[] parts;
					
					// A null query leaves the new list empty.
					if (query == null) {
						Logger2.warn("JSONDataSourceProvider", "Null query found in browseToPath.");
					} else if (query.equals("/") || query.length() == 0) {
						fresh.add(new JsonDataSourceResultMap((JSONObject)parsedJSON, 0, this.owner));
					} else {
						// Example: "/feed/entries" splits into "", "feed" and "entries". The empty
						// segment is skipped and "feed" moves the walk into that child. If
						// "entries" is an array, each element becomes one record and the walk
						// stops; if the last segment is an object, it becomes a single record. A
						// path that hits a missing name adds nothing.
						parts = query.split("\\/");
						count = parts.length;
	
						for (index = 0; index < parts.length; index++) {
							part = parts[index];
							
							if (part != null && part.length() > 0) {
								if (part.equals("/") && count == 1) {
									fresh.add(new JsonDataSourceResultMap((JSONObject)parsedJSON, 0, this.owner));
								} else if (part.equals("/")) {
									// Separator segments are skipped.
								} else {
									parsedJSON = getChild((JSONObject)parsedJSON, part);
									
									if (parsedJSON instanceof JSONObject) {
										if (index == count - 1) {								
											fresh.add(new JsonDataSourceResultMap((JSONObject)parsedJSON, 0, this.owner));
										}
									} else if (parsedJSON instanceof JSONArray) {
										JSONObject node;
							
										for (int x = 0; x < ((JSONArray)parsedJSON).length(); x++) {
											node = ((JSONArray)parsedJSON).optJSONObject(x);
								
											fresh.add(new JsonDataSourceResultMap(node, x, this.owner));
										}
										
										break;
									}
	
								}
							}
						}					
					}
				}
				JsonDataSourceProvider.this.results = fresh;
			}
	    }
	}
	
	/**
	 * Built without a Looper argument, so messages are handled on the Looper of the thread that
	 * constructs it, and that thread must have one.
	 */
	private class ConnectionHandler extends Handler {
		public ConnectionHandler() {
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // connection failure
					// For code 1, obj must be an Exception, or the cast throws.
					Exception e = (Exception)msg.obj;
	
					Logger2.error("JSONDataSourceProvider", e, "Connection error: %s.", e.getMessage());
					
					String errorMessage = e.getMessage();
					String errorJSON = null;
					
					try {
						// A null message goes straight to onLoadFailed.
						if (errorMessage == null) {
							onLoadFailed(e.getMessage());
							
							Logger2.error("JSONDataSourceProvider", e, "Error handling JSON data: %s.", e.getMessage());
														
							return;
						}
						
						new JSONObject(errorMessage);
						
						// A non-json error result will throw at this point, but if we have it here,
						// we must have a json message.
						errorJSON = errorMessage;
					} catch (JSONException ex) {
						onLoadFailed(ex.getMessage());
						
						Logger2.error("JSONDataSourceProvider", ex, "Error handling JSON datasource error: %s.", ex.getMessage());
						
						return;
					}

					// A JSON error body is loaded like any other result, so the context gets
					// records and a completion rather than an error.
					loadFromString(errorJSON);
					break;
				case 2: // connection succeeded
					Logger2.debug("JSONDataSourceProvider", "Connection succeeded. ");
					
					// The body may arrive as a stream or as text. Any other type is only logged,
					// and the context is sent neither a completion nor an error.
					if (msg.obj instanceof InputStream) {
						InputStream result = (InputStream)msg.obj;
	
		                loadStream(result);
					} else if (msg.obj instanceof String) {
						String result = (String)msg.obj;
						
						loadFromString(result);
					} else if (msg.obj instanceof StringBuilder) {
						String result = msg.obj.toString();
						
						loadFromString(result);
					} else {
						Logger2.warn("JSONDataSourceProvider", "Unexpected non-stream HTTP Connection return value: " + msg.obj.toString());
					}
					break;
				case 0: // connection starting
					Logger2.debug("JSONDataSourceProvider", "Starting connection. ");
					break;
				default:
					;
			}
		}
	}

	/**
	 * Clears loading so that later loads start at once, then passes the message, which may be
	 * null, to the context as a query error.
	 */
	void onLoadFailed(String message) {
		this.loading = false;
		this.context.notifyQueryError(message);
	}
}
