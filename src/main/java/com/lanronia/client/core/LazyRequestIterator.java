package com.lanronia.client.core;

import com.lanronia.client.core.json.JSONConnectClient;
import com.lanronia.client.core.json.JSONConverter;
import com.lanronia.client.core.json.MissingConverterException;
import com.lanronia.client.core.json.field.EnumMetadataField;
import com.lanronia.client.core.url.EnumUrlTerm;
import com.lanronia.client.core.url.UrlBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Wraps converted resource collections with query metadata to support
 * lazy-loading resources for large responses. For a large list of resources,
 * metadata will contain limit (page size) and offset values that indicate
 * the maximum number of resources to return in one call and the current offset
 * into the total number of resources on the server.
 *
 */
@SuppressWarnings({ "javadoc" })
public final class LazyRequestIterator<E> implements Iterator<E> {

    private static final Logger LOG = Logger.getLogger(
            LazyRequestIterator.class.getName());

    // Page size used when the system property is absent, empty or not an integer.
    private static final int DEFAULT_LIMIT = 200;

    private static final String LIMIT_PROPERTY = "com.lanronia.client.page.size";

    private JSONConnectClient client;

    private JSONConverter<E> converter;

    private JSONConverter<ConnectMetadata> metadataConverter;

    private String query;

    private JsonNode json;

    private int limit;

    private int offset;

    private int totalCount;

    private int index;

    private List<E> page;

    private Map<EnumUrlTerm, String> paramMap;

    private static int defaultLimit = DEFAULT_LIMIT;

    static {

        // Read once when the class loads, so changing the property afterwards has no effect on new
        // iterators.
        defaultLimit = LazyRequestIterator.getDefaultLimit();
    }

    public LazyRequestIterator(
            JSONConnectClient client,
            JSONConverter<E> converter,
            String query) throws ConnectException {

        this(client, converter, query, null, defaultLimit, 0);
    }

    public LazyRequestIterator(
            JSONConnectClient client,
            JSONConverter<E> converter,
            String query,
            final JsonNode json) throws ConnectException {

        this(client, converter, query, json, defaultLimit, 0);
    }

    // The first page is requested here, so constructing an iterator makes a network call and can
    // throw ConnectException.
    public LazyRequestIterator(
            final JSONConnectClient client,
            final JSONConverter<E> converter,
            final String query,
            final JsonNode json,
            final int limit,
            final int offset) throws ConnectException {

        this.client = client;

        this.converter = converter;

        this.query = query;

        this.json = json;

        this.limit = limit;

        this.offset = offset;

        // Must run before fetch so that handleMetadata has the metadata converter.
        this.initialize();

        this.fetch();
    }

    @Override
    public boolean hasNext() {

        boolean hasNext = false;

        // The absolute position is offset + index; e.g. offset 200, index 50 and totalCount 260
        // means items remain.
        hasNext = (this.offset + this.index) < this.totalCount && this.page != null;

        // Check to see if the current index exceeds the page size (i.e. may have
        // attempted to step past the end of a page.) If so fetch the next page.

        if (hasNext && this.page != null
                && (this.index + 1) > this.page.size()) {

            int previousOffset = this.offset;

            try {

                // Advances by the page size, e.g. from 0 to 200 with limit 200; handleMetadata may
                // then replace offset with the server's value.
                this.offset = this.offset + this.limit;

                this.fetch();

                // fetch has reset index to 0, so this checks the first item of the new page.
                hasNext = (this.offset + this.index) < this.totalCount
                        && this.page != null;

            } catch (ConnectException ce) {

                LazyRequestIterator.LOG.log(Level.SEVERE,
                        ce.getLocalizedMessage(), ce);

                // hasNext cannot throw a checked exception, so a failed fetch is logged and ends
                // the iteration. The offset goes back, so a later hasNext asks for the same page.
                this.offset = previousOffset;
                hasNext = false;
            }
        }

        return hasNext;
    }

    @Override
    public E next() {

        // Returns null rather than throwing when no element remains.
        return this.hasNext() ? this.page.get(this.index++) : null;
    }

    @Override
    public void remove() {

        throw new UnsupportedOperationException();
    }

    private static int getDefaultLimit() {

        String property = System.getProperty(LIMIT_PROPERTY);

        if (property != null && property.length() > 0) {

            try {

                // Any integer is accepted, including zero or negative values; text such as "abc"
                // falls back to the default.
                return Integer.valueOf(property);

            } catch (NumberFormatException nfe) {

                LazyRequestIterator.LOG.log(Level.WARNING,
                        nfe.getLocalizedMessage(), nfe);

                return DEFAULT_LIMIT; // Return the default value back
            }
        }

        return DEFAULT_LIMIT;
    }

    private void initialize() throws ConnectException {

        try {

            this.metadataConverter = ConverterRegistry
                    .getConverter(ConnectMetadata.class);

        } catch (MissingConverterException mce) {

            // Without it totalCount would stay 0 and the iterator would yield nothing, so the
            // constructor fails instead.
            throw new ConnectException(mce.getLocalizedMessage(), mce);
        }
    }

    private void fetch() throws ConnectException {

        JsonNode response;

        String resource = null;

        // With a JSON body the page is POSTed; otherwise it is fetched with GET. Both add the
        // limit and offset to the query.
        if (this.json != null) {

            resource = UrlBuilder.appendParams(
                    this.query, this.getParamMap(this.limit, this.offset));

            response = this.client.post(resource, json);

        } else {

            resource = UrlBuilder.appendParams(
                    this.query, this.getParamMap(this.limit, this.offset));

            response = this.client.get(resource);
        }

        // Convert the page before reading metadata, because handleMetadata uses page.size() when
        // the response has no metadata.
        this.page = this.converter.convertToList(response);

        this.handleMetadata(response);

        this.index = 0;
    }

    private void handleMetadata(final JsonNode response) throws ConnectException {

        if (this.metadataConverter == null || response == null) {

            return; // Nothing to do here
        }

        JsonNode metadata = response.get(EnumMetadataField.METADATA.getField());

        ConnectMetadata meta = this.metadataConverter.convert(metadata);

        // e.g. offset 400 and a page of 37 gives totalCount 437, so iteration stops after this
        // page.
        if (null == meta && null != this.page) {
            // If meta is null set total count based on current offset index and page size
            this.totalCount = this.offset + this.page.size();
        } else if (null != meta) {
            // The server's offset replaces the requested one, keeping offset + index in line with
            // the server's numbering.
            this.offset = meta.getOffset();
            this.totalCount = meta.getTotalCount();
        }
    }

    private Map<EnumUrlTerm, String> getParamMap(
            final int pageSize, final int index) {

        // Created once and reused, so each call overwrites LIMIT and OFFSET. LinkedHashMap keeps
        // them in that order.
        if (null == this.paramMap) {

            this.paramMap = new LinkedHashMap<EnumUrlTerm, String>();
        }

        this.paramMap.put(EnumUrlTerm.LIMIT, String.valueOf(pageSize));

        this.paramMap.put(EnumUrlTerm.OFFSET, String.valueOf(index));

        return this.paramMap;
    }
}
