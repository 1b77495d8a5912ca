package com.peldevo.dlreader;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.peldevo.dlreader.jni.RMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An AsyncTaskLoader that runs a web query for
 * sign-in methods.
 */
class VendorIDLoader extends AsyncTaskLoader<List<ContentValues>> {
	private static final String TAG = "DLReader [VendorIDLoad]";
	
    // XML Constants
    private static final String ATTRIBUTE_NODE_ID = "nodeId";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_METHOD = "method";
    private static final String TAG_SIGN_IN_METHOD = "signInMethod";
    private static final String TAG_SIGN_IN_METHODS = "signInMethods";
    private static final String TAG_AUTH_SERVICE_INFO = "authenticationServiceInfo";
    
    // Private members
    private String webserviceUri;
    private List<ContentValues> vendorIDs; 

    
    /**
     * Constructor.
     * @param context A Context instance.
     * @param webserviceUri Webservice URI for Vendor ID information.
     */
    public VendorIDLoader(Context context, String webserviceUri) {
        super(context);
        this.webserviceUri = webserviceUri;
    }

    /**
     * Called in background once as per the contract of {@link android.support.v4.content.AsyncTaskLoader}
     */
    @Override
    public List<ContentValues> loadInBackground() {
    	// Null is returned when the URI is empty, when the response has no sign-in methods, or on
    	// any caught error. Callers must treat null as "no vendors".
    	List<ContentValues> vendorIDs = null;
    	
        // an empty webservice uri means don't bother doing query
    	if(!TextUtils.isEmpty(webserviceUri)) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(webserviceUri);
            try {
                // Get a response from the URL
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if(httpResponse != null) {
                    vendorIDs = parseResponse(httpResponse);
                }
            } catch (ClientProtocolException e) {
                Log.w(TAG, "Error querying for Vendor IDs.", e);
            } catch (IOException e) {
                 Log.w(TAG, "Unable to parse webservice response for authentication provider info.", e);
			} catch (XmlPullParserException e) {				
                 Log.w(TAG, "Unable to parse webservice response for authentication provider info.", e);
			}
    	}
        return vendorIDs;
    }

    /**
     * Called on UI-thread when a new result has been delivered.
     */
    @Override
    public void deliverResult(List<ContentValues> vendorIDs) {
        // The result is cached even while the loader is stopped, so onStartLoading can deliver it
        // again later.
        this.vendorIDs = vendorIDs;
        if (isStarted()) {
            // If loader is started, then go ahead and deliver the result.
            super.deliverResult(vendorIDs);
        }
    }

    /**
     * Called on UI-thread when a loader has started and needs to be started.
     * If we have loaded results already, we can deliver results again.
     * Otherwise, start loading and deliver result when available.
     */
    @Override
    protected void onStartLoading() {
        // A null cache, which is also what a failed load leaves behind, causes a new query on
        // every start.
        if (vendorIDs != null) {
            // If cached results already exist, deliver them.
            super.deliverResult(vendorIDs);
        }
        
        // Load if there is no cached data.
        if (vendorIDs == null) {
            forceLoad();
        }
    }

    /**
     * Called on UI-thread when loader has been stopped and needs to stop.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load
        cancelLoad();
    }

    /**
     * Called on UI-thread when a current loader is canceled.
     */
    @Override
    public void onCanceled(List<ContentValues> vendorID) {
        super.onCanceled(vendorID);
    }

    /**
     * Called on UI-thread when a loader needs to be destroyed.
     */
    @Override
    protected void onReset() {
        // The cached list is not cleared here, so a restart after reset delivers the old result
        // without reloading.
        super.onReset();
        
        // Ensure loader has been stopped
        onStopLoading();
    }
    
    /**
     * Parse out the results from the response.
     */
    private static List<ContentValues> parseResponse(HttpResponse response) throws XmlPullParserException, IllegalStateException, IOException {
    	List<ContentValues> vendorIDs = null;

        if(response != null) {
            HttpEntity httpEntity = response.getEntity();
            InputStream  input = null;
            
            try {
                input = httpEntity.getContent();

                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, the tag names are matched exactly as they appear,
                // prefixes included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the stream itself.
                parser.setInput(input, null);
                // This skips the prolog and whitespace so that the parser sits on the root start
                // tag that require checks next.
                parser.nextTag();
                vendorIDs = readAuthenticationServiceInfo(parser);
            } finally {
                if(input != null) {
                    input.close();
                }
            }
        }
        return vendorIDs;
    }
    
    /**
     * Parse out the root authentication service info element.
     */
    private static List<ContentValues> readAuthenticationServiceInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
    	List<ContentValues> vendorIDs = null;
        parser.require(XmlPullParser.START_TAG, null, TAG_AUTH_SERVICE_INFO);
        // Nested elements are consumed fully by readSignInMethods or skip, so the first END_TAG
        // seen here closes the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(TAG_SIGN_IN_METHODS)) {
                	List<ContentValues> vendorIDsList = readSignInMethods(parser);
                	if(vendorIDsList!= null) {
                		// Several signInMethods blocks are concatenated into one list. Blocks that
                		// yield no valid method add nothing.
                		if(vendorIDs == null) {
                			vendorIDs = vendorIDsList;
                		} else {
                			vendorIDs.addAll(vendorIDsList);
                		}
                	}
                } else {
                    skip(parser);
                }
            }
        }
        return vendorIDs;
    }
    
    /**
     * Parse out a list of sign-in methods.
     */
    private static List<ContentValues> readSignInMethods(XmlPullParser parser) throws IOException, XmlPullParserException {
    	List<ContentValues> vendorIDs = null;
        // The list is created lazily, so an element with no usable signInMethod children yields
        // null rather than an empty list.
        parser.require(XmlPullParser.START_TAG, null, TAG_SIGN_IN_METHODS);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(TAG_SIGN_IN_METHOD)) {
                	ContentValues vendorID = readSignInMethod(parser);
                	if(vendorID != null) {
                		if(vendorIDs == null) {
                			vendorIDs = new ArrayList<ContentValues>();
                		}
                    	vendorIDs.add(vendorID);
                	}
                } else {
                    skip(parser);
                }
            }
        }
        return vendorIDs;
    }  
    
    /**
     * Parse out a single sign-in method.
     */
    private static ContentValues readSignInMethod(XmlPullParser parser) throws IOException, XmlPullParserException {
        ContentValues vendorID = null;
        
        parser.require(XmlPullParser.START_TAG, null, TAG_SIGN_IN_METHOD);
        
        // Get attributes
        String method = parser.getAttributeValue(null, ATTRIBUTE_METHOD);
        // A method without this attribute is dropped. nextTag expects the element to contain no
        // text or children, otherwise the parser throws.
        if(TextUtils.isEmpty(method)) {
        	RMLog.w(TAG, String.format("Required attribute %s not found for %s!", ATTRIBUTE_METHOD, TAG_SIGN_IN_METHOD));
            parser.nextTag();
        }
        else {
        	// Create a vendor ID info object
        	vendorID = new ContentValues();
        	
    	    // Add the method attribute
        	vendorID.put(ATTRIBUTE_METHOD, method);
        	
            // Add the type attribute
            String type = parser.getAttributeValue(null, ATTRIBUTE_TYPE);
            // The type and node ID may be absent, in which case null is stored under their keys.
            // The keys are "type" and "node_ID".
            vendorID.put(ATTRIBUTE_TYPE, type);
            
            // Add the node ID attribute
            String nodeID = parser.getAttributeValue(null, ATTRIBUTE_NODE_ID);
            vendorID.put("node_ID", nodeID);
            
            // See if there is a valid text attribute, then use the text.
            // Otherwise, use the method attribute.
        	String displayName = null;
            // When text is present, readText leaves the parser on this element's END_TAG, which
            // the require below checks. An empty element leaves it there too.
            String text = readText(parser);
            if(!TextUtils.isEmpty(text)) {
        		displayName = text;
            }
            else {
            	displayName = method;
            	if (parser.getEventType() != XmlPullParser.END_TAG) {
            		parser.nextTag();
            	}
            }
            vendorID.put("display_name", displayName);
            
            String logInfo = String.format("Received Vendor ID: %s, %s, %s, %s", displayName, method, type, nodeID);
            RMLog.d(TAG, logInfo);
        }
        
        // Note: any remaining nested data will be ignored
        parser.require(XmlPullParser.END_TAG, null, TAG_SIGN_IN_METHOD);
        return vendorID;
    }
    
    /**
     * Read the text contents.
     * 
     * @param parser XmlPullParser
     * @return Value of text entry
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }    
    
    /**
     * Skip past uninteresting elements.
     */
    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth starts at 1 for the current start tag. For example, with <a><b/></a> the depth
        // goes 1, 2, 1, 0, and the loop stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
