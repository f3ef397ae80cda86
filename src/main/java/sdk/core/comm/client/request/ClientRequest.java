package sdk.core.comm.client.request;

/**
 * A request for the client beyond SendRequest; the tree defines no members for it yet.
 */
public class ClientRequest {
}
