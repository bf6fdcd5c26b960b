package app.ui;

import java.io.UnsupportedEncodingException;

/**
 * Turns a finished catalog fetch into a result; may fail on encoding or API errors.
 */
public interface Parser {
  Object parse(CatalogFetchTask task) throws UnsupportedEncodingException, ApiException;
}
