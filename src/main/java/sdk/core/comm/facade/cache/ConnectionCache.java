package sdk.core.comm.facade.cache;

/**
 * Shared cache handed to the client; the tree defines no members for it yet.
 */
public class ConnectionCache {
}
