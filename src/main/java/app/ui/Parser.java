package app.ui;

import java.io.IOException;

/**
 * Turns a catalog fetch into a result; may fail on I/O (network, timeout, refused peer) or API
 * errors.
 */
public interface Parser {
  Object parse(CatalogFetchTask task) throws IOException, ApiException;
}
