package com.lanronia.client.core.json.impl;

import com.lanronia.client.core.ConnectException;
import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.json.HttpContentHandler;
import com.lanronia.client.core.json.JSONConverter;
import com.lanronia.client.core.json.MissingConverterException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Handy methods to send and receive HTTP content.
 */
public final class HttpContentHandlerImpl implements HttpContentHandler {
    private static final String UTF_8 = "UTF-8";
    private static final int BUFFER_SIZE = 4000;

    /**
     * The object Mapper
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The utility class instance
     */
    public final static HttpContentHandler UTILS = new HttpContentHandlerImpl();
    /**
     * Stays null when no converter is registered; createConnectException then falls back to the
     * status line, because the resulting NullPointerException is caught there.
     */
    private JSONConverter<ConnectException> exceptionConverter;
    private static final Logger LOG = Logger.getLogger(JSONConnectClientImpl.class.getName());

    /**
     * Cannot instantiate this class, only accessible by way of the static variable, {@link #UTILS}.
     */
    private HttpContentHandlerImpl() {
        try {
            //a missing converter is only logged, so that this constructor never throws
            exceptionConverter = ConverterRegistry.getConverter(ConnectException.class);
        } catch (MissingConverterException ex) {
            LOG.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Read a JsonNode instance from a string.
     * @param node string
     * @return the new instance
     * @throws JsonProcessingException a problem in JSON processing
     * @throws IOException an IOException  occured
     */
    @Override
    public JsonNode read(String node) throws JsonProcessingException, IOException{
        // A null string yields a null node rather than an exception.
        if(null == node) {
            return null;
        }
        else {
            JsonParser p = this.objectMapper.getFactory().createJsonParser(node);
            return(p.readValueAsTree());
        }
    }

    
    /**
     * Reads in a JsonNode.
     * @param inputStream the stream
     * @return the json node
     * @throws com.fasterxml.jackson.core.JsonProcessingException a json error
     * @throws java.io.IOException an io error
     */
    @Override
    public JsonNode read(InputStream inputStream) throws JsonProcessingException, IOException{
        // A null stream becomes an empty string in readStream, not null, so it still reaches the
        // parser.
        return read(readStream(inputStream));
    }
    
    /**
     * Read the content for a http response.
     * @param response the http response
     * @return the content stream
     * @throws JsonProcessingException an io error while json parsing
     * @throws IOException a http error
     */
    @Override
    public JsonNode read(HttpResponse response) throws JsonProcessingException, IOException{
        // Reads the entity's content stream to the end.
        return read(getResponseContent(response));
    }
    
    /**
     * Write a json node to a stream.
     * @param node the json node
     * @param outputStream the output stream
     * @throws JsonProcessingException a json error
     * @throws IOException an io error
     */
    @Override
    public void write(JsonNode node, OutputStream outputStream) throws JsonProcessingException, IOException{
        objectMapper.getFactory().createGenerator(outputStream).writeTree(node);
    }
    
    /**
     * Write a json node to a String.
     * @param node the json node
     * @return the string
     * @throws JsonProcessingException a json error
     */
    @Override
    public String write(JsonNode node) throws JsonProcessingException {
        return(objectMapper.writeValueAsString(node));
    }
    
    /**
     * Read the stream to string.
     * @param inputStream the stream
     * @return the string
     * @throws IOException an io error
     */
    @Override
    public String readStream(InputStream inputStream) throws IOException{
        // The bytes are read up to 4000 at a time and decoded once as UTF-8 at the end; a null
        // stream gives an empty string.
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        if(null != inputStream) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                        response.write(buffer, 0, read);
                    }
        }
        
        //\0 characters are removed
        return response.toString(UTF_8).replaceAll("\0", "");
    }
    
    /**
     * Get the content from response.
     * @param response the http response
     * @return the response content
     */
    @Override
    public InputStream getResponseContent(HttpResponse response){
        // Returns null for a null response, a response without an entity, or when the content
        // cannot be obtained.
        InputStream inputStream = null;
        
        if(null != response) {
            HttpEntity httpEntity = response.getEntity();
            if(null != httpEntity) {
                try {
                    inputStream = httpEntity.getContent();
                } catch (IllegalStateException | IOException e) {
                    //if there's an error doing this, the connection is not valid. 
                    return null;
                }
            }
        }
        
        return(inputStream);
    }
    
    /**
     * Get the status code from the given response, if it can, otherwise returns null.
     * @return the status code
     */
    @Override
    public Integer getStatusCode(HttpResponse response){
        // Null when there is no response or no status line.
        Integer ret = null;
        if(null != response) {
            StatusLine statusLine = response.getStatusLine();
            if(null != statusLine) {
                ret = statusLine.getStatusCode();
            }
        }
        return(ret);
    }
    
    /**
     * Whether the response has the status code that is passed in.
     * @param response the http response
     * @param statusCode the status code
     * @return True if the status code matches the response
     */
    @Override
    public boolean matchesThisStatusCode(HttpResponse response, int statusCode){
        // A missing response or status line counts as no match.
        boolean ret = false;
        Integer responseStatusCode = getStatusCode(response);
        if(null != responseStatusCode) {
            ret = responseStatusCode.equals(statusCode);
        }
        return(ret);
    }
    
    /**
     * Create a {@link ConnectException}, based on the content of the HttpResponse instance. Falls back to the status line
     * when the content cannot be converted.
     * @param response the http response
     * @return An instance of {@link ConnectException}
     */
    @Override
    public ConnectException createConnectException(HttpResponse response){
        ConnectException exception = null;
        
        if(null == response) {
            exception = new ConnectException("response was null");
        }
        else {
            // Conversion may fail on a non-JSON body or a missing converter; any failure is
            // ignored so that the status line is used instead.
            try {
                // This consumes the response body before the status line is consulted.
                JsonNode node = UTILS.read(response);
                exception = this.exceptionConverter.convert(node);
            }
            catch (Exception e){
            }
            if(null == exception) {
                StatusLine statusLine = response.getStatusLine();
                if(null == statusLine) {
                    exception = new ConnectException("statusLine was null");
                }
                else {
                    int statusCode = statusLine.getStatusCode();
                    String reason = statusLine.getReasonPhrase();
                    exception = new ConnectException(statusCode, reason);
                }
            }
        }
        
        // Never returns null, because every branch assigns an exception.
        return(exception);
    }
}
